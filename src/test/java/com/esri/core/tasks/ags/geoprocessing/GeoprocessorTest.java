/*
 * Drives Geoprocessor against two buffer tasks on a local REST server: Buffer, run in one request,
 * and BufferJob, submitted as a job whose status is polled. The helpers build shared inputs:
 * bufferInputs gives two Web Mercator points with a distance and a factor, graphic turns geometry
 * JSON into a named graphic, byName indexes returned parameters, and job makes a BufferJob client
 * with a short status interval. await turns each listener-based call into a blocking one through a
 * CompletableFuture. Tests cover sending and reading every parameter kind, job status,
 * cancellation and failure, task metadata, service errors, and reading job results in another
 * spatial reference.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;
import com.esri.core.tasks.ags.geoprocessing.GPTaskInfo.ExecutionType;
import com.esri.core.tasks.ags.geoprocessing.GPTaskInfo.ParamType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

/**
 * Geoprocessing through {@link Geoprocessor} against the stand-in server's buffer tasks.
 */
public class GeoprocessorTest {

	static RestServer server;
	static String service;
	/**
	 * Input features are set to this Web Mercator reference, so coordinates are in meters.
	 */
	static final SpatialReference MERCATOR = SpatialReference.create(102100);

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		service = server.getRestUrl() + "/services/Tools/GPServer/";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Waits for the result an asynchronous call hands to its listener. */
	static <V> V await(Consumer<CallbackListener<V>> call) throws Exception {
		// onCallback completes the future and onError fails it, so get returns the result, throws
		// an ExecutionException wrapping the error, or throws a TimeoutException after 20 seconds.
		final CompletableFuture<V> future = new CompletableFuture<V>();
		call.accept(new CallbackListener<V>() {
			@Override
			public void onCallback(V result) {
				future.complete(result);
			}

			@Override
			public void onError(Throwable e) {
				future.completeExceptionally(e);
			}
		});
		return future.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Each graphic carries only a NAME attribute, which the buffer task copies onto its output
	 * polygons.
	 */
	static Graphic graphic(String geometryJson, String name) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", name);
		try {
			return new Graphic(GeometryEngine.jsonToGeometry(JsonUtils.createParser(geometryJson)).getGeometry(), null, attributes, null);
		} catch (Exception e) {
			// Checked parse exceptions become unchecked, so callers need not declare them.
			throw new IllegalStateException(e);
		}
	}

	/** Two points 150 m apart, the first with a z, buffered by distance (in meters) times 1.5. */
	static List<GPParameter> bufferInputs(double distance) {
		// The parameter names must match the task's own, as the unknown-name test shows the server
		// refuses others.
		GPFeatureRecordSetLayer features = new GPFeatureRecordSetLayer("Input_Features");
		features.setGeometryType(Geometry.Type.POINT);
		features.setSpatialReference(MERCATOR);
		// The z of 5 on the first point is read back later from the Output_Table row when returnZ
		// is on.
		features.addGraphic(graphic("{\"x\":0,\"y\":0,\"z\":5}", "a"));
		features.addGraphic(graphic("{\"x\":150,\"y\":0}", "b"));
		GPLinearUnit linearUnit = new GPLinearUnit("Distance");
		linearUnit.setDistance(distance);
		linearUnit.setUnits("esriMeters");
		GPDouble factor = new GPDouble("Distance_Factor");
		factor.setValue(1.5);
		// The list is copied into an ArrayList because Arrays.asList is fixed-size and tests add
		// further parameters.
		return new ArrayList<GPParameter>(Arrays.asList(features, linearUnit, factor));
	}

	static Map<String, GPParameter> byName(GPParameter[] parameters) {
		Map<String, GPParameter> byName = new HashMap<String, GPParameter>();
		for (GPParameter parameter : parameters) {
			byName.put(parameter.getParamName(), parameter);
		}
		return byName;
	}

	static Geoprocessor job() {
		Geoprocessor geoprocessor = new Geoprocessor(service + "BufferJob");
		// A short status interval keeps the wait between job polls small.
		geoprocessor.setStatusCallbackInterval(10);
		return geoprocessor;
	}

	@Test
	public void executeSendsEachParameterKindAndReadsTheResults() throws Exception {
		List<GPParameter> parameters = bufferInputs(100);
		GPBoolean dissolve = new GPBoolean("Dissolve");
		GPLong max = new GPLong("Max_Features");
		max.setValue(5);
		GPString label = new GPString("Label");
		label.setValue("site");
		GPDate date = new GPDate("Date");
		date.setValue(new Date(1000));
		GPMultiValue<GPString> fields = new GPMultiValue<GPString>("Fields");
		// One existing field and one missing field; only NAME comes back in Output_Fields.
		for (String field : new String[] { "NAME", "MISSING" }) {
			GPString value = new GPString();
			value.setValue(field);
			fields.addValue(value);
		}
		GPRecordSet erase = new GPRecordSet("Erase_Features");
		// The rectangle spans x from -200 to -100 and cuts into the first buffer, which reaches x
		// = -150.
		erase.addGraphic(graphic("{\"rings\":[[[-200,-200],[-200,200],[-100,200],[-100,-200],[-200,-200]]]}", "cut"));
		GPDataFile file = new GPDataFile("Source_File");
		file.setUrl("http://files.example/sites.csv");
		GPRasterData raster = new GPRasterData("Source_Raster");
		raster.setUrl("http://files.example/dem.tif");
		raster.setFormat("tif");
		parameters.addAll(Arrays.asList(dissolve, max, label, date, fields, erase, file, raster));
		Geoprocessor geoprocessor = new Geoprocessor(service + "Buffer");
		// Needed for the z of the first input point to reach the output table.
		geoprocessor.setReturnZ(true);

		Map<String, GPParameter> results = byName(geoprocessor.execute(parameters));

		assertEquals(2, ((GPLong) results.get("Output_Count")).getValue());
		// Each buffer has radius 100 x 1.5 = 150, so circle is about 70,686 m2; cut is the segment
		// of the first circle beyond x = -100, about 7,744 m2, and the expected total is about
		// 133,628 m2.
		double circle = Math.PI * 150 * 150, cut = 150 * 150 * Math.acos(100.0 / 150) - 100 * Math.sqrt(150 * 150 - 100 * 100);
		// The overlap of the two circles is counted twice since they are not dissolved, and 1% of
		// a circle leaves room for the polygons' approximation of arcs.
		assertEquals(2 * circle - cut, ((GPDouble) results.get("Output_Area")).getValue(), 0.01 * circle);
		assertTrue(((GPBoolean) results.get("Output_Overlap")).getValue());
		// The output distance is the input 100 m times the factor 1.5.
		assertEquals(150, ((GPLinearUnit) results.get("Output_Distance")).getDistance(), 1e-9);
		assertEquals(1000, ((GPDate) results.get("Output_Date")).getValue().getTime());
		List<?> copied = ((GPMultiValue<?>) results.get("Output_Fields")).getValues();
		assertEquals(1, copied.size());
		assertEquals("NAME", ((GPString) copied.get(0)).getValue());
		String summary = ((GPString) results.get("Output_Summary")).getValue();
		assertTrue(summary, summary.contains("sites.csv") && summary.contains("dem.tif (tif)"));
		GPFeatureRecordSetLayer polygons = (GPFeatureRecordSetLayer) results.get("Output_Polygons");
		assertEquals(2, polygons.getGraphics().size());
		Graphic first = polygons.getGraphics().get(0);
		assertTrue(first.getGeometry() instanceof Polygon);
		// LABEL comes from the Label parameter and NAME from the first input point.
		assertEquals("site", first.getAttributeValue("LABEL"));
		assertEquals("a", first.getAttributeValue("NAME"));
		Point row = (Point) ((GPRecordSet) results.get("Output_Table")).getGraphics().get(0).getGeometry();
		assertEquals(5, row.getZ(), 0);
		assertTrue(((GPDataFile) results.get("Output_File")).getUrl().toString().endsWith("/buffers.json"));

		// The same task run through executeAsync with fresh inputs must give the same count.
		GPParameter[] async = await(callback -> geoprocessor.executeAsync(bufferInputs(100), callback));
		assertEquals(2, ((GPLong) byName(async).get("Output_Count")).getValue());
	}

	@Test
	public void submittedJobIsFollowedToItsResults() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Geoprocessor geoprocessor = job();
		// The callback gathers the descriptions of every message passed in each status update.
		geoprocessor.setStatusCallback(new GPJobStatusCallback() {
			@Override
			public void statusUpdated(GPJobResource jobResource, GPMessage[] update) {
				for (GPMessage message : update) {
					messages.add(message.getDescription());
				}
			}
		});

		GPJobResource submitted = await(callback -> geoprocessor.submitJobAsync(bufferInputs(100), callback));
		assertEquals(JobStatus.SUBMITTED, submitted.getJobStatus());
		// The test expects each status request to move the job one step: submitted, then
		// executing, then succeeded on the request after.
		assertEquals(JobStatus.EXECUTING, geoprocessor.getJobStatus().getJobStatus());
		GPJobResource done = await(callback -> geoprocessor.getJobStatusAsync(callback));
		assertEquals(JobStatus.SUCCEEDED, done.getJobStatus());
		assertEquals(2, ((GPLong) geoprocessor.getResult(done, "Output_Count", false)).getValue());
		GPParameter polygons = await(callback -> geoprocessor.getResultAsync(done, "Output_Polygons", false, callback));
		assertEquals(2, ((GPFeatureRecordSetLayer) polygons).getGraphics().size());

		// Messages are cleared so the check for repeats covers only the second job.
		messages.clear();
		final CompletableFuture<GPParameter[]> results = new CompletableFuture<GPParameter[]>();
		// Polls the job to its end and then fetches the named results, which are expected back in
		// the order they were named.
		geoprocessor.submitJobAndGetResultsAsync(bufferInputs(100), new String[] { "Output_Count", "Output_Overlap" }, null,
				new GPJobResultCallbackListener() {
					@Override
					public void onCallback(GPJobResource result, GPParameter[] parameters) {
						results.complete(parameters);
					}

					@Override
					public void onError(Throwable e) {
						results.completeExceptionally(e);
					}
				});
		GPParameter[] parameters = results.get(20, TimeUnit.SECONDS);
		assertEquals(2, ((GPLong) parameters[0]).getValue());
		assertTrue(((GPBoolean) parameters[1]).getValue());
		// Polling must not report a message twice even though updates arrive across several status
		// requests.
		assertEquals("each message is reported once", messages.stream().distinct().count(), messages.size());
		assertEquals("Submitted.", messages.get(0));
		assertEquals("Succeeded.", messages.get(messages.size() - 1));
	}

	@Test
	public void serviceAndTaskInfoDescribeTheTasks() throws Exception {
		Geoprocessor geoprocessor = new Geoprocessor(service + "Buffer");

		GPServiceInfo serviceInfo = geoprocessor.getGPServiceInfo();
		assertArrayEquals(new String[] { "Buffer", "BufferJob" }, serviceInfo.getTasks());
		// One task runs synchronously and the other as a job, so the service has no single
		// execution type.
		assertNull("the tasks differ in execution type", serviceInfo.getExecutionType());
		GPTaskInfo taskInfo = geoprocessor.getGPTaskInfo();
		assertEquals("Buffer", taskInfo.getName());
		assertEquals(ExecutionType.ESRI_EXECUTION_TYPE_SYNCHRONOUS, taskInfo.getExecutionType());
		GPTaskInfo.GPParameterInfo input = taskInfo.getParameters()[0];
		assertEquals(GPFeatureRecordSetLayer.class, input.getDataType());
		assertEquals(ParamType.ESRI_GP_PARAMETER_TYPE_REQUIRED, input.getParameterType());
		// The third parameter, Distance_Factor, has a default of 1.0.
		assertEquals(1.0, ((GPDouble) taskInfo.getParameters()[2].getDefaultValue()).getValue(), 0);

		GPServiceInfo jobServiceInfo = await(callback -> job().getGPServiceInfoAsync(callback));
		assertEquals("Buffer", jobServiceInfo.getTasks()[0]);
		GPTaskInfo jobTaskInfo = await(callback -> job().getGPTaskInfoAsync(callback));
		assertEquals(ExecutionType.ESRI_EXECUTION_TYPE_ASYNCHRONOUS, jobTaskInfo.getExecutionType());
	}

	@Test
	public void failedJobReportsFailedStatusAndItsMessages() throws Exception {
		final CompletableFuture<GPJobResource> failed = new CompletableFuture<GPJobResource>();
		// A one-element array lets the anonymous listener store the count; -1 tells a callback
		// that never ran from one with no results.
		final int[] results = { -1 };
		// A distance of 0 makes the job fail; a failed job is still handed to onCallback, with an
		// empty results array, rather than to onError.
		job().submitJobAndGetResultsAsync(bufferInputs(0), new String[] { "Output_Count" }, null, new GPJobResultCallbackListener() {
			@Override
			public void onCallback(GPJobResource result, GPParameter[] parameters) {
				results[0] = parameters.length;
				failed.complete(result);
			}

			@Override
			public void onError(Throwable e) {
				failed.completeExceptionally(e);
			}
		});

		GPJobResource job = failed.get(20, TimeUnit.SECONDS);
		assertEquals(JobStatus.FAILED, job.getJobStatus());
		assertEquals(0, results[0]);
		GPMessage[] messages = job.getMessages();
		// The error naming the invalid distance is expected second to last among the job's
		// messages.
		assertEquals("esriJobMessageTypeError", messages[messages.length - 2].getType());
		assertTrue(messages[messages.length - 2].getDescription().startsWith("Invalid distance: 0.0 esriMeters"));
	}

	@Test
	public void wholeNumberDoubleResultIsRead() throws Exception {
		// The JSON value 5 is a whole number, yet it must be read into a GPDouble.
		GPParameter area = GPParameter.createFromJson(JsonUtils.createParser("{\"paramName\":\"Output_Area\",\"dataType\":\"GPDouble\",\"value\":5}"));
		assertEquals(5, ((GPDouble) area).getValue(), 0);
	}

	@Test
	public void cancelledJobEndsCancelled() throws Exception {
		Geoprocessor geoprocessor = job();
		GPJobResource submitted = await(callback -> geoprocessor.submitJobAsync(bufferInputs(100), callback));
		assertEquals(JobStatus.SUBMITTED, submitted.getJobStatus());

		// Cancelling right after submission must leave the next status request reporting
		// CANCELLED.
		geoprocessor.cancelJob();

		assertEquals(JobStatus.CANCELLED, geoprocessor.getJobStatus().getJobStatus());
	}

	@Test
	public void unknownParameterNameIsRefused() throws Exception {
		List<GPParameter> parameters = bufferInputs(100);
		GPString colour = new GPString("Colour");
		colour.setValue("red");
		parameters.add(colour);
		try {
			new Geoprocessor(service + "Buffer").execute(parameters);
			fail("an unknown parameter was accepted");
		} catch (EsriServiceException e) {
			// The whole request is refused with code 400 and a message that names the unknown
			// parameter.
			assertEquals(400, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid parameter name: Colour"));
		}
	}

	@Test
	public void jobResultIsReadAsEachKindAndInTheOutputSpatialReference() throws Exception {
		Geoprocessor geoprocessor = job();
		GPJobResource job = await(callback -> geoprocessor.submitJobAsync(bufferInputs(100), callback));
		// This first status request only moves the job on; as in the submitted-job test, the
		// second one sees SUCCEEDED.
		geoprocessor.getJobStatus();
		assertEquals(JobStatus.SUCCEEDED, geoprocessor.getJobStatus().getJobStatus());
		Map<String, Class<?>> kinds = new HashMap<String, Class<?>>();
		// Each output parameter listed in the task info is fetched by name and its class recorded,
		// so every result kind is read once.
		for (GPTaskInfo.GPParameterInfo info : geoprocessor.getGPTaskInfo().getParameters()) {
			if (info.getDirection() == GPTaskInfo.ParamDirection.ESRI_GP_PARAMETER_DIRECTION_OUTPUT) {
				GPParameter result = geoprocessor.getResult(job, info.getName(), false);
				kinds.put(info.getName(), result.getClass());
				assertEquals(info.getName(), result.getParamName());
			}
		}
		assertEquals(Arrays.asList(GPFeatureRecordSetLayer.class, GPRecordSet.class, GPLong.class, GPDouble.class, GPBoolean.class,
				GPLinearUnit.class, GPMultiValue.class, GPDate.class, GPString.class, GPDataFile.class, GPRasterData.class),
				Arrays.asList(kinds.get("Output_Polygons"), kinds.get("Output_Table"), kinds.get("Output_Count"), kinds.get("Output_Area"),
						kinds.get("Output_Overlap"), kinds.get("Output_Distance"), kinds.get("Output_Fields"), kinds.get("Output_Date"),
						kinds.get("Output_Summary"), kinds.get("Output_File"), kinds.get("Output_Raster")));
		GPRasterData raster = (GPRasterData) geoprocessor.getResult(job, "Output_Raster", false);
		assertEquals("png", raster.getFormat());
		// The raster is downloaded from its result URL and decoded as an image 400 pixels wide.
		BufferedImage image = ImageIO.read(raster.getUrl());
		assertEquals(400, image.getWidth());
		// The pixel at the center must be opaque purple inside both buffers.
		assertEquals("inside both buffers", 0xff800080, image.getRGB(200, 200));
		// Shifting the pixel right by 24 bits keeps its alpha, which must be 0 outside the
		// buffers.
		assertEquals("outside the buffers", 0, image.getRGB(0, 0) >>> 24);

		// The output reference is changed after the job has run, and the next result fetch must
		// come back in 4326.
		geoprocessor.setOutSR(SpatialReference.create(4326));
		GPRecordSet table = (GPRecordSet) geoprocessor.getResult(job, "Output_Table", false);
		Point second = (Point) table.getGraphics().get(1).getGeometry();
		// The inverse of the Mercator formula: 150 / 6378137 radians is about 0.0013475 degrees of
		// longitude for the second point.
		assertEquals(150 / 6378137.0 * 180 / Math.PI, second.getX(), 1e-9);
	}
}
