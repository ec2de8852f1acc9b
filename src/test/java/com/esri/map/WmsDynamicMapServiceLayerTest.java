package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Map;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * The WMS layer in a map window, fed by the stand-in server's WMS of the town
 * (stubs/data/town.json).
 */
public class WmsDynamicMapServiceLayerTest extends ServiceLayerTestBase {

	@Test
	public void capabilitiesAreReadAndGetMapImagesDrawnForTheChosenLayers() throws Exception {
		WmsDynamicMapServiceLayer layer = new WmsDynamicMapServiceLayer(server.getBaseUrl() + "/arcgis/services/Town/MapServer/WMSServer");
		add(layer);
		assertTrue(layer.isReady());
		assertEquals("1.3.0", layer.getVersion());
		assertArrayEquals(new String[] { "Districts", "Schools" }, layer.getVisibleLayers());
		assertEquals(4326, layer.getDefaultSpatialReference().getID());
		// EPSG:4326 in WMS 1.3.0 has the latitude first: the service's box is read, and GetMap's BBOX sent, in that order
		Envelope full = layer.getFullExtent();
		assertEquals(10, full.getXMin(), 1e-9);
		assertEquals(51, full.getYMax(), 1e-9);
		Map<String, String> getMap = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams();
		assertEquals("EPSG:4326", getMap.get("CRS"));
		assertEquals("50.0,10.0,51.0,12.0", getMap.get("BBOX"));

		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		// only the schools
		layer.setVisibleLayers(new String[] { "Schools" });
		layer.refresh();
		assertNotEquals(NORTH, colorAt(map, 10.5, 50.75, c -> !c.equals(NORTH)));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));
	}
}
