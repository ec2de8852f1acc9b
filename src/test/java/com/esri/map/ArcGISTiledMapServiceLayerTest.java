package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.esri.core.geometry.Point;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.internal.value.TileInfo;

/**
 * The tiled map service layer in a map window, fed by the stand-in server's Town/MapServer (tiles
 * drawn from stubs/data/town.json).
 */
public class ArcGISTiledMapServiceLayerTest extends ServiceLayerTestBase {

	@Test
	public void tilesFromTheServiceAreDrawnAtTheirPlaces() throws Exception {
		ArcGISTiledMapServiceLayer layer = new ArcGISTiledMapServiceLayer(townUrl());
		add(layer);
		assertTrue(layer.isReady());
		TileInfo tileInfo = layer.getMapServer().getTileInfo();
		assertNotNull(tileInfo);
		assertEquals(256, tileInfo.tileCols);
		assertEquals(6, tileInfo.lods.size());
		assertEquals(-180, tileInfo.tileOrigin.getX(), 0);
		assertEquals("Town", layer.getName());

		// the legend: a swatch per class of each layer's renderer
		LayerLegendInfoCollection legend = layer.getLegend();
		assertEquals(2, legend.getLayerLegendInfos().size());
		assertEquals("Districts", legend.getLayerLegendInfo(1).getLayerName());
		assertEquals(3, legend.getLayerLegendInfo(1).getLegendItemInfos().size());

		// the districts North (green), South (blue) and East (orange) of town.json, and a school (red)
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(SOUTH, colorAt(map, 10.6, 50.1, SOUTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAt(map, 10.4, 50.2, SCHOOL));

		// zoomed in and panned: the tiles of another level and place
		map.zoomToResolution(0.00125);
		map.panTo(new Point(11.5, 50.5));
		assertEquals(SCHOOL, colorAt(map, 11.5, 50.5, SCHOOL));
		assertEquals(EAST, colorAt(map, 11.45, 50.45, EAST));
	}
}
