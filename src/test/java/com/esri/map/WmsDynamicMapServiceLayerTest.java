/*
 * Checks the WMS layer against the town's WMS on the RestServer that the base class starts for
 * each test. Each test builds a layer on the service's WMSServer URL and adds it with add(), which
 * waits for initialization. It then reads the layer's capabilities, its GetMap parameters, its
 * legend, or the colours the map paints at map points. Colours are read through colorAt, which
 * repaints until they match or its polling ends, because images reach the map asynchronously.
 */
package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.b.CapabilitiesRequest;
import com.esri.core.internal.tasks.b.CapabilitiesTask;
import com.esri.core.internal.tasks.b.WmsService;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.internal.value.LegendItemInfo;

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
		// The default spatial reference comes from the capabilities. The GetMap check below
		// therefore asks for 4326 as well.
		assertEquals(4326, layer.getDefaultSpatialReference().getID());
		// EPSG:4326 in WMS 1.3.0 has the latitude first: the service's box is read, and GetMap's BBOX sent, in that order
		Envelope full = layer.getFullExtent();
		assertEquals(10, full.getXMin(), 1e-9);
		assertEquals(51, full.getYMax(), 1e-9);
		Map<String, String> getMap = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams();
		assertEquals("EPSG:4326", getMap.get("CRS"));
		// Each corner pair is swapped, so the envelope's corners (10,50) and (12,51) come out as
		// minY,minX,maxY,maxX, that is 50.0,10.0,51.0,12.0.
		assertEquals("50.0,10.0,51.0,12.0", getMap.get("BBOX"));

		// The map's extent spans longitudes 10 to 12 and latitudes 50 to 51, so each point falls
		// inside it. colorAt repaints until the expected colour appears, so a slow image only
		// costs time, and a wrong one fails once the polling ends.
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		// only the schools
		layer.setVisibleLayers(new String[] { "Schools" });
		layer.refresh();
		// The predicate waits for any colour but NORTH, because the test does not fix what shows
		// once the district is gone.
		assertNotEquals(NORTH, colorAt(map, 10.5, 50.75, c -> !c.equals(NORTH)));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));
	}

	@Test
	public void capabilitiesGiveTheServicesNameTitleAndAbstract() throws Exception {
		// Runs on the test thread without a layer or map, and execute returns the parsed service.
		WmsService service = new CapabilitiesTask(new CapabilitiesRequest(), server.getBaseUrl() + "/arcgis/services/Town/MapServer/WMSServer", null)
				.execute();
		assertEquals("WMS", service.getName());
		assertEquals("Town", service.getTitle());
		assertEquals("Stand-in WMS of Town", service.getDescription());
	}

	@Test
	public void urlWithAQueryParameterWithoutValueIsLoadedAndDrawn() throws Exception {
		// The URL already carries a query string whose parameter has no value. The layer still has
		// to build its capabilities and GetMap requests on top of it for the map to be drawn.
		WmsDynamicMapServiceLayer layer = new WmsDynamicMapServiceLayer(server.getBaseUrl() + "/arcgis/services/Town/MapServer/WMSServer?map=");
		add(layer);
		assertTrue(layer.isReady());
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
	}

	@Test
	public void legendItemsShowTheImageOfEachLayersLegendUrl() throws Exception {
		WmsDynamicMapServiceLayer layer = new WmsDynamicMapServiceLayer(server.getBaseUrl() + "/arcgis/services/Town/MapServer/WMSServer");
		add(layer);
		// Index 0 is the root group and index 1 the Districts layer, in the order the capabilities
		// list them.
		LayerLegendInfoCollection legend = layer.getLegend();
		// the root layer, a group without a name, names no legend
		assertNull(legend.getLayerLegendInfo(0).getLegendItemInfos().get(0).getImageUrl());
		assertEquals("Districts", legend.getLayerLegendInfo(1).getLayerName());
		LegendItemInfo item = legend.getLayerLegendInfo(1).getLegendItemInfos().get(0);
		assertTrue(item.getImageUrl().startsWith(server.getBaseUrl() + "/arcgis/services/Town/MapServer/WMSServer?"));
		// the swatches of North, South and East, one below the other
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(item.getImageBytes())));
		assertEquals(60, image.getHeight());
		assertEquals(NORTH, new Color(image.getRGB(10, 10)));
		assertEquals(SOUTH, new Color(image.getRGB(10, 30)));
		assertEquals(EAST, new Color(image.getRGB(10, 50)));
	}
}
