package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;
import java.io.StringWriter;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Symbol for drawing text with a specified font, color, and horizontal and
 * vertical alignment.
 * 
 */
public class TextSymbol extends MarkerSymbol {

  private static final String VERTICAL_ALIGNMENT_KEY = "verticalAlignment";

  private static final String HORIZONTAL_ALIGNMENT_KEY = "horizontalAlignment";

  private static final long serialVersionUID = 1L;

  public enum HorizontalAlignment {
    LEFT, RIGHT, CENTER
  }

  public enum VerticalAlignment {
    TOP, MIDDLE, BOTTOM
  }

  /**
   * Constant indicating the symbol is a text symbol.
   */
  public static final String TYPE = "esriTS";

  /**
   * The default is 8 and is passed to getSymbolSize as its fallback when the JSON carries no font
   * size.
   */
  private float size = 8;
  private String text = null;
  private HorizontalAlignment horizontalAlignment;
  private VerticalAlignment verticalAlignment;
  private Color color;

  /**
   * With a null node only the inherited state is set: size stays 8, while color, text and both
   * alignments stay null.
   */
  public TextSymbol(JsonNode jsonNode) {
    super(jsonNode);
    if (jsonNode == null) {
      return;
    }
    this.size = JsonUtils.getSymbolSize(jsonNode, "font", this.size);
    // The fallback of 0 is used when no color is given. Because Color(argb, true) keeps the alpha
    // byte, that gives fully transparent black.
    int argb = JsonUtils.getColor(jsonNode, "color", 0);
    this.color = new Color(argb, true);
    String halign = JsonUtils.getString(jsonNode, HORIZONTAL_ALIGNMENT_KEY);
    // Matching ignores case because the value is upper-cased first. An unknown value makes valueOf
    // throw, the exception is swallowed, and the alignment stays null.
    try {
      if (halign != null) {
        this.horizontalAlignment = HorizontalAlignment.valueOf(halign
            .toUpperCase(Locale.ROOT));
      }
    } catch (Exception e) {
    }

    String valign = JsonUtils.getString(jsonNode, VERTICAL_ALIGNMENT_KEY);
    try {
      if (valign != null) {
        this.verticalAlignment = VerticalAlignment.valueOf(valign.toUpperCase(Locale.ROOT));
      }
    } catch (Exception e) {
    }
    // Text stays null when the key is absent.
    this.text = JsonUtils.getString(jsonNode, "text");
    return;
  }

  /**
   * Constructs a new text symbol.
   * 
   * @param size
   * @param text
   * @param color
   */
  public TextSymbol(float size, String text, Color color) {
    this.size = size;
    this.text = text;
    this.color = color;
  }

  /**
   * Gets the text of the text symbol.
   * 
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * Sets the text of the text symbol.
   * 
   * @param text
   *          the text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Gets the color of the text symbol.
   * 
   * @return the color
   */
  public Color getColor() {
    return color;
  }

  /**
   * Sets the color of the text symbol.
   * 
   * @param color
   *          the color to set
   */
  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * Gets the size of the text symbol. The size is in pixels.
   * 
   * @return the size in pixels.
   */
  public float getSize() {
    return size;
  }

  /**
   * Sets the size of the text symbol. The size is in pixels.
   * 
   * @param size
   *          The size in pixels.
   */
  public void setSize(float size) {
    this.size = size;
  }

  @Override
  public String toJson() throws Exception {
    StringWriter sw = new StringWriter();
    JsonGenerator jg = JsonUtils.createGenerator(sw);
    jg.writeStartObject();

    // Alignments are written in lower case, and the constructor upper-cases them on read, so a
    // toJson round trip keeps the same enum value.
    JsonUtils.writeOptionalString(jg, "type", TextSymbol.TYPE);
    JsonUtils.writeDouble(jg, "xoffset", offsetX);
    JsonUtils.writeDouble(jg, "yoffset", offsetY);
    JsonUtils.writeSymbolSize(jg, "font", this.size);
    // The text key is left out entirely when text is null.
    if (text != null)
      JsonUtils.writeOptionalString(jg, "text", text);
    // getRGB includes the alpha byte, matching the ARGB read in the JSON constructor.
    if (this.color != null)
      JsonUtils.writeColor(jg, "color", this.color.getRGB());
    if (verticalAlignment != null) {
      switch (verticalAlignment) {
      case TOP:
        JsonUtils.writeOptionalString(jg, VERTICAL_ALIGNMENT_KEY, "top");
        break;
      case MIDDLE:
        JsonUtils.writeOptionalString(jg, VERTICAL_ALIGNMENT_KEY, "middle");
        break;
      case BOTTOM:
        JsonUtils.writeOptionalString(jg, VERTICAL_ALIGNMENT_KEY, "bottom");
        break;
      }
    }
    if (horizontalAlignment != null) {
      switch (horizontalAlignment) {
      case LEFT:
        JsonUtils.writeOptionalString(jg, HORIZONTAL_ALIGNMENT_KEY, "left");
        break;
      case RIGHT:
        JsonUtils.writeOptionalString(jg, HORIZONTAL_ALIGNMENT_KEY, "right");
        break;
      case CENTER:
        JsonUtils.writeOptionalString(jg, HORIZONTAL_ALIGNMENT_KEY, "center");
        break;
      }
    }

    // Inherited fields are written into this same object, so this must come before writeEndObject.
    super.writeFields(jg);

    jg.writeEndObject();
    // Closing flushes the generator into the StringWriter. Without it the returned string could be
    // incomplete.
    jg.close();

    return sw.toString();
  }

  /**
   * Copies the symbol.
   * 
   * @return A copy of this symbol.
   */
  @Override
  public Symbol copy() throws Exception {
    // Color and String are immutable, so sharing them between the copy and this symbol is
    // harmless.
    TextSymbol textSymbol = new TextSymbol(this.size, this.text, this.color);
    textSymbol.angle = this.angle;
    textSymbol.offsetX = this.offsetX;
    textSymbol.offsetY = this.offsetY;

    textSymbol.horizontalAlignment = this.horizontalAlignment;
    textSymbol.verticalAlignment = this.verticalAlignment;

    textSymbol.size = this.size;
    // Width and height are inherited fields that the three-argument constructor does not set.
    textSymbol.width = this.width;
    textSymbol.height = this.height;

    return textSymbol;
  }

  /**
   * Gets the horizontal alignment of the text symbol.
   * 
   * @return the horizontal alignment.
   */
  public HorizontalAlignment getHorizontalAlignment() {
    return this.horizontalAlignment;
  }

  /**
   * Sets the horizontal alignment of the text symbol.
   * 
   * @param horizontalAlignment
   *          the horizontal alignment to set
   */
  public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
    this.horizontalAlignment = horizontalAlignment;
  }

  /**
   * Gets the vertical alignment of the text symbol.
   * 
   * @return the vertical alignment.
   */
  public VerticalAlignment getVerticalAlignment() {
    return this.verticalAlignment;
  }

  /**
   * Sets the vertical alignment of the text symbol.
   * 
   * @param verticalAlignment
   *          the vertical alignment to set
   */
  public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((color == null) ? 0 : color.getRGB());
    result = prime * result
        + ((horizontalAlignment == null) ? 0 : horizontalAlignment.hashCode());
    // floatToIntBits matches equals: NaN hashes equal to itself, and 0.0 and -0.0 hash apart.
    result = prime * result + Float.floatToIntBits(size);
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    result = prime * result
        + ((verticalAlignment == null) ? 0 : verticalAlignment.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // An exact class check, so a subclass instance is never equal to a TextSymbol.
    if (getClass() != obj.getClass())
      return false;
    TextSymbol other = (TextSymbol) obj;
    if (color == null) {
      if (other.color != null)
        return false;
    } else if (!color.equals(other.color))
      return false;
    if (horizontalAlignment != other.horizontalAlignment)
      return false;
    if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
      return false;
    if (text == null) {
      if (other.text != null)
        return false;
    } else if (!text.equals(other.text))
      return false;
    if (verticalAlignment != other.verticalAlignment)
      return false;
    return true;
  }

}
