package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.FolderInfo;
import com.esri.core.internal.value.KMLFeatureInfo;

/**
 * The KML layer in a map over the town: stubs/data/kml/town.kml read by the stand-in server's KML
 * converter (KmlConverter) into feature layers, a folder and a network link.
 */
public class KMLLayerTest extends ServiceLayerTestBase {

	private static final Color PARK = new Color(0, 128, 128), ROAD = new Color(192, 0, 0), SCHOOL_ICON = new Color(255, 208, 0), BUS = new Color(255, 0, 255);

	@Test
	public void placemarksFoldersAndANetworkLinkAreShown() throws Exception {
		KMLLayer layer = new KMLLayer(fixedHosts().getBaseUrl() + "/kml/town.kml");
		add(layer);
		assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());

		// a feature layer for each geometry type, drawn with the styles of the placemarks
		assertEquals(Geometry.Type.POINT, layer.pointLayer.getGeometryType());
		assertEquals(2, layer.pointLayer.getGraphicIDs().length);
		assertEquals(1, layer.lineLayer.getGraphicIDs().length);
		assertEquals(1, layer.polygonLayer.getGraphicIDs().length);
		assertEquals(PARK, colorAt(map, 10.5, 50.5, PARK));
		assertEquals(ROAD, colorAt(map, 11, 50.1, ROAD));
		assertEquals(SCHOOL_ICON, colorAt(map, 11.5, 50.5, SCHOOL_ICON));

		// the document and its folder of schools
		assertEquals(2, layer.layerInfo.getFolders().size());
		FolderInfo schools = layer.layerInfo.getFolders().get(1);
		assertEquals(2, schools.getFeatureInfos().size());
		assertEquals(KMLFeatureInfo.FEATURETYPE.POINT, schools.getFeatureInfos().get(0).getType());

		// the network link: a child KML layer of the linked document, reloaded every second
		KMLLayer buses = null;
		for (int i = 0; i < 100 && (buses == null || buses.pointLayer == null); i++) {
			buses = layer.childLayers.isEmpty() ? null : layer.childLayers.get(0);
			Thread.sleep(50);
		}
		assertNotNull(buses);
		assertEquals("Buses", buses.getName());
		assertTrue(buses.getUrl().endsWith("/kml/buses.kml"));
		assertEquals(BUS, colorAt(map, 11.2, 50.8, BUS));
		ArcGISFeatureLayer first = buses.pointLayer;
		for (int i = 0; i < 60 && (buses.pointLayer == first || buses.pointLayer == null); i++) {
			Thread.sleep(50);
		}
		assertNotSame(first, buses.pointLayer);
		assertEquals(BUS, colorAt(map, 11.2, 50.8, BUS));
	}

	@Test
	public void aNetworkLinkWithAViewFormatIsAddedOnce() throws Exception {
		File kml = File.createTempFile("link", ".kml");
		kml.deleteOnExit();
		Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><NetworkLink><name>Buses</name><Link><href>" + fixedHosts().getBaseUrl()
				+ "/kml/buses.kml</href><viewFormat>BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]</viewFormat></Link></NetworkLink></Document></kml>").getBytes("UTF-8"));
		KMLLayer layer = new KMLLayer(kml.toURI().toString());
		add(layer);
		// the link's layer, shown with the buses of its view
		assertEquals(BUS, colorAt(map, 11.2, 50.8, BUS));
		int links = 0;
		for (Layer child : layer.getLayers()) {
			links += child instanceof KMLLayer ? 1 : 0;
		}
		assertEquals(1, links);
		assertEquals(1, layer.childLayers.size());
	}
}
