/*
 * Sends update, remove and select messages through the MessageProcessor of a MessageGroupLayer on
 * one shared map in a 400 × 300 frame, and checks the graphics the processor keeps. Each message
 * id maps to one graphic, stored in the layer's first child GraphicsLayer. The tests use distinct
 * ids 1 to 6, so they don't disturb each other through the shared layer. pixel paints the map to
 * tell whether a symbol is drawn at a map point.
 */
package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.advanced.Message;
import com.esri.core.symbol.advanced.MessageHelper;
import com.esri.core.symbol.advanced.MessageProcessor;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;

/**
 * Military messages on a message group layer in a map, on the engine stand-in's plain symbol
 * dictionary renderer. Needs an X display (Xvfb) and the JOGL natives (x86-64 Linux only).
 */
public class MessageGroupLayerTest {

	/**
	 * Symbol id code passed unchanged to every message these tests build.
	 */
	private static final String UNIT = "SFGPUCI---D";
	private static JFrame frame;
	private static JMap map;
	private static MessageGroupLayer layer;
	private static MessageProcessor processor;

	@BeforeClass
	public static void openMap() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		SwingUtilities.invokeAndWait(() -> {
			map = new JMap(SpatialReference.create(102100), new Envelope(-1000, -1000, 1000, 1000));
			map.setAnimationMode(JMap.AnimationMode.NONE);
			layer = new MessageGroupLayer(DictionaryType.Mil2525C);
			processor = layer.getMessageProcessor();
			map.getLayers().add(layer);
			frame = new JFrame();
			frame.add(map);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		for (int i = 0; i < 100 && !(map.isReady() && map.getWidth() > 0); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void closeMap() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				map.dispose();
				frame.dispose();
			});
		}
	}

	/**
	 * Builds a Mil2525C update message for the id, with the given control points in spatial
	 * reference wkid and a uniquedesignation of "A" plus the id, which the first test reads back.
	 */
	private static Message update(String id, int wkid, Point... points) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("uniquedesignation", "A" + id);
		return MessageHelper.createUpdateMessage(DictionaryType.Mil2525C, id, UNIT, Arrays.asList(points), attributes, wkid);
	}

	/**
	 * Paints on the event thread, then converts the map point to a screen pixel and returns its
	 * full ARGB value. Tests compare it with a background sample, not with a fixed colour.
	 */
	private static int pixel(Point mapPoint) throws Exception {
		BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			map.paint(g);
			g.dispose();
		});
		Point screen = map.toScreenPoint(mapPoint);
		return image.getRGB((int) screen.getX(), (int) screen.getY());
	}

	private static GraphicsLayer messagesLayer() {
		// Relies on the processor's graphics being held by the group's child at index 0.
		return (GraphicsLayer) layer.getLayers()[0];
	}

	@Test
	public void updateMessageShowsAGraphicAtItsControlPointAndMovesIt() throws Exception {
		// Sampled before any message, so it is the plain map colour there.
		int background = pixel(new Point(100, 200));
		assertTrue(processor.processMessage(update("1", 102100, new Point(100, 200))));

		Graphic graphic = processor.getGraphic("1");
		Point at = (Point) graphic.getGeometry();
		assertEquals(100, at.getX(), 1e-9);
		assertEquals(200, at.getY(), 1e-9);
		assertEquals("A1", graphic.getAttributeValue("uniquedesignation"));
		assertTrue(Arrays.stream(messagesLayer().getGraphicIDs()).anyMatch(id -> id == graphic.getUid()));
		// A pixel that differs from the background means a symbol is drawn at the control point.
		assertNotEquals(background, pixel(new Point(100, 200)));
		assertEquals("1", processor.createMessageFrom(graphic).getID());

		// A second update with the same id moves the existing graphic: the uid stays, the old spot
		// returns to the background and the new spot is drawn.
		assertTrue(processor.processMessage(update("1", 102100, new Point(-300, 100))));
		Graphic moved = processor.getGraphic("1");
		assertEquals(graphic.getUid(), moved.getUid());
		assertEquals(-300, ((Point) moved.getGeometry()).getX(), 1e-9);
		assertEquals(background, pixel(new Point(100, 200)));
		assertNotEquals(background, pixel(new Point(-300, 100)));
	}

	@Test
	public void controlPointsAreProjectedToTheMapAndSeveralMakeALine() throws Exception {
		// Control points in WGS 84 degrees; two points make a Polyline, projected into Web
		// Mercator. An x of 0.001° at the equator becomes 0.001 × 6378137 × π / 180 ≈ 111.32
		// metres.
		assertTrue(processor.processMessage(update("2", 4326, new Point(0, 0), new Point(0.001, 0.001))));
		Envelope envelope = new Envelope();
		((Polyline) processor.getGraphic("2").getGeometry()).queryEnvelope(envelope);
		assertEquals(0, envelope.getXMin(), 1e-6);
		assertEquals(111.32, envelope.getXMax(), 0.01);
	}

	@Test
	public void messageBeforeTheLayerIsInAMapIsShownOnceItIs() throws Exception {
		MessageGroupLayer later = new MessageGroupLayer(DictionaryType.App6B);
		// A message to a layer not yet in a map is accepted (true), but no graphic exists until
		// the layer is added. The x of 111.32 afterwards shows the point given without a wkid was
		// read as degrees.
		Message message = MessageHelper.createUpdateMessage(DictionaryType.App6B, "6", UNIT, Collections.singletonList(new Point(0.001, 0)));
		assertTrue(later.getMessageProcessor().processMessage(message));
		assertNull(later.getMessageProcessor().getGraphic("6"));

		SwingUtilities.invokeAndWait(() -> map.getLayers().add(later));
		assertEquals(111.32, ((Point) later.getMessageProcessor().getGraphic("6").getGeometry()).getX(), 0.01);
		// Removing the extra layer keeps the shared map as the other tests expect it.
		SwingUtilities.invokeAndWait(() -> map.getLayers().remove(later));
	}

	@Test
	public void removeMessageTakesTheGraphicAway() throws Exception {
		processor.processMessage(update("3", 102100, new Point(0, -400)));
		int graphicId = processor.getGraphic("3").getUid();

		assertTrue(processor.processMessage(MessageHelper.createRemoveMessage(DictionaryType.Mil2525C, "3", UNIT)));
		assertNull(processor.getGraphic("3"));
		assertNull(messagesLayer().getGraphic(graphicId));
		// A second remove of the same id returns false, since the processor no longer knows it.
		assertFalse(processor.processMessage(MessageHelper.createRemoveMessage(DictionaryType.Mil2525C, "3", UNIT)));
	}

	@Test
	public void selectMessageMarksTheGraphicAndUnselectClearsIt() throws Exception {
		processor.processMessage(update("4", 102100, new Point(400, 400)));
		int graphicId = processor.getGraphic("4").getUid();

		// A select message with true marks the graphic selected; the same message with false
		// clears it.
		assertTrue(processor.processMessage(MessageHelper.createSelectMessage(DictionaryType.Mil2525C, "4", UNIT, true)));
		assertTrue(messagesLayer().isGraphicSelected(graphicId));
		processor.processMessage(MessageHelper.createSelectMessage(DictionaryType.Mil2525C, "4", UNIT, false));
		assertFalse(messagesLayer().isGraphicSelected(graphicId));
	}

	@Test
	public void processorNamesItsMessageTypesAndOtherDictionariesGetNoMessages() {
		// Only Mil2525C is listed; for Mil2525B the helper returns null for all three message
		// kinds.
		assertArrayEquals(new String[] { "Mil2525C" }, processor.getMessageTypesSupported());
		assertNull(MessageHelper.createUpdateMessage(DictionaryType.Mil2525B, "5", UNIT, Collections.singletonList(new Point(0, 0))));
		assertNull(MessageHelper.createRemoveMessage(DictionaryType.Mil2525B, "5", UNIT));
		assertNull(MessageHelper.createSelectMessage(DictionaryType.Mil2525B, "5", UNIT, true));
	}
}
