/*
 * Checks that ArcGISDynamicMapServiceLayer builds the right export requests and that the map shows
 * the colours those exports should produce. Each test makes a layer on a REST service of the test
 * server and adds it to the map from the base class. It then changes one input and checks the
 * request parameters, the pixels drawn, or both. The inputs are sub-layer visibility, per-layer
 * drawing info, a geoprocessing job's output, a time interval or credentials. The two
 * geoprocessing tests share bufferJob, which submits a buffer job, polls it until it succeeds and
 * returns it.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.DrawingInfo;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.internal.value.DynamicLayerInfoCollection;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPLinearUnit;
import com.esri.core.tasks.ags.geoprocessing.Geoprocessor;

/**
 * The dynamic map service layer in a map window, fed by the stand-in server's Town/MapServer
 * (export images drawn from stubs/data/town.json).
 */
public class ArcGISDynamicMapServiceLayerTest extends ServiceLayerTestBase {

	@Test
	public void exportImagesAreDrawnAtTheirExtentAndFollowSubLayerVisibility() throws Exception {
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(townUrl());
		add(layer);
		// The layer is asserted ready straight after add, so these checks rely on add returning
		// only once initialization has finished.
		assertTrue(layer.isReady());
		assertEquals(2, layer.getLayers().size());
		assertEquals("Districts", layer.getSubLayer(1).getName());
		assertTrue(layer.getSubLayer(1).isVisible());
		assertEquals(1, layer.getLegend().getLayerLegendInfo(0).getLegendItemInfos().size());

		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		// a view change asks for a new image
		map.panTo(new Point(10.5, 50.2));
		assertEquals(SOUTH, colorAt(map, 10.6, 50.1, SOUTH));
		// The pan moved the view south, so this puts the original extent back; the later checks at
		// 10.5,50.75 and 10.2,50.8 must fall inside the view again.
		map.setExtent(new Envelope(10, 50, 12, 51));

		// hiding a sub-layer leaves it out of the export request, and the map redraws without it
		layer.getSubLayer(1).setVisible(false);
		// The request is built directly with a fixed 400 by 300 size, extent and spatial
		// reference, so its parameters can be read without waiting for a draw.
		Map<String, String> params = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams();
		assertEquals("hide:1", params.get("layers"));
		// The background colour is not fixed, so the predicate accepts any colour but NORTH; the
		// school is still drawn because only sub-layer 1 was hidden.
		Color background = colorAt(map, 10.5, 50.75, c -> !c.equals(NORTH));
		assertNotEquals(NORTH, background);
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		layer.getSubLayer(1).setVisible(true);
		// nothing hidden: the request says so with the id -1
		assertEquals("hide:-1", layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams().get("layers"));
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));

		// the visible layers given to init are the ones the export shows
		layer.init(true, new int[] { 0 }, "Town", 1);
		// Once visible ids are given to init, the layers parameter switches from the hide form to
		// the show form and lists only id 0.
		assertEquals("show:0", layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams().get("layers"));
	}

	@Test
	public void dynamicLayerInfosChangeTheDrawingOfTheExport() throws Exception {
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(townUrl());
		add(layer);
		assertTrue(layer.isDynamicLayersSupported());
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));

		// the districts drawn in purple by a renderer of the client's
		Color purple = new Color(128, 0, 128);
		DynamicLayerInfoCollection infos = layer.getDynamicLayerInfos();
		assertEquals(2, infos.size());
		for (DynamicLayerInfo info : infos) {
			if (info.getId() == 1) {
				// Only sub-layer 1 gets the new renderer, so sub-layer 0 and its school keep their
				// service drawing.
				info.setDrawingInfo(new DrawingInfo(new SimpleRenderer(new SimpleFillSymbol(purple))));
			}
		}
		// The edited collection is handed back before the request is built; the request below
		// shows the dynamicLayers parameter now names map layer 1.
		layer.setDynamicLayerInfos(infos);
		String sent = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326)).getActionInput()
				.generateRequestParams().get("dynamicLayers");
		// The sent JSON is the assertion message, so a failure shows what was actually sent.
		assertTrue(sent, sent.contains("\"mapLayerId\":1"));
		assertEquals(purple, colorAt(map, 10.5, 50.75, purple));
		// Both district points turn purple because the one renderer replaces the per-district
		// colours.
		assertEquals(purple, colorAt(map, 11.7, 50.2, purple));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));
	}

	/** A succeeded job of the stand-in's geoprocessing service: buffers of 100 m around two points near 0,0 (web mercator). */
	GPJobResource bufferJob(String gpUrl) throws Exception {
		GPFeatureRecordSetLayer features = new GPFeatureRecordSetLayer("Input_Features");
		features.setGeometryType(Geometry.Type.POINT);
		features.setSpatialReference(SpatialReference.create(102100));
		features.addGraphic(new Graphic(new Point(0, 0), null, new HashMap<String, Object>(), null));
		// The points are 1000 m apart and the buffers are 100 m, so the buffers cover x from -100
		// to 100 and from 900 to 1100 with a gap between them.
		features.addGraphic(new Graphic(new Point(1000, 0), null, new HashMap<String, Object>(), null));
		GPLinearUnit distance = new GPLinearUnit("Distance");
		distance.setDistance(100);
		distance.setUnits("esriMeters");
		Geoprocessor geoprocessor = new Geoprocessor(gpUrl);
		// The future turns the callback into a blocking wait: onCallback completes it, onError
		// makes get throw, and get fails with a timeout after 10 seconds.
		CompletableFuture<GPJobResource> submitted = new CompletableFuture<GPJobResource>();
		geoprocessor.submitJobAsync(Arrays.asList(features, distance), new CallbackListener<GPJobResource>() {
			public void onCallback(GPJobResource resource) {
				submitted.complete(resource);
			}

			public void onError(Throwable e) {
				submitted.completeExceptionally(e);
			}
		});
		GPJobResource job = submitted.get(10, TimeUnit.SECONDS);
		// The status is polled up to ten more times with no pause and stops early at SUCCEEDED;
		// the assertion then fails if the job never got there.
		for (int i = 0; i < 10 && job.getJobStatus() != GPJobResource.JobStatus.SUCCEEDED; i++) {
			job = geoprocessor.getJobStatus();
		}
		assertEquals(GPJobResource.JobStatus.SUCCEEDED, job.getJobStatus());
		return job;
	}

	@Test
	public void theResultMapOfAGeoprocessingJobIsDrawn() throws Exception {
		String gpUrl = server.getRestUrl() + "/services/Tools/GPServer/BufferJob";
		GPJobResource job = bufferJob(gpUrl);
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(gpUrl, job);
		// The layer URL is derived from the job: GPServer/BufferJob becomes MapServer/jobs/
		// followed by the job id, the job's result map service.
		assertTrue(layer.getUrl(), layer.getUrl().endsWith("/services/Tools/MapServer/jobs/" + job.getJobID()));
		add(layer);
		assertTrue(layer.isReady());
		// The map is in degrees here, and 1000 m at the equator is about 0.00898 degrees, so this
		// extent holds both buffers.
		map.setExtent(new Envelope(-0.005, -0.005, 0.015, 0.005));
		Color purple = new Color(128, 0, 128);
		assertEquals(purple, colorAt(map, 0, 0, purple));
		// 0.009 degrees is about 1000 m, the second point's buffer.
		assertEquals(purple, colorAt(map, 0.009, 0, purple));
		// 0.0045 degrees is about 500 m, midway between the points and outside both 100 m buffers.
		assertNotEquals(purple, colorAt(map, 0.0045, 0, c -> !c.equals(purple)));
	}

	@Test
	public void theMapImageResultOfAGeoprocessingJobIsDrawn() throws Exception {
		String gpUrl = server.getRestUrl() + "/services/Tools/GPServer/BufferJob";
		GPJobResource job = bufferJob(gpUrl);
		// The output parameter whose paramURL is results/Output_Map is picked; indexOf would give
		// -1 if no output matched.
		int index = Arrays.stream(job.getOutputParameters()).map(p -> p.getParamURL()).collect(Collectors.toList()).indexOf("results/Output_Map");
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(gpUrl, job, index);
		add(layer);
		assertTrue(layer.isReady());
		// the map image's extent: the two buffers, from -100 to 1100 m
		assertEquals(1100, layer.getFullExtent().getXMax(), 1);
		map.setExtent(new Envelope(-0.005, -0.005, 0.015, 0.005));
		Color purple = new Color(128, 0, 128);
		assertEquals(purple, colorAt(map, 0, 0, purple));
		assertEquals(purple, colorAt(map, 0.009, 0, purple));
		assertNotEquals(purple, colorAt(map, 0.0045, 0, c -> !c.equals(purple)));
	}

	@Test
	public void aTimeIntervalLimitsTheExportToItsFeatures() throws Exception {
		// the markets of stubs/data/events.json: March, July and December 2020
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(server.getRestUrl() + "/services/Events/MapServer");
		add(layer);
		assertTrue(layer.isTimeAware());
		assertEquals(2020, layer.getTimeInfo().getTimeExtent().getStartDate().get(Calendar.YEAR));
		assertEquals(SCHOOL, colorAt(map, 10.3, 50.7, SCHOOL));
		assertEquals(SCHOOL, colorAt(map, 10.8, 50.3, SCHOOL));
		assertEquals(SCHOOL, colorAt(map, 11.5, 50.6, SCHOOL));

		// the first half of 2020
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Zeroing the milliseconds first clears the time fields, so set gives midnight UTC on each
		// date; the clone keeps the zone and the zeroed time.
		start.setTimeInMillis(0);
		start.set(2020, Calendar.JANUARY, 1);
		Calendar end = (Calendar) start.clone();
		end.set(2020, Calendar.JUNE, 30);
		layer.setTimeInterval(new TimeExtent(start, end));
		// Only the point at 10.3,50.7 stays drawn inside the interval; the other two disappear.
		assertEquals(SCHOOL, colorAt(map, 10.3, 50.7, SCHOOL));
		assertNotEquals(SCHOOL, colorAt(map, 10.8, 50.3, c -> !c.equals(SCHOOL)));
		assertNotEquals(SCHOOL, colorAt(map, 11.5, 50.6, c -> !c.equals(SCHOOL)));

		// the layer told not to use time shows all again
		TimeOptions ignore = new TimeOptions();
		ignore.setUseTime(false);
		layer.getTimeOptions().getLayerItems().iterator().next().setTimeOptions(ignore);
		// A new export is requested after the options change, and with time use off the filtered
		// point is drawn again.
		layer.refresh();
		assertEquals(SCHOOL, colorAt(map, 11.5, 50.6, SCHOOL));
	}

	@Test
	public void aLayerRetriedAfterARefusalReportsOnlyTheNewRefusal() throws Exception {
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(server.getRestUrl() + "/services/Secure/MapServer");
		add(layer);
		assertTrue(layer.getInitializationError(), layer.getInitializationError().startsWith("Token Required"));
		UserCredentials wrong = new UserCredentials();
		wrong.setUserAccount("alice", "not-her-password");
		// The retry uses credentials the service refuses.
		layer.reinitializeAsync(wrong);
		// The status is polled every 50 ms for up to 10 seconds while it is still UNINITIALIZED.
		for (int i = 0; i < 200 && layer.getStatus() == Layer.LayerStatus.UNINITIALIZED; i++) {
			Thread.sleep(50);
		}
		// the refusal of the password, without the first attempt's
		assertEquals(Layer.LayerStatus.ERRORED, layer.getStatus());
		// The error must start with the token refusal and not carry the earlier Token Required
		// text.
		assertTrue(layer.getInitializationError(), layer.getInitializationError().startsWith("Unable to generate token."));
	}
}
