/*
 * Exercises a JMap shown in a 400 × 300 frame: fitting the extent, zoom and pan, keyboard and
 * mouse navigation, converting points between screen and map under rotation, overlays, hit-testing
 * and drawing graphics, selection, group layers, the grid, printing and disposal. openMap builds
 * one map with a single GraphicsLayer for the whole class. reset puts rotation, extent and
 * graphics back before each test, so the tests don't depend on their order. settle drains the
 * event thread where a check depends on callbacks queued there, and drawn paints the map into an
 * image for pixel checks.
 */
package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

/**
 * The map in a window on the engine stand-in: navigation, overlays, graphics, group layers and the
 * grid. Needs an X display (Xvfb) and the JOGL natives, which exist for x86-64 Linux only.
 */
public class JMapTest {

	/**
	 * A 2000 × 2000 square centred on the origin; every test starts from this extent.
	 */
	private static final Envelope START = new Envelope(-1000, -1000, 1000, 1000);
	private static JFrame frame;
	private static JMap map;
	private static GraphicsLayer graphics;
	/**
	 * Counts mapExtentChanged callbacks over the whole class; tests compare counts before and
	 * after, since reset also changes the extent.
	 */
	private static final AtomicInteger extentEvents = new AtomicInteger();

	@BeforeClass
	public static void openMap() throws Exception {
		Assume.assumeTrue("JOGL 2.0-rc11 has no natives for " + System.getProperty("os.arch"),
				"amd64".equals(System.getProperty("os.arch")));
		SwingUtilities.invokeAndWait(() -> {
			map = new JMap(SpatialReference.create(102100), START);
			// With animation off, tests can read the new extent right after a zoom or pan call.
			map.setAnimationMode(JMap.AnimationMode.NONE);
			map.addMapEventListener(new MapEventListenerAdapter() {
				@Override
				public void mapExtentChanged(MapEvent event) {
					extentEvents.incrementAndGet();
				}
			});
			graphics = new GraphicsLayer();
			map.getLayers().add(graphics);
			frame = new JFrame();
			frame.add(map);
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		// the layer initializes on its own thread, and the map is ready once the engine says so
		for (int i = 0; i < 100 && !(map.isReady() && graphics.isInitialized() && map.getWidth() > 0); i++) {
			Thread.sleep(50);
		}
		settle();
	}

	@AfterClass
	public static void closeMap() throws Exception {
		// frame is null when the Assume skipped setup, and then there is nothing to dispose.
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				map.dispose();
				frame.dispose();
			});
		}
	}

	@Before
	public void reset() throws Exception {
		// Rotation must go back to 0 because the rotation test leaves the map turned by 30
		// degrees.
		map.setRotation(0);
		map.setExtent(START);
		// Clears graphics that earlier tests added to the shared layer.
		graphics.removeAll();
		settle();
	}

	/** Lets the event thread run what the engine's callbacks queued. */
	private static void settle() throws Exception {
		// Each empty invokeAndWait returns only after everything queued before it has run; three
		// rounds also cover work that those runs queue in turn.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	/**
	 * Paints the map on the event thread into an ARGB image of the map's size, so pixels can be
	 * compared with Color.getRGB values, alpha included.
	 */
	private static BufferedImage drawn() throws Exception {
		BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			map.paint(g);
			g.dispose();
		});
		return image;
	}

	private static void assertNear(double expected, double actual) {
		// The tolerance is relative with a floor: an expected 2000 allows 0.002, while an expected
		// 0 still allows 1e-6.
		assertEquals(expected, actual, 1e-6 * Math.max(1, Math.abs(expected)));
	}

	@Test
	public void mapInAFrameGetsItsSpatialReferenceAndExtent() {
		assertTrue(map.isReady());
		assertEquals(102100, map.getSpatialReference().getID());
		Envelope extent = map.getExtent();
		// the window is wider than high, so the requested square fits its height
		assertNear(2000, extent.getHeight());
		// If the map were 400 by 300 pixels, the height would fit 2000 units, the width would be
		// 2000 × 400 / 300 ≈ 2667 and the resolution about 6.67 units per pixel.
		assertNear(2000.0 * map.getWidth() / map.getHeight(), extent.getWidth());
		assertNear(0, extent.getCenterX());
		assertNear(2000.0 / map.getHeight(), map.getResolution());
	}

	@Test
	public void zoomAndPanChangeTheExtentAsAsked() throws Exception {
		double width = map.getExtent().getWidth();
		int before = extentEvents.get();
		map.zoom(0.5);
		assertNear(width / 2, map.getExtent().getWidth());

		map.panTo(new Point(300, -200));
		Envelope extent = map.getExtent();
		assertNear(300, extent.getCenterX());
		assertNear(-200, extent.getCenter().getY());

		map.zoomToResolution(4);
		assertNear(4, map.getResolution());
		// Doubling the scale around a point doubles the resolution, from 4 to 8.
		map.zoomToScale(map.getScale() * 2, new Point(300, -200));
		assertNear(8, map.getResolution());
		// Extent events come through callbacks, so the queue is drained first; the check only
		// requires that at least one arrived.
		settle();
		assertTrue(extentEvents.get() > before);
	}

	@Test
	public void keyboardAndMouseNavigateTheMap() throws Exception {
		double resolution = map.getResolution();
		// Fires the zoom-in action from the action map on the event thread, as a key binding
		// would.
		SwingUtilities.invokeAndWait(() -> map.getActionMap().get(JMap.zoomInAction)
				.actionPerformed(new ActionEvent(map, ActionEvent.ACTION_PERFORMED, JMap.zoomInAction)));
		assertTrue(map.getResolution() < resolution);

		double centerX = map.getExtent().getCenterX();
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			// Press at (200, 150), then drag 50 pixels to the right. settle runs between the drag
			// and the release so the pan the drag queued takes effect first.
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, 200, 150, 1,
					false, MouseEvent.BUTTON1));
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, now, MouseEvent.BUTTON1_DOWN_MASK, 250, 150, 0,
					false, MouseEvent.BUTTON1));
		});
		settle();
		SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 250, 150, 1, false, MouseEvent.BUTTON1)));
		// dragging 50 pixels to the right moves the map's centre 50 pixels to the west
		assertNear(centerX - 50 * map.getResolution(), map.getExtent().getCenterX());
	}

	@Test
	public void screenAndMapPointsRoundTripWithRotation() {
		Point corner = map.toMapPoint(10, 20);
		map.setRotation(30);
		assertNear(30, map.getRotation());
		Point rotated = map.toMapPoint(10, 20);
		// Rotating 30 degrees about the centre moves the map point under pixel (10, 20) by more
		// than one unit. toScreenPoint must invert that within 0.01 pixel.
		assertTrue(Math.abs(rotated.getX() - corner.getX()) > 1);
		Point back = map.toScreenPoint(rotated);
		assertEquals(10, back.getX(), 0.01);
		assertEquals(20, back.getY(), 0.01);
		// the centre stays where it was
		Point center = map.toScreenPoint(new Point(0, 0));
		assertEquals(map.getWidth() / 2.0, center.getX(), 0.5);
		assertEquals(map.getHeight() / 2.0, center.getY(), 0.5);
	}

	@Test
	public void overlayIsLaidOverTheMapAndRemoved() throws Exception {
		// The anonymous subclass adds only serialVersionUID, so the overlay's own behaviour is
		// tested.
		MapOverlay overlay = new MapOverlay() {
			private static final long serialVersionUID = 1L;
		};
		SwingUtilities.invokeAndWait(() -> map.addMapOverlay(overlay));
		assertEquals(1, map.getMapOverlays().size());
		assertSame(map, overlay.getMap());
		assertSame(map, overlay.getParent());
		// Once added, the overlay is sized to the map's width.
		assertEquals(map.getWidth(), overlay.getWidth());
		SwingUtilities.invokeAndWait(() -> map.removeMapOverlay(0));
		assertTrue(map.getMapOverlays().isEmpty());
		assertFalse(overlay.getParent() == map);
	}

	@Test
	public void graphicsAreFoundAtTheirScreenPositionAndDrawnInTheirColour() throws Exception {
		int id = graphics.addGraphic(new Graphic(new Point(200, 200), new SimpleMarkerSymbol(Color.RED, 12,
				SimpleMarkerSymbol.Style.CIRCLE)));
		Point screen = map.toScreenPoint(new Point(200, 200));
		// A hit test 2 pixels off with a tolerance of 2 still finds the graphic; 40 pixels off
		// finds nothing.
		assertArrayEquals(new int[] { id }, graphics.getGraphicIDs((float) screen.getX() + 2, (float) screen.getY(), 2));
		assertEquals(0, graphics.getGraphicIDs((float) screen.getX() + 40, (float) screen.getY(), 2).length);
		// settle lets the new graphic be rendered before painting; the centre of the 12-pixel
		// circle must be exactly red.
		settle();
		assertEquals(Color.RED.getRGB(), drawn().getRGB((int) screen.getX(), (int) screen.getY()));

		// Updating the geometry keeps the same id. Hits move to the new spot and the old spot no
		// longer matches.
		graphics.updateGraphic(id, new Point(-200, 0));
		Point moved = map.toScreenPoint(new Point(-200, 0));
		assertArrayEquals(new int[] { id }, graphics.getGraphicIDs((float) moved.getX(), (float) moved.getY(), 1));
		assertEquals(0, graphics.getGraphicIDs((float) screen.getX(), (float) screen.getY(), 1).length);
	}

	@Test
	public void selectionAndRemoval() {
		int first = graphics.addGraphic(new Graphic(new Point(0, 0), new SimpleMarkerSymbol(Color.RED, 8,
				SimpleMarkerSymbol.Style.SQUARE)));
		int second = graphics.addGraphic(new Graphic(new Point(100, 0), new SimpleMarkerSymbol(Color.RED, 8,
				SimpleMarkerSymbol.Style.SQUARE)));
		graphics.select(second);
		assertTrue(graphics.isGraphicSelected(second));
		assertFalse(graphics.isGraphicSelected(first));
		graphics.unselect(second);
		assertEquals(0, graphics.getSelectionIDs().length);

		// A removed graphic is null from getGraphic and drops out of getGraphicIDs, leaving only
		// the second.
		graphics.removeGraphic(first);
		assertNull(graphics.getGraphic(first));
		assertArrayEquals(new int[] { second }, graphics.getGraphicIDs());
	}

	@Test
	public void symbolImageShowsTheSymbol() {
		Polygon square = new Polygon();
		square.startPath(0, 0);
		square.lineTo(0, 10);
		square.lineTo(10, 10);
		square.lineTo(10, 0);
		square.closeAllPaths();
		// The 10 × 10 square is drawn into a 20 × 20 image on a white background; the centre pixel
		// must be the blue fill, not the background.
		BufferedImage image = graphics.createSymbolImage(new SimpleFillSymbol(Color.BLUE), square, 20, 20, Color.WHITE);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(10, 10));
	}

	@Test
	public void groupLayerKeepsItsChildrenInOrder() throws Exception {
		GroupLayer group = new GroupLayer();
		GraphicsLayer a = new GraphicsLayer();
		GraphicsLayer b = new GraphicsLayer();
		GraphicsLayer c = new GraphicsLayer();
		a.setName("a");
		b.setName("b");
		c.setName("c");
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(group));
		// add returns the new index and addLayerAt(c, 0) inserts at the front. Adding a layer the
		// group already holds returns -1 and leaves the order as c, a, b.
		assertEquals(0, group.add(a));
		assertEquals(1, group.add(b));
		assertTrue(group.addLayerAt(c, 0));
		assertArrayEquals(new Layer[] { c, a, b }, group.getLayers());
		assertSame(a, group.getLayer("a"));
		assertEquals(-1, group.add(a));

		// Index 0 is c at this point, leaving a and b.
		group.remove(0);
		assertArrayEquals(new Layer[] { a, b }, group.getLayers());
		group.clear();
		assertTrue(group.isEmpty());
		SwingUtilities.invokeAndWait(() -> map.getLayers().remove(group));
	}

	@Test
	public void opacityOfAGroupReachesTheLayersOfAGroupInsideItOnce() throws Exception {
		GroupLayer outer = new GroupLayer();
		GroupLayer inner = new GroupLayer();
		GraphicsLayer graphics = new GraphicsLayer();
		SwingUtilities.invokeAndWait(() -> map.getLayers().add(outer));
		outer.add(inner);
		inner.add(graphics);
		outer.setOpacity(0.5f);
		// The grandchild must end at exactly 0.5; applying 0.5 a second time through the inner
		// group would give 0.25.
		assertEquals(0.5f, graphics.getOpacity(), 0);
		SwingUtilities.invokeAndWait(() -> map.getLayers().remove(outer));
	}

	@Test
	public void gridKeepsTypeVisibilityAndColours() {
		Grid grid = map.getGrid();
		grid.setType(Grid.GridType.MGRS);
		grid.setVisibility(true);
		grid.setLineColor(0, Color.MAGENTA);
		assertEquals(Grid.GridType.MGRS, grid.getType());
		assertTrue(grid.getVisibility());
		assertEquals(Color.MAGENTA, grid.getLineColor(0));
		// Settings read back unchanged, and the MGRS grid reports at least one level.
		assertTrue(grid.getLevelCount() > 0);
	}

	@Test
	public void mapPrintsOnePageItFits() throws Exception {
		PageFormat format = new PageFormat();
		map.setPageFormat(format);
		// A default PageFormat; the map fits on one page and page 0 prints.
		assertEquals(1, map.getNumberOfPages());
		BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = page.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, map.getPrintable(0).print(g, format, 0));
		g.dispose();
	}

	@Test
	public void disposeOfAShownMapLeavesNoExceptionOnTheEventThread() throws Exception {
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		JMap[] shown = new JMap[1];
		JFrame[] window = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			// The handler is set on the event thread to record any exception thrown there. It is
			// cleared at the end so later tests get the default handling.
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.set(e));
			shown[0] = new JMap(SpatialReference.create(102100), START);
			shown[0].getLayers().add(new GraphicsLayer());
			window[0] = new JFrame();
			window[0].add(shown[0]);
			window[0].setSize(200, 150);
			window[0].setVisible(true);
		});
		for (int i = 0; i < 100 && !(shown[0].isReady() && shown[0].getWidth() > 0); i++) {
			Thread.sleep(50);
		}
		settle();
		// the release removes the layers, which asks for a render; the repaint it queues follows
		SwingUtilities.invokeAndWait(() -> shown[0].dispose());
		// Drains the repaint queued by the disposal, which is where an exception would occur.
		settle();
		SwingUtilities.invokeAndWait(() -> {
			window[0].dispose();
			Thread.currentThread().setUncaughtExceptionHandler(null);
		});
		// A null means nothing was thrown on the event thread during or after disposal.
		assertNull(thrown.get());
	}
}
