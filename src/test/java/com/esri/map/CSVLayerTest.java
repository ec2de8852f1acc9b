/*
 * Checks that a CSV layer turns the rows of a delimited quakes file into point graphics, read
 * either from a local file URI or over HTTP from a RestServer serving stubs/data, and that a file
 * which cannot be opened leaves the layer errored. openMap builds one map, one frame and the
 * server for the whole class. Each test calls load, which adds a fresh layer, waits for it,
 * collects its graphics by id and removes the layer again, so no test sees another's layer. All
 * tests are skipped when os.arch is not amd64.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import stubserver.RestServer;

/**
 * CSV layers in a map: a local file and the same file from the stand-in server read into graphics.
 * Needs an X display (Xvfb) and the JOGL natives (x86-64 Linux only).
 */
public class CSVLayerTest {

	/**
	 * Point layer definition with five fields, among them the lat and lon fields the config names.
	 * Its simple renderer draws red 12-pixel squares, which the pixel check in load relies on.
	 */
	private static final String DEFINITION = "{\"geometryType\":\"esriGeometryPoint\",\"name\":\"quakes\",\"fields\":["
			+ "{\"name\":\"id\",\"type\":\"esriFieldTypeInteger\"},{\"name\":\"place\",\"type\":\"esriFieldTypeString\"},"
			+ "{\"name\":\"magnitude\",\"type\":\"esriFieldTypeDouble\"},{\"name\":\"lat\",\"type\":\"esriFieldTypeDouble\"},"
			+ "{\"name\":\"lon\",\"type\":\"esriFieldTypeDouble\"}],\"drawingInfo\":{\"renderer\":{\"type\":\"simple\","
			+ "\"symbol\":{\"type\":\"esriSMS\",\"style\":\"esriSMSSquare\",\"color\":[255,0,0,255],\"size\":12}}}}";
	private static JFrame frame;
	private static JMap map;
	private static RestServer server;

	@BeforeClass
	public static void openMap() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		// Port 0 lets the server take any free port; tests read the actual address back through
		// getBaseUrl.
		server = new RestServer(0, new File("stubs/data"));
		SwingUtilities.invokeAndWait(() -> {
			// The extent spans x from -2e6 to 2e6 and y from 4e6 to 8e6 metres, so the projected
			// point (-0.1, 51.5) used by the file test, near y 6.7e6, lies inside the shown map.
			map = new JMap(SpatialReference.create(102100), new Envelope(-2e6, 4e6, 2e6, 8e6));
			frame = new JFrame();
			frame.add(map);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		// Waits at most 100 × 50 ms = 5 s with no assertion; a map that never gets ready only
		// shows up later as failing tests.
		for (int i = 0; i < 100 && !map.isReady(); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void closeMap() throws Exception {
		// frame stays null when the Assume skipped setup, and then the server was never created
		// either, so there is nothing to stop.
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				map.dispose();
				frame.dispose();
			});
			server.stop();
		}
	}

	/**
	 * Adds a CSV layer of the quakes file at the URL to the map and returns its graphics by id; with
	 * a point, first checks that the layer is drawn there.
	 */
	private static Map<Integer, Graphic> load(String url, String delimiter, Point drawnAt) throws Exception {
		CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
		config.url = url;
		config.latitudeField = "lat";
		config.longitudeField = "lon";
		config.columnDelimiter = delimiter;
		CSVLayer layer = new CSVLayer(DEFINITION, config);
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(layer));
		// The layer initializes asynchronously; after at most 5 s the assertion below fails the
		// test if it is still not initialized.
		for (int i = 0; i < 100 && !layer.isInitialized(); i++) {
			Thread.sleep(50);
		}
		assertTrue(layer.isInitialized());
		// A TreeMap keyed by the id attribute sorts the graphics, so keySet().toString() gives a
		// fixed "[1, 2, 3]" whatever order getGraphicIDs returns. The cast needs id back as an
		// Integer, matching the integer field type in the definition.
		Map<Integer, Graphic> graphics = new TreeMap<Integer, Graphic>();
		for (int id : layer.getGraphicIDs()) {
			Graphic graphic = layer.getGraphic(id);
			graphics.put((Integer) graphic.getAttributeValue("id"), graphic);
		}
		if (drawnAt != null) {
			// the layer's renderer draws the row on the map
			for (int i = 0; i < 3; i++) {
				SwingUtilities.invokeAndWait(() -> {
				});
			}
			// The pixel at the row's screen position must be exactly the opaque red of the square
			// symbol, alpha included.
			Point screen = map.toScreenPoint(drawnAt);
			BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
			SwingUtilities.invokeAndWait(() -> {
				Graphics2D g = image.createGraphics();
				map.paint(g);
				g.dispose();
			});
			assertEquals(Color.RED.getRGB(), image.getRGB((int) screen.getX(), (int) screen.getY()));
		}
		// Removing the layer before returning keeps the shared map free for the next test.
		SwingUtilities.invokeAndWait(() -> map.getLayers().remove(layer));
		return graphics;
	}

	@Test
	public void fileRowsBecomeGraphicsAtTheirLatitudeAndLongitude() throws Exception {
		Point expected = GeometryEngine.project(-0.1, 51.5, SpatialReference.create(102100));
		Map<Integer, Graphic> graphics = load(new File("stubs/data/csv/quakes.csv").toURI().toString(), ";", expected);
		// row 4 has no number for its latitude and is left out
		assertEquals("[1, 2, 3]", graphics.keySet().toString());
		Graphic harbour = graphics.get(1);
		// The value contains the ";" column delimiter, so the reader must keep it within one field
		// instead of splitting on it.
		assertEquals("Harbour; north pier", harbour.getAttributeValue("place"));
		assertEquals(4.5, (Double) harbour.getAttributeValue("magnitude"), 0);
		Point point = (Point) harbour.getGeometry();
		// Tolerance of 1e-3 map units between the projected expectation and the layer's own
		// projection of lat and lon.
		assertEquals(expected.getX(), point.getX(), 1e-3);
		assertEquals(expected.getY(), point.getY(), 1e-3);
		assertEquals("Bridge \"East\"", graphics.get(3).getAttributeValue("place"));
	}

	@Test
	public void httpFileIsDownloadedAndRead() throws Exception {
		// A null point skips the pixel check, so this test checks only what is read over HTTP.
		Map<Integer, Graphic> graphics = load(server.getBaseUrl() + "/csv/quakes.csv", ";", null);
		assertEquals("[1, 2, 3]", graphics.keySet().toString());
		assertEquals("Old mill", graphics.get(2).getAttributeValue("place"));
	}

	@Test
	public void pipeDelimitedFileKeepsALineBreakInAQuotedValue() throws Exception {
		File file = File.createTempFile("quakes", ".csv");
		file.deleteOnExit();
		// Row 5's place is quoted and spans a newline, so a reader that split on lines would break
		// that row in two; the test expects ids 5 and 6 only, with the newline kept inside the
		// value.
		Files.write(file.toPath(), "id|place|magnitude|lat|lon\n5|\"Quay\nwest\"|3.0|51.5|-0.1\n6|Old mill|3.2|48.85|2.35\n"
				.getBytes(StandardCharsets.UTF_8));
		Map<Integer, Graphic> graphics = load(file.toURI().toString(), "|", null);
		assertEquals("[5, 6]", graphics.keySet().toString());
		assertEquals("Quay\nwest", graphics.get(5).getAttributeValue("place"));
		assertEquals("Old mill", graphics.get(6).getAttributeValue("place"));
	}

	@Test
	public void fileThatCannotBeOpenedFailsTheLayer() throws Exception {
		CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
		config.url = new File("stubs/data/csv/missing.csv").toURI().toString();
		config.latitudeField = "lat";
		config.longitudeField = "lon";
		config.columnDelimiter = ";";
		CSVLayer layer = new CSVLayer(DEFINITION, config);
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(layer));
		// Waits up to 5 s for the status to leave UNINITIALIZED. The layer is removed before the
		// assertion, so a failed assertion still leaves the shared map clean.
		for (int i = 0; i < 100 && layer.getStatus() == Layer.LayerStatus.UNINITIALIZED; i++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> map.getLayers().remove(layer));
		assertEquals(Layer.LayerStatus.ERRORED, layer.getStatus());
	}
}
