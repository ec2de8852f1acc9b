/*
 * Collects the settings of an image-service export and writes them as string request parameters
 * for ExportImageTask. These settings are the extent, output size, spatial references, raster
 * rendering options and time. Each key is added only when its value is set, so defaults such as
 * the -1 sizes or a null parameters object leave the key out. The spatial references are written
 * either as full JSON or as a numeric id, depending on two checks inherited from the parent class.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.TimeExtent;

import java.util.HashMap;

public class ImageExportParams extends ExportParams {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate() {

        return true;
    }

    /**
     * -1 marks the size as unset; the size is sent only once both width and height are positive.
     */
    int width = -1;
    int height = -1;
    SpatialReference imageSpatialReference;
    Envelope extent;
    SpatialReference bboxSpatialReference;
    ImageServiceParameters parameters;
    /**
     * The time slice; null sends no time.
     */
    TimeExtent timeExtent;

    public int getWidth() {

        return width;
    }

    public void setWidth(int value) {

        this.width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public SpatialReference getImageSpatialReference() {
        return imageSpatialReference;
    }

    public void setImageSpatialReference(SpatialReference value) {
        this.imageSpatialReference = value;
    }

    public Envelope getExtent() {
        return extent;
    }

    public void setExtent(Envelope value) {

        this.extent = value;
    }

    public SpatialReference getBboxSpatialReference() {
        return bboxSpatialReference;
    }

    public void setBboxSpatialReference(SpatialReference value) {
        this.bboxSpatialReference = value;
    }

    public ImageServiceParameters getParameters() {
        return parameters;
    }

    public void setParameters(ImageServiceParameters value) {
        this.parameters = value;
    }

    public void setTimeExtent(TimeExtent value) {
        this.timeExtent = value;
    }

    @Override
    public HashMap<String, String> generateRequestParams() throws Exception {
        // This is a plain HashMap, so the keys come out in no fixed order.
        HashMap<String, String> ps = new HashMap<String, String>();
        ps.put("f", "image");
        if (extent != null) {
            // Written as xmin,ymin,xmax,ymax of the envelope.
            ps.put("bbox", extent.getXMin() + "," + extent.getYMin() + ","
                + extent.getXMax() + "," + extent.getYMax());
            if (bboxSpatialReference != null) {
                // full spatial reference when allowed, otherwise only its id
                if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
                    ps.put("bboxSR", spatialReferenceToJson(bboxSpatialReference));

                } else if (bboxSpatialReference != null) {
                    ps.put("bboxSR",
                        Integer.toString(bboxSpatialReference.getID()));
                }

            }
        }
        if (width > 0 && height > 0) {
            // For example, width 800 and height 600 send size=800,600. A width of 800 with a
            // height of -1 sends no size.
            ps.put("size", width + "," + height);
        }
        if (imageSpatialReference != null) {
            // Makes the same choice as for bboxSR. However, imageSR is sent whenever an image
            // spatial reference is set, with or without an extent.
            if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
                ps.put("imageSR", spatialReferenceToJson(imageSpatialReference));
            } else {
                ps.put("imageSR",
                    Integer.toString(imageSpatialReference.getID()));
            }
        }

        if (parameters != null) {
            if (parameters.getFormat() != null) {
                ps.put("format", parameters.getFormat().toString());
            }
            if (parameters.getPixelType() != null) {
                ps.put("pixelType", parameters.getPixelType().toString());
            }
            // -1 means no noData value was set; any other value, including 0, is sent.
            if (parameters.getNoData() != -1) {
                ps.put("noData", Integer.toString(parameters.getNoData()));
            }
            if (parameters.getInterpolation() != null) {
                ps.put("interpolation", parameters.getInterpolation().toString());
            }
            // Only positive qualities are sent; 0 or less leaves the key out.
            if (parameters.getCompressionQuality() > 0) {
                ps.put("compressionQuality",
                    Integer.toString(parameters.getCompressionQuality()));
            }
            if (parameters.getBandIds() != null) {
                StringBuilder builder = new StringBuilder();
                boolean first = true;
                // Ids are joined with commas in the order given, so {2, 1, 0} gives "2,1,0".
                // Negative values are kept here, and an empty array sends an empty string.
                for (int bid : parameters.getBandIds()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(',');
                    }
                    builder.append(bid);
                }
                ps.put("bandIds", builder.toString());
            }
            // The rules are serialized with their own toJson and sent as JSON text.
            if (parameters.getRenderingRule() != null) {
                ps.put("renderingRule", parameters.getRenderingRule().toJson());
            }
            if (parameters.getMosaicRule() != null) {
                ps.put("mosaicRule", parameters.getMosaicRule().toJson());
            }
        }
        if (timeExtent != null) {
            // Uses TimeExtent.toString as the time value, as the map export does.
            ps.put("time", timeExtent.toString());
        }

        return ps;
    }

}
