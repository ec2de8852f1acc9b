package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.TileInfo;

import stubserver.RestServer;

/**
 * The tiled map service layer in a map window on the engine stand-in, fed by the stand-in
 * server's Town/MapServer (tiles drawn from stubs/data/town.json). Needs an X display (Xvfb) and
 * the JOGL natives, which exist for x86-64 Linux only.
 */
public class ArcGISTiledMapServiceLayerTest {

	private RestServer server;
	private JFrame frame;
	private JMap map;

	@Before
	public void openMap() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		server = new RestServer(0, new File("stubs/data"));
		SwingUtilities.invokeAndWait(() -> {
			map = new JMap(SpatialReference.create(4326), new Envelope(10, 50, 12, 51));
			map.setAnimationMode(JMap.AnimationMode.NONE);
			frame = new JFrame();
			frame.add(map);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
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

	/** The colour the map draws at a map point, once it is the expected one or the time is up. */
	static Color colorAt(JMap map, double x, double y, Color expected) throws Exception {
		Color color = null;
		for (int i = 0; i < 200; i++) {
			if (map.isReady() && map.getWidth() > 0) {
				Point p = map.toScreenPoint(new Point(x, y));
				color = new Color(drawn(map).getRGB((int) p.getX(), (int) p.getY()), true);
				if (color.equals(expected)) {
					break;
				}
			}
			Thread.sleep(50);
		}
		return color;
	}

	@Test
	public void tilesFromTheServiceAreDrawnAtTheirPlaces() throws Exception {
		ArcGISTiledMapServiceLayer layer = new ArcGISTiledMapServiceLayer(server.getRestUrl() + "/services/Town/MapServer");
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(layer));
		for (int i = 0; i < 100 && !layer.isReady(); i++) {
			Thread.sleep(50);
		}
		assertTrue(layer.isReady());
		TileInfo tileInfo = layer.getMapServer().getTileInfo();
		assertNotNull(tileInfo);
		assertEquals(256, tileInfo.tileCols);
		assertEquals(6, tileInfo.lods.size());
		assertEquals(-180, tileInfo.tileOrigin.getX(), 0);
		assertEquals("Town", layer.getName());

		// the districts North (green), South (blue) and East (orange) of town.json, and a school (red)
		assertEquals(new Color(0, 160, 0), colorAt(map, 10.5, 50.75, new Color(0, 160, 0)));
		assertEquals(new Color(0, 0, 200), colorAt(map, 10.6, 50.1, new Color(0, 0, 200)));
		assertEquals(new Color(230, 140, 0), colorAt(map, 11.7, 50.2, new Color(230, 140, 0)));
		assertEquals(new Color(255, 0, 0), colorAt(map, 10.4, 50.2, new Color(255, 0, 0)));
	}
}
