package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Map;

import org.junit.Test;

import com.esri.core.internal.value.DrawingInfo;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.internal.value.DynamicLayerInfoCollection;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * The dynamic map service layer in a map window, fed by the stand-in server's Town/MapServer
 * (export images drawn from stubs/data/town.json).
 */
public class ArcGISDynamicMapServiceLayerTest extends ServiceLayerTestBase {

	@Test
	public void exportImagesAreDrawnAtTheirExtentAndFollowSubLayerVisibility() throws Exception {
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(townUrl());
		add(layer);
		assertTrue(layer.isReady());
		assertEquals(2, layer.getLayers().size());
		assertEquals("Districts", layer.getSubLayer(1).getName());
		assertTrue(layer.getSubLayer(1).isVisible());
		assertEquals(1, layer.getLegend().getLayerLegendInfo(0).getLegendItemInfos().size());

		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
		assertEquals(EAST, colorAt(map, 11.7, 50.2, EAST));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		// a view change asks for a new image
		map.panTo(new com.esri.core.geometry.Point(10.5, 50.2));
		assertEquals(SOUTH, colorAt(map, 10.6, 50.1, SOUTH));
		map.setExtent(new Envelope(10, 50, 12, 51));

		// hiding a sub-layer leaves it out of the export request, and the map redraws without it
		layer.getSubLayer(1).setVisible(false);
		Map<String, String> params = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams();
		assertEquals("hide:1", params.get("layers"));
		Color background = colorAt(map, 10.5, 50.75, c -> !c.equals(NORTH));
		assertNotEquals(NORTH, background);
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));

		layer.getSubLayer(1).setVisible(true);
		// nothing hidden: the request says so with the id -1
		assertEquals("hide:-1", layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326))
				.getActionInput().generateRequestParams().get("layers"));
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));
	}

	@Test
	public void dynamicLayerInfosChangeTheDrawingOfTheExport() throws Exception {
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(townUrl());
		add(layer);
		assertTrue(layer.isDynamicLayersSupported());
		assertEquals(NORTH, colorAt(map, 10.5, 50.75, NORTH));

		// the districts drawn in purple by a renderer of the client's
		Color purple = new Color(128, 0, 128);
		DynamicLayerInfoCollection infos = layer.getDynamicLayerInfos();
		assertEquals(2, infos.size());
		for (DynamicLayerInfo info : infos) {
			if (info.getId() == 1) {
				info.setDrawingInfo(new DrawingInfo(new SimpleRenderer(new SimpleFillSymbol(purple))));
			}
		}
		layer.setDynamicLayerInfos(infos);
		String sent = layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51), SpatialReference.create(4326)).getActionInput()
				.generateRequestParams().get("dynamicLayers");
		assertTrue(sent, sent.contains("\"mapLayerId\":1"));
		assertEquals(purple, colorAt(map, 10.5, 50.75, purple));
		assertEquals(purple, colorAt(map, 11.7, 50.2, purple));
		assertEquals(SCHOOL, colorAt(map, 10.2, 50.8, SCHOOL));
	}
}
