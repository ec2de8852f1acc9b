/*
 * Collects the optional settings for requesting an image from an image service: output format,
 * pixel type, no-data value, resampling, compression quality, band ids, a mosaic rule and a
 * rendering rule. Unset values stay null, or -1 for the int settings. The copy constructor, equals
 * and hashCode all cover the same eight fields, so a copy made here compares equal to its source
 * as long as the rule types' copies do. The RSP and IMAGE_FORMAT enums carry their own text forms,
 * which toString returns.
 */
package com.esri.core.map;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Image processing parameters.
 */
public class ImageServiceParameters implements Serializable {

  /**
   * Resampling and Sampling Properties
   */
  public static enum RSP {
    /**
     * toString returns the mixed-case text given here, not the constant name; for example
     * RSP_MAJORITY prints as "RSP_Majority".
     */
    RSP_BILINEAR_INTERPOLATION("RSP_BilinearInterpolation"),
    RSP_CUBIC_CONVOLUTION("RSP_CubicConvolution"),
    RSP_MAJORITY("RSP_Majority");

    private final String value;

    private RSP(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  public static enum IMAGE_FORMAT {
    JPG_PNG("jpgpng"), PNG("png"), PNG8("png8"), PNG24("png24"), JPG("jpg"), BMP("bmp"), GIF(
        "gif"), TIFF("tiff");
    private final String value;

    private IMAGE_FORMAT(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }

    /**
     * Matches the lower-case text exactly and case-sensitively: "png8" gives PNG8, while "PNG8",
     * an unknown text or null all give null.
     */
    public static IMAGE_FORMAT fromString(String format) {
      if (format == null)
        return null;
      for (IMAGE_FORMAT f : IMAGE_FORMAT.values())
        if (format.equals(f.value))
          return f;
      return null;
    }

  }

  /**
   * Unlike the other enums, these constants have no separate text, so their names are their string
   * form.
   */
  public static enum PIXEL_TYPE {
    C128, C64, F32, F64, S16, S32, S8, U1, U16, U2, U32, U4, U8, UNKNOWN;
  }

  private static final long serialVersionUID = 1L;
  /** output image format */
  IMAGE_FORMAT format = null;
  /** pixel data type */
  PIXEL_TYPE pixelType = null;
  /** no data value */
  int noData = -1;
  /** interpolation */
  RSP interpolation = null;
  /** compression quality */
  int compressionQuality = -1;
  /** bands ids to be included in the image service layer */
  int[] bandIds = null;
  /** mosaic rule to determine which items are shown in the service layer */
  MosaicRule mosaicRule = null;
  /**
   * dynamic image rendering instruction (band combination, stretching,
   * brightness etc.)
   */
  RasterFunction renderingRule = null;

  /**
   * Default constructor.
   */
  public ImageServiceParameters() {
    super();
  }

  /**
   * The enum and int values are assigned directly, while bandIds is duplicated element by element
   * and the mosaic and rendering rules go through their own copy constructors; a null source
   * leaves every field at its default.
   */
  public ImageServiceParameters(final ImageServiceParameters other) {
    super();
    if (other != null) {
      this.format = other.format;
      this.pixelType = other.pixelType;
      this.noData = other.noData;
      this.interpolation = other.interpolation;
      this.compressionQuality = other.compressionQuality;
      if (other.bandIds == null)
        this.bandIds = null;
      else {
        // Copies exactly length elements into a new array of that length, so an empty source array
        // gives an empty, non-null copy.
        this.bandIds = new int[other.bandIds.length];
        System.arraycopy(other.bandIds, 0, this.bandIds, 0, this.bandIds.length);
      }
      if (other.mosaicRule == null)
        this.mosaicRule = null;
      else
        this.mosaicRule = new MosaicRule(other.mosaicRule);

      if (other.renderingRule == null)
        this.renderingRule = null;
      else
        this.renderingRule = new RasterFunction(other.renderingRule);
    }
  }

  /**
   * Gets the image format.
   *
   * @return the image format
   */
  public IMAGE_FORMAT getFormat() {
    return format;
  }

  /**
   * Sets the image format.
   *
   * @param format the new image format
   */
  public void setFormat(IMAGE_FORMAT format) {
    this.format = format;
  }

  /**
   * Gets the pixel type.
   *
   * @return the pixel type
   */
  public PIXEL_TYPE getPixelType() {
    return pixelType;
  }

  /**
   * Sets the pixel type.
   *
   * @param pixelType the new pixel type
   */
  public void setPixelType(PIXEL_TYPE pixelType) {
    this.pixelType = pixelType;
  }

  /**
   * Gets the no data value.
   *
   * @return the no data value
   */
  public int getNoData() {
    return noData;
  }

  /**
   * Sets the no data value.
   *
   * @param noData the new no data value
   */
  public void setNoData(int noData) {
    this.noData = noData;
  }

  /**
   * Gets the interpolation.
   *
   * @return the interpolation
   */
  public RSP getInterpolation() {
    return interpolation;
  }

  /**
   * Sets the interpolation.
   *
   * @param interpolation the new interpolation
   */
  public void setInterpolation(RSP interpolation) {
    this.interpolation = interpolation;
  }

  /**
   * Gets the compression quality.
   *
   * @return the compression quality
   */
  public int getCompressionQuality() {
    return compressionQuality;
  }

  /**
   * Sets the compression quality.
   *
   * @param compressionQuality the new compression quality
   */
  public void setCompressionQuality(int compressionQuality) {
    this.compressionQuality = compressionQuality;
  }

  /**
   * Gets the band ids.
   *
   * @return the band ids
   */
  public int[] getBandIds() {
    // Returns the stored array itself, and setBandIds keeps the caller's array, so later edits to
    // either array change these parameters; only the copy constructor duplicates it.
    return bandIds;
  }

  /**
   * Sets the band ids.
   *
   * @param bandIds the new band ids
   */
  public void setBandIds(int[] bandIds) {
    this.bandIds = bandIds;
  }

  /**
   * Gets the mosaicRule
   *
   * @return Mosaic Rule
   */
  public MosaicRule getMosaicRule() {
    return mosaicRule;
  }

  /**
   * Sets the mosaic rule.
   *
   * @param mosaicRule the new MosaicRule
   */
  public void setMosaicRule(MosaicRule mosaicRule) {
    this.mosaicRule = mosaicRule;
  }

  /**
   * Gets the renderingRule
   *
   * @return RenderingRule
   */
  public RasterFunction getRenderingRule() {
    return renderingRule;
  }

  /**
   * Sets the renderingRule.
   *
   * @param renderingRule the renderingRule to set
   */
  public void setRenderingRule(RasterFunction renderingRule) {
    this.renderingRule = renderingRule;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Arrays.hashCode hashes the band ids by content, matching the Arrays.equals test in equals,
    // so objects with equal id arrays hash alike; each null field contributes 0.
    result = prime * result + Arrays.hashCode(bandIds);
    result = prime * result + compressionQuality;
    result = prime * result + ((format == null) ? 0 : format.hashCode());
    result = prime * result + ((interpolation == null) ? 0 : interpolation.hashCode());
    result = prime * result + ((mosaicRule == null) ? 0 : mosaicRule.hashCode());
    result = prime * result + noData;
    result = prime * result + ((pixelType == null) ? 0 : pixelType.hashCode());
    result = prime * result + ((renderingRule == null) ? 0 : renderingRule.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ImageServiceParameters other = (ImageServiceParameters) obj;
    // Enum fields are compared by identity, which is exact for enums; the mosaic and rendering
    // rules rely on their own equals.
    if (!Arrays.equals(bandIds, other.bandIds))
      return false;
    if (compressionQuality != other.compressionQuality)
      return false;
    if (format != other.format)
      return false;
    if (interpolation != other.interpolation)
      return false;
    if (mosaicRule == null) {
      if (other.mosaicRule != null)
        return false;
    } else if (!mosaicRule.equals(other.mosaicRule))
      return false;
    if (noData != other.noData)
      return false;
    if (pixelType != other.pixelType)
      return false;
    if (renderingRule == null) {
      if (other.renderingRule != null)
        return false;
    } else if (!renderingRule.equals(other.renderingRule))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the band ids' contents, for example [0, 1, 2], and prints a null
    // array as null.
    return "ImageServiceParameters [format=" + format + ", pixelType=" + pixelType
        + ", noData=" + noData + ", interpolation=" + interpolation
        + ", compressionQuality=" + compressionQuality + ", bandIds="
        + Arrays.toString(bandIds) + ", mosaicRule=" + mosaicRule + ", renderingRule="
        + renderingRule + "]";
  }

}
