/*
 * Marker symbol that displays a raster image, taken from base64 "imageData" in JSON, from a URL,
 * from a BufferedImage, or by copying another instance. Width, height, offsets and angle live in
 * MarkerSymbol. setSize redraws the image at those dimensions from the first image it saw, so
 * repeated resizes do not stack scaling loss. toJson re-encodes the current image as PNG and
 * reports "image/png" whatever the source type was. Load failures are printed and leave the
 * picture null instead of propagating.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a symbol that displays an image.
 * 
 */
public final class PictureMarkerSymbol extends MarkerSymbol {

	private static final String URL_KEY = "url";

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriPMS";

	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String IMAGE_DATA_KEY = "imageData";

	private BufferedImage picture = null;
	/**
	 * Unscaled source for resize. It is set by the first setSize call and then kept.
	 */
	private BufferedImage originalPicture = null;
	private String contentType;
	private String url;

	public PictureMarkerSymbol(PictureMarkerSymbol pms) {
		// Copies the pixel data so the two symbols do not share a raster. originalPicture and url
		// are not copied, so a later setSize on the copy scales from the copy's current picture.
		BufferedImage pic = (BufferedImage) pms.getPicture();
		if (pic != null) {
			picture = new BufferedImage(pic.getColorModel(), pic.copyData(null), pic.isAlphaPremultiplied(), null);
		}
		contentType = pms.getContentType();
		setWidth(pms.getWidth());
		setHeight(pms.getHeight());
		setOffsetX(pms.getOffsetX());
		setOffsetY(pms.getOffsetY());
		setAngle(pms.getAngle());
	}

	/**
	 * Creates a marker symbol from a BufferedImage.
	 * 
	 * @param picture
	 *            The picture for the marker symbol.
	 */
	public PictureMarkerSymbol(BufferedImage picture) {
		init(picture);
	}

	/**
	 * Sizes and offsets come from super(node) in pixels; the loaded image is not redrawn to match
	 * them here.
	 */
	public PictureMarkerSymbol(JsonNode node) {
		super(node);
		BufferedImage pic = null;
		try {
			byte[] bytes = JsonUtils.getBytes(node, IMAGE_DATA_KEY);
			// Embedded image data takes precedence; the "url" field is read only when no image
			// data is present.
			if (bytes != null) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				pic = ImageIO.read(new Base64InputStream(bis));
			} else {
				url = JsonUtils.getString(node, URL_KEY);
				pic = loadImage( url);			
			}
			if (pic != null) {
				this.picture = pic;
			}
			this.contentType = JsonUtils.getString(node, CONTENT_TYPE_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates a marker symbol from a URL.
	 * 
	 * @param url
	 *            The URL for the marker symbol.
	 */
	public PictureMarkerSymbol(String url) {
		BufferedImage pic = loadImage( url);
		if (pic != null) {
			picture = pic;
			// Adopts the image's own pixel size. Because originalPicture is still null, this also
			// records the image as the unscaled source and redraws it at the same size.
			setSize(picture.getWidth(), picture.getHeight());
		}

	}

	private BufferedImage resize(BufferedImage pic) {
		int width = (int) this.getWidth();
		int height = (int) this.getHeight();
		BufferedImage newPicture;

		// A new BufferedImage cannot be built with TYPE_CUSTOM, and an indexed type would get a
		// default palette, so both fall back to ARGB.
		int type = pic.getType() == BufferedImage.TYPE_CUSTOM || pic.getColorModel() instanceof IndexColorModel
				? BufferedImage.TYPE_INT_ARGB : pic.getType();
		// The float sizes are truncated, so the size must be at least 1x1; BufferedImage rejects a
		// zero width or height.
		newPicture = new BufferedImage(width, height, type);

		Graphics2D g = newPicture.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(pic, 0, 0, width, height, null);
		g.dispose();

		return newPicture;
	}

	/**
	 * @return the picture displayed by the marker.
	 */
	public Image getPicture() {
		return picture;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the size of the image in pixels.
	 * 
	 * @param width
	 *            The width of the image in pixels.
	 * @param height
	 *            The height of the image in pixels.
	 */
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
		// The image present at the first call becomes the source for all later resizes; for
		// example, a 64x64 image set to 16 and then to 48 is redrawn from the 64x64 source both
		// times.
		if (originalPicture == null) {
			originalPicture = picture;
		}
		if (originalPicture != null) {
			picture = resize(originalPicture);
		}
	}

	/**
	 * Stores the image as is and sizes the symbol from it; the image must not be null.
	 */
	protected void init(BufferedImage picture) {
		this.picture = picture;
		setWidth(picture.getWidth());
		setHeight(picture.getHeight());
	}

	@Override
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);
		gen.writeStartObject();
		gen.writeStringField("type", TYPE);
		if (picture != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
			// Uses the first registered PNG writer. The finally block releases the writer and
			// closes the stream even if writing fails.
			ImageWriter pngwriter = ImageIO.getImageWritersByFormatName("png").next();
			try {
				pngwriter.setOutput(ios);
				pngwriter.write(picture);
			} finally {
				pngwriter.dispose();
				ios.close();
			}
			bos.flush();
			JsonUtils.writeOptionalBinary(gen, IMAGE_DATA_KEY, bos.toByteArray());
			bos.close();
			gen.writeStringField(CONTENT_TYPE_KEY, "image/png");
		}

		// Marker fields come after the image; writeFields converts offsets and sizes back to
		// points.
		super.writeFields(gen);
		gen.writeEndObject();
		gen.close();
		return sw.toString();
	}

	@Override
	public Symbol copy() throws Exception {
		return new PictureMarkerSymbol(this);
	}

	private BufferedImage loadImage( String location) {
		BufferedImage img = null;
		try 
		{
			// A null or empty location returns null without building a URL. Malformed URLs and
			// read failures are printed and also give null.
			if (location != null && location.length() > 0)
		 	{		
				URL url = new URL(location);
				img = ImageIO.read(url);  
		  	}
		}catch (Exception e) {			
			e.printStackTrace();
		}
	    return img;

	}

}
