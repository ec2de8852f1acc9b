/*
 * Builds a one-tile package zip in a temporary folder and checks ArcGISLocalTiledLayer two ways. A
 * stored package, shown in a visible map, must paint red on the left and blue on the right. A
 * deflated package must leave the layer ERRORED with the reader's message. tilePackage makes both
 * packages, differing only in the zip entry method.
 */
package com.esri.client.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.map.JMap;
import com.esri.map.Layer;

public class ArcGISLocalTiledLayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A tile package of one 256 x 256 tile covering 0..256 in web mercator: red on the left, blue on the right. */
	private File tilePackage(int method) throws Exception {
		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 128, 256);
		g.setColor(Color.BLUE);
		g.fillRect(128, 0, 128, 256);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		// One level of detail with resolution 1 and origin (0,256) at the top-left makes the
		// 256-pixel tile cover exactly the full extent 0..256, as level 0, row 0, column 0, which
		// matches the entry name tiles/0/0/0.png.
		String conf = "{\"spatialReference\":{\"wkid\":3857},\"fullExtent\":{\"xmin\":0,\"ymin\":0,\"xmax\":256,\"ymax\":256},"
				+ "\"tileInfo\":{\"rows\":256,\"cols\":256,\"origin\":{\"x\":0,\"y\":256},\"lods\":[{\"level\":0,\"resolution\":1}]}}";
		File file = folder.newFile("map.tpk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			String[] names = { "conf.cdi", "tiles/0/0/0.png" };
			byte[][] contents = { conf.getBytes(StandardCharsets.UTF_8), png.toByteArray() };
			for (int i = 0; i < names.length; i++) {
				ZipEntry entry = new ZipEntry(names[i]);
				entry.setMethod(method);
				// A STORED entry needs its size and CRC before putNextEntry, because they go in
				// the local header; for DEFLATED entries ZipOutputStream computes them itself.
				if (method == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(contents[i]);
					entry.setSize(contents[i].length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(contents[i]);
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void localTiledLayerDrawsATileFromThePackage() throws Exception {
		// Assume skips the test instead of failing it where there is no display or the wrong
		// architecture.
		Assume.assumeFalse("the map needs a display", GraphicsEnvironment.isHeadless());
		Assume.assumeTrue("the map needs the JOGL natives, which exist for amd64 only", "amd64".equals(System.getProperty("os.arch")));
		ArcGISLocalTiledLayer layer = new ArcGISLocalTiledLayer(tilePackage(ZipEntry.STORED).getPath());
		JMap[] map = new JMap[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			map[0] = new JMap();
			map[0].getLayers().add(layer);
			frame[0] = new JFrame();
			frame[0].getContentPane().add(map[0], BorderLayout.CENTER);
			frame[0].setSize(300, 300);
			frame[0].setVisible(true);
		});
		try {
			// The image is sized from the map only after invokeAndWait has shown the frame, so it
			// matches the laid-out map.
			BufferedImage image = new BufferedImage(map[0].getWidth(), map[0].getHeight(), BufferedImage.TYPE_INT_ARGB);
			int width = image.getWidth(), height = image.getHeight();
			// Repaints up to 100 times, 50 ms apart (about 5 s), until both sample points show the
			// expected colours; for a map 280 pixels wide the points sit at x = 70 and x = 210, at
			// half height.
			for (int i = 0; i < 100 && !(image.getRGB(width / 4, height / 2) == Color.RED.getRGB()
					&& image.getRGB(3 * width / 4, height / 2) == Color.BLUE.getRGB()); i++) {
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(() -> map[0].paint(image.createGraphics()));
			}
			assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());
			assertEquals(Color.RED.getRGB(), image.getRGB(width / 4, height / 2));
			assertEquals(Color.BLUE.getRGB(), image.getRGB(3 * width / 4, height / 2));
		} finally {
			// Disposing in finally, on the event thread, closes the frame even when an assertion
			// fails.
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	public void localTiledLayerOnACompressedPackageFailsWithTheReadersError() throws Exception {
		ArcGISLocalTiledLayer layer = new ArcGISLocalTiledLayer(tilePackage(ZipEntry.DEFLATED).getPath());
		layer.initializeAsync();
		// Polls up to 100 times, 50 ms apart, because initializeAsync returns before the package
		// has been read.
		for (int i = 0; i < 100 && layer.getStatus() != Layer.LayerStatus.ERRORED; i++) {
			Thread.sleep(50);
		}
		assertEquals(Layer.LayerStatus.ERRORED, layer.getStatus());
		assertTrue(layer.getInitializationError().contains("compression which is not supported"));
	}
}
