package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.map.TimeExtent;

/**
 * The image service layer in a map window, fed by the stand-in server's Town/ImageServer (the
 * raster of stubs/data/imagery.json).
 */
public class ArcGISImageServiceLayerTest extends ServiceLayerTestBase {

	@Test
	public void exportedImagesShowTheRasterInTheChosenBands() throws Exception {
		ArcGISImageServiceLayer layer = new ArcGISImageServiceLayer(server.getRestUrl() + "/services/Town/ImageServer");
		add(layer);
		assertTrue(layer.isReady());
		assertEquals(3, layer.getBandCount());
		assertEquals(0.5, layer.getPixelSizeX(), 0);
		assertEquals(ImageServiceParameters.PIXEL_TYPE.U8, layer.getPixelType());
		assertArrayEquals(new double[] { 255, 255, 230 }, layer.getMaxValues(), 0);
		assertEquals("Town", layer.getName());

		// the top-left and bottom-right cells, bands 0,1,2 as red, green, blue
		Color topLeft = new Color(200, 0, 0), bottomRight = new Color(250, 240, 230);
		assertEquals(topLeft, colorAt(map, 10.25, 50.75, topLeft));
		assertEquals(bottomRight, colorAt(map, 11.75, 50.25, bottomRight));

		// bands in another order
		layer.setBandIds(new int[] { 2, 1, 0 });
		layer.refresh();
		assertEquals(new Color(0, 0, 200), colorAt(map, 10.25, 50.75, new Color(0, 0, 200)));
		assertEquals(new Color(230, 240, 250), colorAt(map, 11.75, 50.25, new Color(230, 240, 250)));

		// a rendering rule: the second band alone, as grey
		RasterFunction rule = new RasterFunction();
		rule.setFunctionName("ExtractBand");
		rule.setArguments(java.util.Map.of("BandIDs", new int[] { 1 }));
		layer.setRenderingRule(rule);
		layer.refresh();
		assertEquals(new Color(240, 240, 240), colorAt(map, 11.75, 50.25, new Color(240, 240, 240)));

		// a time interval goes with the export
		Calendar start = new GregorianCalendar(2021, Calendar.JANUARY, 1), end = new GregorianCalendar(2021, Calendar.JULY, 1);
		layer.setTimeInterval(new TimeExtent(start, end));
		assertEquals(start.getTimeInMillis() + ", " + end.getTimeInMillis(), layer.createImageRequest(400, 300, new Envelope(10, 50, 12, 51),
				SpatialReference.create(4326)).getActionInput().generateRequestParams().get("time"));
	}

	@Test
	public void aMosaicRuleChoosesTheRasterDrawn() throws Exception {
		ArcGISImageServiceLayer layer = new ArcGISImageServiceLayer(server.getRestUrl() + "/services/Town/ImageServer");
		add(layer);
		Color topLeft = new Color(200, 0, 0), yellow = new Color(255, 255, 0);
		assertEquals(topLeft, colorAt(map, 10.25, 50.75, topLeft));

		// the second raster of the mosaic locked: its left cell, yellow, over the top-left one
		MosaicRule rule = new MosaicRule();
		rule.setMethod(MosaicRule.METHOD_LOCKRASTER);
		rule.setLockRasterIds(new int[] { 2 });
		layer.setMosaicRule(rule);
		layer.refresh();
		assertEquals(yellow, colorAt(map, 10.25, 50.75, yellow));
	}
}
