/*
 * Holds a picture fill: a raster image, a target width and height, and an optional outline, built
 * from an image, from another symbol or from JSON. The JSON constructor loads pixels from base64
 * image data or else from a URL. toJson writes the URL when one is set and otherwise encodes the
 * current image as PNG. On its first call, resize keeps the unscaled image in originalImage, and
 * every resize rescales from it through scaleImage.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

final class PictureFillSymbol extends FillSymbol {

  private static final long serialVersionUID = 1L;

  /**
   * Written as the "type" field by toJson.
   */
  public final static String PICTURE_FILL_TYPE = "esriPFS";

  private final static String URL_KEY = "url";
  private final static String HEIGHT_KEY = "height";
  private final static String WIDTH_KEY = "width";
  private final static String CONTENT_TYPE_KEY = "contentType";
  private final static String IMAGE_DATA_KEY = "imageData";

  /**
   * Set only by the JSON and copy constructors; a non-empty url makes toJson write url and
   * contentType instead of embedded pixels.
   */
  private String contentType;
  private String url;
  private BufferedImage image;
  /**
   * Stays null until the first resize; after that, each resize scales from it rather than from the
   * previous result.
   */
  private BufferedImage originalImage = null;
  /**
   * Target size in pixels; toJson writes the image's real dimensions, not these fields.
   */
  private int width;
  private int height;

  public PictureFillSymbol(PictureFillSymbol pictureFillSymbol)
      throws Exception {
    // The new BufferedImage wraps the source's raster and color model, so both symbols share pixel
    // data, while the outline is deep-copied.
    BufferedImage img = (BufferedImage) pictureFillSymbol.getImage();
    BufferedImage bufImg = null;
    if (img != null) {
      WritableRaster raster = img.getRaster();
      ColorModel cmodel = img.getColorModel();
      bufImg = new BufferedImage(cmodel, raster,
          img.isAlphaPremultiplied(), null);
    }
    init(bufImg, pictureFillSymbol.getWidth(), pictureFillSymbol.getHeight(),
        pictureFillSymbol.getOutline() == null ? null
            : (SimpleLineSymbol) pictureFillSymbol.getOutline().copy());
    this.url = pictureFillSymbol.url;
    this.contentType = pictureFillSymbol.contentType;
  }

  public PictureFillSymbol(BufferedImage image) {
    init(image, image.getWidth(), image.getHeight(), null);
  }

  public PictureFillSymbol(BufferedImage image, int width, int height) {
    init(image, width, height, null);
  }

  public PictureFillSymbol(BufferedImage image, int width, int height,
      SimpleLineSymbol outline) {
    init(image, width, height, outline);
  }

  public PictureFillSymbol(BufferedImage image, SimpleLineSymbol outline) {
    init(image, image.getWidth(), image.getHeight(), outline);
  }

  public PictureFillSymbol(JsonNode jsonNode) throws Exception  {
    if(jsonNode == null) {
      return;
    }
    
    // Values are read as floats and truncated toward zero, so 12.7 becomes 12; a missing key gives
    // 0.
    this.setWidth((int)JsonUtils.getFloat(jsonNode, WIDTH_KEY, 0));
    this.setHeight((int)JsonUtils.getFloat(jsonNode, HEIGHT_KEY, 0));
    this.image = null;
    byte [] imageData = null;
    
    // Embedded image data wins over a URL. An image that cannot be read fails the symbol, and the
    // exception goes to the caller.
    try {
      imageData = JsonUtils.getBytes(jsonNode, IMAGE_DATA_KEY);
      if(imageData != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        // The imageData bytes are decoded as base64 text while ImageIO reads them.
        Base64InputStream base64InputStream = new Base64InputStream(bais);
        this.image = ImageIO.read(base64InputStream);
      }
      else {
        // url
        this.url = JsonUtils.getString(jsonNode, URL_KEY);
        this.image = ImageIO.read(new URL(this.url));
      }
      // ImageIO.read returns null when no registered reader recognises the format, and this turns
      // that into an IOException.
      if (this.image == null) {
        throw new IOException("The image of the picture fill symbol cannot be read.");
      }
      
      this.contentType = JsonUtils.getString(jsonNode, CONTENT_TYPE_KEY);
      
    } catch (Exception e) {
      throw e;
    }
    
    // The outline is parsed once the image is loaded.
    JsonNode json = jsonNode.get("outline");
    if(json != null)
      this.outline = new SimpleLineSymbol(json);
  }

  public int getWidth() {
    return width;
  }

  void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  void setHeight(int height) {
    this.height = height;
  }

  /**
   * Example: a 64x64 image resized to 32x32 and then to 128x128 is scaled both times from the
   * 64x64 original. With no image, only the size fields change.
   */
  public void resize(int width, int height) {
    setWidth(width);
    setHeight(height);
    if (this.originalImage == null)
      this.originalImage = this.image;
    if (this.originalImage != null)
      this.image = scaleImage(this.originalImage);
  }

  public Image getImage() {
    return image;
  }

  @Override
  public String toJson() throws Exception {
    StringWriter sw = new StringWriter();
    JsonGenerator jg = JsonUtils.createGenerator(sw);
    jg.writeStartObject();
    jg.writeStringField("type", PICTURE_FILL_TYPE);

    if (this.url == null || this.url.length() == 0) {
      // write the image data as PNG
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
      ImageWriter writer = ImageIO.getImageWritersByFormatName(
          "png").next();
      writer.setOutput(ios);
      writer.write(image);
      // Closing the image stream first flushes its buffered bytes into baos before toByteArray
      // reads them.
      ios.close();
      baos.flush();
      byte[] byteArray = baos.toByteArray();
      JsonUtils.writeOptionalBinary(jg, IMAGE_DATA_KEY, byteArray);
      baos.close();
      writer.dispose();

      jg.writeStringField("contentType", "image/png");
    } else {
      jg.writeStringField(CONTENT_TYPE_KEY, this.contentType);
      jg.writeStringField(URL_KEY, this.url);
    }
    
    // Taken from the current image, so after resize these equal the scaled size.
    jg.writeNumberField(WIDTH_KEY, this.image.getWidth());
    
    jg.writeNumberField(HEIGHT_KEY, this.image.getHeight());

    super.writeFields(jg);

    jg.writeEndObject();
    jg.close();

    return sw.toString();
  }

  /**
   * The image is stored as given; it is not scaled to w and h until resize is called.
   */
  void init(BufferedImage i, int w, int h, SimpleLineSymbol o) {
    this.image = i;
    setWidth(w);
    setHeight(h);
    setOutline(o);
  }

  /**
   * Draws the whole source into a new image of the current width and height. The
   * BufferedImage(int,int,int) constructor rejects TYPE_CUSTOM, hence the ARGB fallback, and it
   * throws IllegalArgumentException for a width or height of 0.
   */
  private BufferedImage scaleImage(BufferedImage imgSrc) {

    int new_width = getWidth();
    int new_height = getHeight();

    // The new image keeps the source image type (ARGB for custom or palette types), and bilinear
    // interpolation is used when drawing into it.
    BufferedImage resizedImg = new BufferedImage(new_width, new_height,
        imgSrc.getType() == BufferedImage.TYPE_CUSTOM
            || imgSrc.getColorModel() instanceof IndexColorModel
            ? BufferedImage.TYPE_INT_ARGB : imgSrc.getType());

    Graphics2D g2d = resizedImg.createGraphics();
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2d.drawImage(imgSrc, 0, 0, new_width, new_height, null);
    g2d.dispose();

    return resizedImg;
  }

  @Override
  public Symbol copy() throws Exception {
    return new PictureFillSymbol(this);
  }
}
