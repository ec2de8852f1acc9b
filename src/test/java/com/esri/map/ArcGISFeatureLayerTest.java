/*
 * Tests ArcGISFeatureLayer against a feature service on the test server, with layer 0 holding
 * schools and layer 1 districts, and against feature collections built on the client. The service
 * calls are asynchronous, and Outcome turns each callback into a blocking wait that fails after 10
 * seconds. waitForGraphics polls until the layer holds a given number of graphics. The tests cover
 * drawing, querying, selection, related records, snapshot and selection-only modes, edits and
 * attachments. They also cover geometry queries on a collection and the error raised when a
 * collection's spatial reference differs from the map's. The edit test's expected new object id of
 * 7 depends on the six schools it finds at the start.
 */
package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;

/**
 * The feature layer in a map window, fed by the stand-in server's Town/FeatureServer (the data of
 * stubs/data/town.json, kept and edited in memory by each server).
 */
public class ArcGISFeatureLayerTest extends ServiceLayerTestBase {

	/** A callback whose outcome a test waits for. */
	static class Outcome<T> implements CallbackListener<T> {
		/**
		 * The latch has one count, released by whichever callback comes first; a later countDown
		 * has no effect.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * The fields are volatile because the callbacks run on another thread than the waiting
		 * test.
		 */
		volatile T value;
		volatile Throwable error;

		public void onCallback(T value) {
			this.value = value;
			done.countDown();
		}

		public void onError(Throwable e) {
			this.error = e;
			done.countDown();
		}

		/**
		 * A reported error becomes an AssertionError with the error as its cause; an empty answer
		 * from onCallback comes back as null.
		 */
		T get() throws Exception {
			assertTrue("no answer in time", done.await(10, TimeUnit.SECONDS));
			if (error != null) {
				throw new AssertionError("failed: " + error, error);
			}
			return value;
		}

		/**
		 * This is for calls expected to fail: it returns null if the call succeeded.
		 */
		Throwable error() throws Exception {
			assertTrue("no answer in time", done.await(10, TimeUnit.SECONDS));
			return error;
		}
	}

	String layerUrl(int id) {
		return server.getRestUrl() + "/services/Town/FeatureServer/" + id;
	}

	ArcGISFeatureLayer addLayer(int id) throws Exception {
		ArcGISFeatureLayer layer = new ArcGISFeatureLayer(layerUrl(id));
		add(layer);
		assertTrue(layer.isReady());
		return layer;
	}

	static void waitForGraphics(GraphicsLayer layer, int count) throws Exception {
		// The check runs up to 200 times at 50 ms intervals, about 10 seconds; null graphic ids
		// count as 0, so a count of 0 passes at once.
		for (int i = 0; i < 200 && (layer.getGraphicIDs() == null || layer.getGraphicIDs().length != count); i++) {
			Thread.sleep(50);
		}
		assertEquals(count, layer.getGraphicIDs() == null ? 0 : layer.getGraphicIDs().length);
	}

	static Query where(String where) {
		Query query = new Query();
		query.setWhere(where);
		// The asterisk asks for every field, so the attribute checks below can read any of them.
		query.setOutFields(new String[] { "*" });
		return query;
	}

	@Test
	public void featuresOnDemandAreDrawnQueriedSelectedAndRelated() throws Exception {
		ArcGISFeatureLayer districts = addLayer(1);
		assertEquals("Districts", districts.getName());
		assertEquals("OBJECTID", districts.getObjectIdField());
		assertTrue(districts.isEditable());
		waitForGraphics(districts, 3);
		// drawn with the layer's renderer from its drawing info
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));

		Outcome<FeatureSet> queried = new Outcome<FeatureSet>();
		districts.queryFeatures(where("POPULATION > 6000"), queried);
		assertEquals(2, queried.get().getGraphics().length);

		Outcome<FeatureSet> selected = new Outcome<FeatureSet>();
		// NEW replaces any earlier selection, so getSelectedFeatures holds only the one matched
		// district.
		districts.selectFeatures(where("CODE = 'S'"), ArcGISFeatureLayer.SELECTION_METHOD.NEW, selected);
		assertEquals(1, selected.get().getGraphics().length);
		assertEquals(1, districts.getSelectedFeatures().length);
		assertEquals("South", districts.getSelectedFeatures()[0].getAttributeValue("NAME"));

		// the schools of the north district (relationship 0: CODE to DISTRICT)
		Outcome<Map<Integer, FeatureSet>> related = new Outcome<Map<Integer, FeatureSet>>();
		// The results are keyed by the source object id, hence get(1); relationship 0 links the
		// district CODE to the school DISTRICT.
		districts.queryRelatedRecords(new int[] { 1 }, 0, new String[] { "NAME" }, false, related);
		assertEquals(2, related.get().get(1).getGraphics().length);
	}

	@Test
	public void snapshotAndSelectionOnlyModesWithDefinitionExpressionAndOutFields() throws Exception {
		ArcGISFeatureLayer secondary = new ArcGISFeatureLayer(layerUrl(0));
		secondary.setOperationMode(QueryMode.SNAPSHOT);
		secondary.setDefinitionExpression("TYPE = 2");
		// PUPILS is left out of the out fields, so its attribute reads as null below.
		secondary.setOutFields(new String[] { "NAME", "OBJECTID" });
		add(secondary);
		waitForGraphics(secondary, 2);
		Graphic school = secondary.getGraphic(secondary.getGraphicIDs()[0]);
		assertTrue(String.valueOf(school.getAttributeValue("NAME")).endsWith("Secondary"));
		assertNull(school.getAttributeValue("PUPILS"));

		// a new expression loads the snapshot again
		secondary.setDefinitionExpression("TYPE = 1");
		// A new expression reloads the snapshot with the features of the other type.
		waitForGraphics(secondary, 4);

		ArcGISFeatureLayer selected = new ArcGISFeatureLayer(layerUrl(1));
		selected.setOperationMode(QueryMode.SELECTION_ONLY);
		add(selected);
		// The fixed pause gives the layer time to draw anything, so the zero count shows
		// selection-only mode drew nothing before the selection.
		Thread.sleep(300);
		assertEquals(0, selected.getGraphicIDs() == null ? 0 : selected.getGraphicIDs().length);
		Outcome<FeatureSet> chosen = new Outcome<FeatureSet>();
		selected.selectFeatures(where("CODE = 'E'"), ArcGISFeatureLayer.SELECTION_METHOD.NEW, chosen);
		// The wait makes sure the selection has finished before the graphics are polled.
		chosen.get();
		waitForGraphics(selected, 1);
		assertEquals("East", selected.getSelectedFeatures()[0].getAttributeValue("NAME"));
	}

	@Test
	public void editsChangeTheServiceAndARefusedEditReachesOnError() throws Exception {
		ArcGISFeatureLayer schools = addLayer(0);
		waitForGraphics(schools, 6);

		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "New Primary");
		attributes.put("TYPE", 1);
		attributes.put("PUPILS", 90);
		attributes.put("DISTRICT", "E");
		Outcome<FeatureEditResult[][]> added = new Outcome<FeatureEditResult[][]>();
		// The three arrays are adds, deletes and updates; the results follow the same order.
		schools.applyEdits(new Graphic[] { new Graphic(new Point(11.6, 50.7), null, attributes, null) }, null, null, added);
		FeatureEditResult[][] results = added.get();
		assertTrue(results[0][0].isSuccess());
		assertEquals(7, results[0][0].getObjectId());
		waitForGraphics(schools, 7);
		Outcome<FeatureSet> found = new Outcome<FeatureSet>();
		schools.queryFeatures(where("NAME = 'New Primary'"), found);
		assertEquals(1, found.get().getGraphics().length);

		// an update and a delete
		Map<String, Object> change = new HashMap<String, Object>();
		change.put("OBJECTID", 7);
		change.put("PUPILS", 95);
		// A delete only needs the object id in the graphic's attributes.
		Graphic oid1 = new Graphic(new Point(10.2, 50.8), null, Map.of("OBJECTID", (Object) 1), null);
		Outcome<FeatureEditResult[][]> edited = new Outcome<FeatureEditResult[][]>();
		// Object 1 is deleted and object 7 is updated; the update's graphic has no geometry and
		// carries only the changed attributes.
		schools.applyEdits(null, new Graphic[] { oid1 }, new Graphic[] { new Graphic(null, null, change, null) }, edited);
		results = edited.get();
		assertTrue(results[1][0].isSuccess());
		assertTrue(results[2][0].isSuccess());
		Outcome<FeatureSet> after = new Outcome<FeatureSet>();
		schools.queryFeatures(where("PUPILS = 95 OR OBJECTID = 1"), after);
		FeatureSet set = after.get();
		// Only the updated feature matches, because object 1 is gone.
		assertEquals(1, set.getGraphics().length);
		assertEquals("New Primary", set.getGraphics()[0].getAttributeValue("NAME"));

		// pupils outside the field's range domain: the server refuses the request
		Map<String, Object> bad = new HashMap<String, Object>(attributes);
		// The copied attributes keep everything else, so the range check on PUPILS is the only
		// reason the server refuses the request.
		bad.put("PUPILS", 5000);
		Outcome<FeatureEditResult[][]> refused = new Outcome<FeatureEditResult[][]>();
		schools.applyEdits(new Graphic[] { new Graphic(new Point(11.5, 50.6), null, bad, null) }, null, null, refused);
		Throwable error = refused.error();
		assertNotNull(error);
		assertTrue(String.valueOf(error.getMessage()), String.valueOf(error.getMessage()).contains("range"));
		// The refusal reaches onError only, so no edit results are delivered.
		assertNull(refused.value);
	}

	@Test
	public void attachmentsMakeTheRoundTrip() throws Exception {
		ArcGISFeatureLayer schools = addLayer(0);
		assertTrue(schools.hasAttachments());
		File file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		// The text is 11 bytes in UTF-8, the size checked below.
		Files.write(file.toPath(), "pupils: 210".getBytes(StandardCharsets.UTF_8));

		Outcome<FeatureEditResult> added = new Outcome<FeatureEditResult>();
		schools.addAttachment(1, file, "text/plain", added);
		FeatureEditResult result = added.get();
		assertTrue(result.isSuccess());
		// For an attachment, the result's object id is the new attachment's id.
		int id = result.getObjectId();

		Outcome<AttachmentInfo[]> infos = new Outcome<AttachmentInfo[]>();
		schools.queryAttachmentInfos(1, infos);
		AttachmentInfo[] list = infos.get();
		assertEquals(1, list.length);
		assertEquals(id, list[0].getId());
		assertEquals(file.getName(), list[0].getName());
		assertEquals("text/plain", list[0].getContentType());
		assertEquals(11, list[0].getSize());

		// The stream is read synchronously and closed by the try block.
		try (InputStream in = schools.retrieveAttachment(1, id)) {
			assertArrayEquals("pupils: 210".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}

		Outcome<FeatureEditResult[]> deleted = new Outcome<FeatureEditResult[]>();
		schools.deleteAttachments(1, new int[] { id }, deleted);
		assertTrue(deleted.get()[0].isSuccess());
		Outcome<AttachmentInfo[]> none = new Outcome<AttachmentInfo[]>();
		schools.queryAttachmentInfos(1, none);
		assertEquals(0, none.get().length);
	}

	@Test
	public void aFeatureCollectionIsQueriedByGeometry() throws Exception {
		String definition = "{\"geometryType\":\"esriGeometryPoint\",\"objectIdField\":\"OBJECTID\",\"name\":\"Wells\","
				+ "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\"}],"
				+ "\"drawingInfo\":{\"renderer\":{\"type\":\"simple\",\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[0,0,255,255],\"size\":10}}},"
				+ "\"extent\":{\"xmin\":10,\"ymin\":50,\"xmax\":12,\"ymax\":51,\"spatialReference\":{\"wkid\":4326}}}";
		// The definition gives a layer with no service URL; its features are added on the client
		// below.
		ArcGISFeatureLayer wells = ArcGISFeatureLayer.createFromLayerDefinition(definition);
		assertNotNull(wells);
		add(wells);
		assertTrue(wells.isReady());
		double[][] places = { { 10.2, 50.2 }, { 10.4, 50.4 }, { 11.5, 50.5 } };
		for (int i = 0; i < places.length; i++) {
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("OBJECTID", i + 1);
			attributes.put("NAME", "Well " + (i + 1));
			wells.addGraphic(new Graphic(new Point(places[i][0], places[i][1]), null, attributes, null));
		}

		Query query = new Query();
		// The envelope holds wells 1 at 10.2,50.2 and 2 at 10.4,50.4 but not well 3 at 11.5,50.5.
		query.setGeometry(new Envelope(10, 50, 10.5, 50.5));
		Outcome<FeatureSet> found = new Outcome<FeatureSet>();
		wells.queryFeatures(query, found);
		Graphic[] graphics = found.get().getGraphics();
		assertEquals(2, graphics.length);
		assertEquals("Well 1", graphics[0].getAttributeValue("NAME"));
		assertEquals("Well 2", graphics[1].getAttributeValue("NAME"));

		// by object id and geometry
		query.setObjectIds(new int[] { 2, 3 });
		Outcome<FeatureSet> both = new Outcome<FeatureSet>();
		wells.queryFeatures(query, both);
		assertEquals(1, both.get().getGraphics().length);
		// The id is read through Number, so any numeric type the attribute holds compares as an
		// int.
		assertEquals(2, ((Number) both.value.getGraphics()[0].getAttributeValue("OBJECTID")).intValue());
	}

	@Test
	public void aFeatureCollectionInTheMapsSpatialReferenceIsDrawn() throws Exception {
		String definition = "{\"geometryType\":\"esriGeometryPolygon\",\"objectIdField\":\"OBJECTID\",\"name\":\"Parks\","
				+ "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"}],"
				+ "\"drawingInfo\":{\"renderer\":{\"type\":\"simple\",\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[128,0,128,255]}}}}";
		Polygon park = new Polygon();
		park.startPath(10.2, 50.2);
		park.lineTo(10.2, 50.8);
		park.lineTo(10.8, 50.8);
		// The square runs from 10.2 to 10.8 in both directions, so its centre at 10.5,50.5 is
		// checked below.
		park.lineTo(10.8, 50.2);
		FeatureSet features = new FeatureSet();
		features.setGraphics(new Graphic[] { new Graphic(park, null, Map.of("OBJECTID", (Object) 1), null) });
		features.setSpatialReference(SpatialReference.create(4326));
		ArcGISFeatureLayer parks = new ArcGISFeatureLayer(definition, features);
		add(parks);
		assertEquals(Layer.LayerStatus.INITIALIZED, parks.getStatus());
		waitForGraphics(parks, 1);
		Color purple = new Color(128, 0, 128);
		assertEquals(purple, colorAt(map, 10.5, 50.5, purple));

		// features in another spatial reference are not projected: the layer reports it
		features.setSpatialReference(SpatialReference.create(3857));
		ArcGISFeatureLayer other = new ArcGISFeatureLayer(definition, features);
		add(other);
		assertEquals(Layer.LayerStatus.ERRORED, other.getStatus());
		assertEquals("The Feature collection need to be projected.", other.getInitializationError());
	}
}
