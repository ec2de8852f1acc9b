/*
 * Reads web maps with the internal parsers, first whole from a local REST server by item URL and
 * then piece by piece from JSON strings. The string tests check that ItemInfo.parse and
 * BaseMapInfo.parse pass over nested objects or values they do not read and still pick up the
 * fields that follow them.
 */
package com.esri.core.internal.webmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.core.internal.util.JsonUtils;

import stubserver.RestServer;

public class WebMapTest {

	static RestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new RestServer(0, new File("stubs/data"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void readsTheItemTheBaseMapAndTheOperationalLayers() throws Exception {
		String url = server.getBaseUrl() + "/sharing/content/items/wm1";
		WebMap map = new WebMap(new URL(url));
		assertEquals("Parcels and Hydrants", map.getItemInfo().title);
		assertEquals("Streets", map.getBaseMap().getTitle());
		assertEquals(server.getBaseUrl() + "/arcgis/rest/services/Streets/MapServer",
				map.getBaseMap().getBaseMapLayers().get(0).getUrl());
		assertEquals(2, map.getOperationalLayers().size());
		assertArrayEquals(new int[] { 0, 1 }, map.getOperationalLayers().get(0).getVisibleLayers());
		assertEquals("fs1", map.getOperationalLayers().get(1).getItemId());

		// main is given the same URL; the test only requires it to finish without throwing.
		WebMap.main(new String[] { url });
	}

	@Test
	public void fieldsAfterAnUnreadObjectAreStillRead() throws Exception {
		JsonParser item = JsonUtils.createParser("{\"properties\":{\"title\":\"none\"},\"title\":\"Parcels\"}");
		// The parser is moved onto the opening brace before ItemInfo.parse is called.
		item.nextToken();
		assertEquals("Parcels", ItemInfo.parse(item).title);

		// a spatial reference given by name
		item = JsonUtils.createParser("{\"spatialReference\":\"WGS_1984_Web_Mercator_Auxiliary_Sphere\",\"title\":\"Parcels\"}");
		item.nextToken();
		assertEquals("Parcels", ItemInfo.parse(item).title);

		JsonParser data = JsonUtils.createParser("{\"baseMap\":{\"elevation\":{\"title\":\"none\"},\"title\":\"Streets\"}}");
		data.nextToken();
		// The first call reaches the outer brace and the second the baseMap field name, so
		// BaseMapInfo.parse starts at that field.
		data.nextToken();
		assertEquals("Streets", BaseMapInfo.parse(data).getTitle());
	}
}
