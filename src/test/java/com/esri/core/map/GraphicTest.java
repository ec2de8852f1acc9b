/*
 * Parses graphics with Graphic.fromJson and checks how fill symbols come through a read followed
 * by toJson. The picture fill test builds a real PNG in memory so its Base64 data can be decoded,
 * then swaps in bytes that are no image; the simple fill test checks that a null style is written
 * back unchanged.
 */
package com.esri.core.map;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.Symbol;

public class GraphicTest {
	@Test
	public void readsPictureFillSymbolFromJson() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 5 by 3 ARGB image written as PNG to memory; its size matches the width and height
		// given in the JSON.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
		String json = "{\"geometry\":{\"rings\":[[[0,0],[0,1],[1,1],[0,0]]]},\"symbol\":{\"type\":\"esriPFS\",\"imageData\":\""
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"contentType\":\"image/png\",\"width\":5,\"height\":3}}";
		JsonParser parser = JsonUtils.createParser(json);
		// The parser is placed on the graphic's opening brace before fromJson reads it.
		parser.nextToken();
		Symbol symbol = Graphic.fromJson(parser).getSymbol();
		assertTrue(symbol instanceof FillSymbol);
		String written = symbol.toJson();
		// width and height are written from the decoded image's pixels
		assertTrue(written, written.contains("\"type\":\"esriPFS\"") && written.contains("\"width\":5,\"height\":3"));

		// image data that no reader decodes gives no symbol, not one without its image
		parser = JsonUtils.createParser(json.replace(Base64.getEncoder().encodeToString(png.toByteArray()),
				Base64.getEncoder().encodeToString("no picture".getBytes())));
		parser.nextToken();
		assertNull(Graphic.fromJson(parser).getSymbol());
	}

	@Test
	public void readsTheStyleOfASimpleFillSymbol() throws Exception {
		JsonParser parser = JsonUtils.createParser("{\"geometry\":{\"rings\":[[[0,0],[0,1],[1,1],[0,0]]]},"
				+ "\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSNull\",\"color\":[0,0,0,255]}}");
		parser.nextToken();
		String written = Graphic.fromJson(parser).getSymbol().toJson();
		// The null style has to be written back as such rather than replaced by another style.
		assertTrue(written, written.contains("\"style\":\"esriSFSNull\""));
	}
}
