package com.esri.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import stubserver.RestServer;

/**
 * A map window (WGS 84, over the town of stubs/data/town.json) on the engine stand-in and the
 * stand-in server, for the tests of the service layers. Needs an X display (Xvfb) and the JOGL
 * natives, which exist for x86-64 Linux only.
 */
public abstract class ServiceLayerTestBase {

	/** The colours the stand-in server draws the town with (MapServiceImages). */
	static final Color NORTH = new Color(0, 160, 0), SOUTH = new Color(0, 0, 200), EAST = new Color(230, 140, 0), SCHOOL = new Color(255, 0, 0);

	/** The server of the hosts fixed in the code, which their classes read once: one for the run (fixedHosts()). */
	private static RestServer fixedHosts;

	RestServer server;
	JFrame frame;
	JMap map;

	@Before
	public void openMap() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		server = new RestServer(0, new File("stubs/data"));
		SwingUtilities.invokeAndWait(() -> {
			map = createMap();
			map.setAnimationMode(JMap.AnimationMode.NONE);
			frame = new JFrame();
			frame.add(map);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
	}

	/**
	 * Starts the server for the hosts fixed in the code (imagery metadata, KML converter) once and
	 * points their settings at it, before those classes read them.
	 */
	static synchronized RestServer fixedHosts() throws Exception {
		if (fixedHosts == null) {
			fixedHosts = new RestServer(0, new File("stubs/data"));
			System.setProperty("com.esri.map.BingMapsLayer.metadataBaseUrl", fixedHosts.getBaseUrl() + "/imagery/REST/V1/Imagery/Metadata/");
			System.setProperty("com.esri.kml.serviceUrl", fixedHosts.getBaseUrl() + "/sharing/kml");
		}
		return fixedHosts;
	}

	/** The map: WGS 84 over the town; the tests of web mercator layers give another. */
	JMap createMap() {
		return new JMap(SpatialReference.create(4326), new Envelope(10, 50, 12, 51));
	}

	@After
	public void closeMap() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				map.dispose();
				frame.dispose();
			});
		}
		if (server != null) {
			server.stop();
		}
	}

	static BufferedImage drawn(JMap map) throws Exception {
		BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			map.paint(g);
			g.dispose();
		});
		return image;
	}

	/** The service of the town on the stand-in server. */
	String townUrl() {
		return server.getRestUrl() + "/services/Town/MapServer";
	}

	/** Adds a layer to the map and waits until it has told that its initialization is done. */
	void add(Layer layer) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		layer.addLayerInitializeCompleteListener(e -> done.countDown());
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(layer));
		done.await(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The colour the map draws at a map point, once it is the expected one or the time is up. */
	static Color colorAt(JMap map, double x, double y, Color expected) throws Exception {
		return colorAt(map, x, y, c -> c.equals(expected));
	}

	/** The colour the map draws at a map point, once it passes the test or the time is up. */
	static Color colorAt(JMap map, double x, double y, java.util.function.Predicate<Color> wanted) throws Exception {
		Color color = null;
		for (int i = 0; i < 200; i++) {
			if (map.isReady() && map.getWidth() > 0) {
				Point p = map.toScreenPoint(new Point(x, y));
				color = new Color(drawn(map).getRGB((int) p.getX(), (int) p.getY()), true);
				if (wanted.test(color)) {
					break;
				}
			}
			Thread.sleep(50);
		}
		return color;
	}
}
