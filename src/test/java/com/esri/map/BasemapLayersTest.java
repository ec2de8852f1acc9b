package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTextPane;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * The imagery layer (quadkey tiles) and the OpenStreetMap layer in a web mercator map over the
 * town, fed by the stand-in server's basemap tiles (BasemapTiles, stubs/data/basemaps.json).
 */
public class BasemapLayersTest extends ServiceLayerTestBase {

	private static final SpatialReference WGS84 = SpatialReference.create(4326), MERCATOR = SpatialReference.create(102100);

	@Override
	JMap createMap() {
		return new JMap(MERCATOR, (Envelope) GeometryEngine.project(new Envelope(9.5, 49.75, 12.5, 51.25), WGS84, MERCATOR));
	}

	/** The colour drawn at a point of the town (WGS 84), once it is the expected one or the time is up. */
	private Color colorAtTown(double lon, double lat, Color expected) throws Exception {
		Point p = (Point) GeometryEngine.project(new Point(lon, lat), WGS84, MERCATOR);
		return colorAt(map, p.getX(), p.getY(), expected);
	}

	/** The text of the map's copyright pane, empty if it has none. */
	private String copyright() {
		for (Component c : map.getComponents()) {
			if (c instanceof JTextPane) {
				return ((JTextPane) c).getText();
			}
		}
		return "";
	}

	@Test
	public void imageryTilesByQuadkeyAreDrawnWithTheLogoAndCopyright() throws Exception {
		fixedHosts();
		BingMapsLayer layer = new BingMapsLayer("stand-in-imagery-key", BingMapsLayer.MapStyle.ROAD);
		layer.setShowingCopyright(true);
		add(layer);
		assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());
		assertTrue(layer.getUrl(), layer.getUrl().endsWith("/tiles/{subdomain}/Road/{quadkey}.png?mkt={culture}"));

		// the road style's background and the town's districts and a school on it
		assertEquals(new Color(242, 239, 233), colorAtTown(9.7, 50.5, new Color(242, 239, 233)));
		assertEquals(NORTH, colorAtTown(10.5, 50.75, NORTH));
		assertEquals(EAST, colorAtTown(11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAtTown(10.4, 50.2, SCHOOL));

		// the logo of the metadata at the bottom left, and the copyright
		BufferedImage drawn = drawn(map);
		assertEquals(new Color(128, 0, 128), new Color(drawn.getRGB(2, map.getHeight() - 2)));
		assertEquals("Imagery (c) stand-in imagery service, town of town.json", layer.getCopyrightText());
		assertTrue(copyright(), copyright().contains("stand-in imagery service"));
	}

	@Test
	public void aKeyTheImageryServiceRefusesFailsTheLayer() throws Exception {
		fixedHosts();
		BingMapsLayer layer = new BingMapsLayer("no-such-key", BingMapsLayer.MapStyle.AERIAL);
		add(layer);
		assertEquals(Layer.LayerStatus.ERRORED, layer.getStatus());
		assertEquals("Invalid or missing user credentials", layer.getInitializationError());
	}

	@Test
	public void openStreetMapTilesAreDrawnWithTheAttribution() throws Exception {
		String tiles = server.getBaseUrl() + "/osm/";
		OpenStreetMapLayer layer = new OpenStreetMapLayer(new ArrayList<String>(Arrays.asList(tiles + "a", tiles + "b")), 0, 18, "Tiles of the stand-in server");
		add(layer);
		assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());

		assertEquals(new Color(240, 240, 216), colorAtTown(9.7, 50.5, new Color(240, 240, 216)));
		assertEquals(SOUTH, colorAtTown(10.6, 50.1, SOUTH));
		assertEquals(SCHOOL, colorAtTown(10.4, 50.2, SCHOOL));
		assertTrue(copyright(), copyright().contains("Tiles of the stand-in server"));

		// zoomed in: the tiles of another level
		map.zoomToResolution(map.getResolution() / 4);
		Point school = (Point) GeometryEngine.project(new Point(10.4, 50.2), WGS84, MERCATOR);
		map.panTo(school);
		assertEquals(SCHOOL, colorAtTown(10.4, 50.2, SCHOOL));
	}

	@Test
	public void openStreetMapTilesOfTheTopZoomLevelAreAskedFor() throws Exception {
		String tiles = server.getBaseUrl() + "/osm/";
		Set<Integer> levels = ConcurrentHashMap.newKeySet();
		OpenStreetMapLayer layer = new OpenStreetMapLayer(new ArrayList<String>(Arrays.asList(tiles + "a")), 0, 18, "Tiles of the stand-in server") {
			@Override
			protected void getTileAsynch(int level, int col, int row, TiledMapServiceLayer.TileCallback callback) {
				levels.add(level);
				super.getTileAsynch(level, col, row, callback);
			}
		};
		add(layer);
		// level 18 of the range 0 to 18: about 0.6 m a pixel
		map.zoomToResolution(0.6);
		map.panTo((Point) GeometryEngine.project(new Point(10.4, 50.2), WGS84, MERCATOR));
		assertEquals(SCHOOL, colorAtTown(10.4, 50.2, SCHOOL));
		assertTrue(levels.toString(), levels.contains(18));
	}
}
