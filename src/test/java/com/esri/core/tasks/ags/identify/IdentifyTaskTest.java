/*
 * Tests identify against the Town map service, served by a RestServer that is started once before
 * all tests on the stubs/data directory and stopped after them. Each test copies the base click
 * from nearHillPrimary and changes one or two values. It then runs an IdentifyTask, either with
 * execute or with executeAsync and a Callback whose result() it reads, and checks the layers and
 * features that come back.
 */
package com.esri.core.tasks.ags.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.tasks.Callback;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class IdentifyTaskTest {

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

	/** A click near Hill Primary on an 800 x 400 map of the town. */
	static IdentifyParameters nearHillPrimary() {
		IdentifyParameters parameters = new IdentifyParameters();
		parameters.setGeometry(new Point(10.201, 50.801));
		parameters.setSpatialReference(SpatialReference.create(4326));
		// Both axes come out at 0.0025 degrees per pixel: 2 degrees over 800 pixels, and 1 degree
		// over 400 pixels. The click at (10.201, 50.801) is 0.001 degrees from Hill Primary at
		// (10.2, 50.8), which is under half a pixel.
		parameters.setMapExtent(new Envelope(10.0, 50.0, 12.0, 51.0));
		parameters.setMapWidth(800);
		parameters.setMapHeight(400);
		parameters.setDPI(96);
		return parameters;
	}

	@Test
	public void identifyFindsTheFeaturesOfEveryLayerWithinTheTolerance() throws Exception {
		// No layer mode or tolerance is set here, so both layers answer: the Schools point first,
		// then the layer 1 district polygon.
		IdentifyResult[] results = new IdentifyTask(town).execute(nearHillPrimary());

		assertEquals(2, results.length);
		assertEquals("Hill Primary", results[0].getValue());
		assertEquals("Schools", results[0].getLayerName());
		assertEquals(10.2, ((Point) results[0].getGeometry()).getX(), 1e-9);
		assertEquals(1, results[1].getLayerId());
		assertEquals("North", results[1].getAttributes().get("NAME"));
		assertTrue(results[1].getGeometry() instanceof Polygon);
	}

	@Test
	public void topMostLayerOnlyAndOutsideTheToleranceNothing() throws Throwable {
		IdentifyParameters parameters = nearHillPrimary();
		// TOP_MOST_LAYER keeps only the first layer that has a hit, so the school in layer 0
		// shadows the district.
		parameters.setLayerMode(IdentifyParameters.TOP_MOST_LAYER);
		Callback<IdentifyResult[]> callback = new Callback<IdentifyResult[]>();

		new IdentifyTask(town).executeAsync(parameters, callback);

		assertEquals(1, callback.result().length);
		assertEquals(0, callback.result()[0].getLayerId());

		// With a 1 pixel tolerance (0.0025 degrees), the new click is 0.02 degrees, or 8 pixels,
		// from Hill Primary. Schools then has nothing in reach, and the top-most hit falls through
		// to the district polygon in layer 1.
		parameters.setTolerance(1);
		parameters.setGeometry(new Point(10.22, 50.78));
		assertEquals(1, new IdentifyTask(town).execute(parameters)[0].getLayerId());
	}

	@Test
	public void validationRefusesMissingGeometryExtentOrImageSize() throws Exception {
		// Each copy lacks exactly one required value; a width or DPI of 0 counts as missing, just
		// like a null geometry or extent.
		IdentifyParameters noGeometry = nearHillPrimary();
		noGeometry.setGeometry(null);
		IdentifyParameters noExtent = nearHillPrimary();
		noExtent.setMapExtent(null);
		IdentifyParameters noWidth = nearHillPrimary();
		noWidth.setMapWidth(0);
		IdentifyParameters noDpi = nearHillPrimary();
		noDpi.setDPI(0);

		// Every copy must end in EsriServiceException; fail only runs if execute returned
		// normally.
		for (IdentifyParameters parameters : new IdentifyParameters[] { noGeometry, noExtent, noWidth, noDpi }) {
			try {
				new IdentifyTask(town).execute(parameters);
				fail("invalid identify parameters were sent");
			} catch (EsriServiceException expected) {
			}
		}
	}
}
