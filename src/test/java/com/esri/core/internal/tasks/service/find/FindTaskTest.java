/*
 * Runs FindTask against the Town map service on a local REST server and checks the FindResult list
 * it returns. One FindParameters object is changed and reused for three searches, so each setter
 * also shapes every task built after it.
 */
package com.esri.core.internal.tasks.service.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.ags.find.FindResult;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class FindTaskTest {

	static RestServer server;
	static String town;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
		town = server.getRestUrl() + "/services/Town/MapServer";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void findGivesTheFeaturesWhoseFieldsHoldTheText() throws Exception {
		FindParameters parameters = new FindParameters();
		// The mixed case is deliberate: the match on River Secondary shows that case is ignored.
		parameters.setSearchText("seconDARY");
		parameters.setSearchFields(new String[] { "NAME" });
		parameters.setSpatialReference(SpatialReference.create(102100));

		List<FindResult> results = new FindTask(parameters, town, null).execute();

		assertEquals(2, results.size());
		assertEquals("River Secondary", results.get(0).getValue());
		assertEquals("NAME", results.get(0).getFoundFieldName());
		assertEquals("Schools", results.get(1).getLayerName());
		assertEquals(950, results.get(0).getAttributes().get("PUPILS"));
		// In spatial reference 102100 (Web Mercator) x is the radius 6378137 m times the longitude
		// in radians, so 10.4 degrees becomes about 1,157,723 m.
		assertEquals(6378137 * Math.toRadians(10.4), ((Point) results.get(0).getGeometry()).getX(), 0.01);

		// With contains off the whole field value must match, still ignoring case: north finds
		// North, but nort finds nothing; null search fields with layer id 1 searches that layer's
		// fields.
		parameters.setContains(false);
		parameters.setSearchFields(null);
		parameters.setLayerIds(new int[] { 1 });
		parameters.setSearchText("north");
		assertEquals("North", new FindTask(parameters, town, null).execute().get(0).getValue());
		parameters.setSearchText("nort");
		// A search with no match yields null, not an empty list.
		assertNull(new FindTask(parameters, town, null).execute());
	}
}
