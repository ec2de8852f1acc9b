/*
 * Collects the settings of a map export and turns them into the string parameters that
 * ExportMapTask and ExportMapServiceTask send. These cover extent and size, format and
 * transparency, spatial references, dpi, layer definitions, dynamic layers, per-layer time
 * options, a time slice and which layers are drawn. Most keys are added only when set, but f,
 * transparent and (unless set to null) format are always present. Nested lists and maps are
 * written as JSON text with a Jackson generator, each element supplying its own JSON.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class MapImageParams extends ExportParams {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate() {

        return false;
    }

    Envelope extent;
    int width = -1;
    int height = -1;
    String format = "png";
    boolean transparent = true;
    SpatialReference imageSpatialReference;
    SpatialReference bboxSpatialReference;
    /**
     * When true, the request asks for f=json instead of an image.
     */
    boolean returnJson = false;
    /**
     * Comma-separated ids of the layers to leave out. When this is set and non-blank, it takes
     * precedence over showLayers.
     */
    String hideLayers = null;
    /**
     * Ids of the only layers drawn, sent when no hidden ids are; null sends no such list.
     */
    String showLayers = null;
    /**
     * Maps a layer id to a definition expression for that layer; null or empty sends no layerDefs.
     */
    Map<Integer, String> layerDefinitions = null;
    /**
     * A value of 0 or less sends no dpi.
     */
    float dpi = 0;
    private List<DynamicLayerInfo> dynamicLayers;
    private Map<Integer,TimeOptions> layerTimeOptions;
    private TimeExtent timeExtent;

    public MapImageParams(Envelope extent,
                          SpatialReference bboxSpatialReference,
                          int width,
                          int height) {
        // Leaves dynamicLayers null, so no dynamicLayers key is sent until a list is set.
        this(extent,bboxSpatialReference,width,height, null);

    }

    public MapImageParams(Envelope extent,
                          SpatialReference bboxSpatialReference,
                          int width,
                          int height,
                          List<DynamicLayerInfo> dynamicLayers) {
        this.extent = extent;
        this.width = width;
        this.height = height;
        this.bboxSpatialReference = bboxSpatialReference;
        this.dynamicLayers = dynamicLayers;
    }

    public Envelope getExtent() {

        return extent;
    }

    public void setExtent(Envelope value) {
        extent = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {

        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public String getFormat() {

        return format;
    }

    public void setFormat(String value) {

        format = value;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean value) {

        transparent = value;
    }

    public SpatialReference getImageSpatialReference() {
        return imageSpatialReference;
    }

    public void setImageSpatialReference(SpatialReference value) {

        imageSpatialReference = value;
    }

    public boolean isReturnJson() {
        return returnJson;
    }

    public void setReturnJson(boolean returnJson) {
        this.returnJson = returnJson;
    }

    public String getHideLayers() {
        return hideLayers;
    }

    public void setHideLayers(String hideLayers) {

        // A blank string becomes "-1", so the request still carries hide:-1 rather than dropping
        // the layers key. Null stays null.
        if ((hideLayers != null) && (hideLayers.trim().length() < 1)) {
            hideLayers = "-1";
        }

        this.hideLayers = hideLayers;
    }

    public void setShowLayers(String showLayers) {
        this.showLayers = showLayers;
    }

    public void setDpi(float dpi) {
        this.dpi = dpi;
    }

    public List<DynamicLayerInfo> getDynamicLayers() {
        return this.dynamicLayers;
    }

    public void setDynamicLayers(List<DynamicLayerInfo> dynamicLayers) {
        this.dynamicLayers = dynamicLayers;
    }

    public Map<Integer, TimeOptions> getLayerTimeOptions() {
        return this.layerTimeOptions;
    }

    public void setLayerTimeOptions(Map<Integer, TimeOptions> layerTimeOptions) {
        this.layerTimeOptions = layerTimeOptions;
    }

    public TimeExtent getTimeExtent() {
        return this.timeExtent;
    }

    public void setTimeExtent(TimeExtent extent) {
        this.timeExtent = extent;
    }

    @Override
    public HashMap<String, String> generateRequestParams() {
        // A LinkedHashMap sits behind the HashMap type, so the parameters appear in the order they
        // are put.
        HashMap<String, String> ps = new LinkedHashMap<String, String>();

        ps.put("f", returnJson ? "json" : "image");

        if (extent != null) {

            // Written as xmin,ymin,xmax,ymax of the envelope.
            ps.put("bbox", extent.getXMin() + "," + extent.getYMin() + ","
                + extent.getXMax() + "," + extent.getYMax());

            // full spatial reference when allowed, otherwise only its id
            if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {

                ps.put("bboxSR", spatialReferenceToJson(bboxSpatialReference));
            } else if (bboxSpatialReference != null) {
                ps.put("bboxSR", Integer.toString(bboxSpatialReference.getID()));
            }

        }

        if (width > 0 && height > 0) {
            ps.put("size", width + "," + height);
        }

        if (format != null) {
            ps.put("format", format);
        }

        // Always sent, so a false value is stated explicitly rather than left to the service.
        ps.put("transparent", transparent ? "true" : "false");

        if (dpi > 0.0f) {

            // The cast truncates toward zero, so 96.7 sends "96".
            ps.put("dpi", Integer.toString((int) dpi));
        }

        if (imageSpatialReference != null) {

            if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
                ps.put("imageSR", spatialReferenceToJson(imageSpatialReference));

            } else {
                ps.put("imageSR",
                    Integer.toString(imageSpatialReference.getID()));
            }
        }
        if (layerDefinitions != null && !layerDefinitions.isEmpty()) {
            StringBuilder defsstr = new StringBuilder();
            boolean firstTime = true;
            // Entries are joined as id:expression pairs separated by semicolons, in the map's
            // iteration order. For example, {0 -> "POP > 10", 3 -> "TYPE = 'A'"} gives "0:POP >
            // 10;3:TYPE = 'A'".
            for (Map.Entry<Integer, String> def : layerDefinitions.entrySet()) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    defsstr.append(';');
                }
                defsstr.append(def.getKey());
                defsstr.append(':');
                defsstr.append(def.getValue());
            }
            ps.put("layerDefs", defsstr.toString());
        }
        if (this.dynamicLayers != null && !this.dynamicLayers.isEmpty()) {
            StringWriter writer = new StringWriter();
            try {
                JsonGenerator generator = JsonUtils.createGenerator(writer);
                generator.writeStartArray();

                for (DynamicLayerInfo info : this.dynamicLayers) {
                    // Each layer's JSON is written raw, so the array holds that text unchanged;
                    // two layers give "[{...},{...}]".
                    generator.writeRawValue(info.toJson());
                }

                generator.writeEndArray();
                generator.close();
            } catch (IOException e1) {
                // A failure while writing is printed and not rethrown. The key is still put, with
                // whatever text the writer holds at that point.
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ps.put("dynamicLayers", writer.toString());
        }

        if (this.layerTimeOptions != null && !this.layerTimeOptions.isEmpty()) {
            StringWriter writer = new StringWriter();
            try
            {
                JsonGenerator generator = JsonUtils.createGenerator(writer);
                generator.writeStartObject();

                Iterator<Integer> iterator = this.layerTimeOptions.keySet().iterator();
                while (iterator.hasNext()) {
                    Integer id = iterator.next();
                    // Produces an object keyed by layer id, such as {"0": {...}, "2": {...}},
                    // where each value is that layer's TimeOptions JSON written raw.
                    generator.writeFieldName(id.toString());
                    generator.writeRawValue(this.layerTimeOptions.get(id).toJson());
                }

                generator.writeEndObject();
                generator.close();
            } catch (IOException e1) {
                // As with dynamic layers, a failure is printed and the partial text is still sent
                // under layerTimeOptions.
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ps.put("layerTimeOptions", writer.toString());
        }

        if (this.timeExtent != null) {
            ps.put("time", this.timeExtent.toString());
        }

        // Hidden ids take precedence: with hideLayers "1,2" and showLayers "3", the request sends
        // layers=hide:1,2. showLayers is used only when hideLayers is null or blank, and an empty
        // showLayers still sends "show:".
        if ((hideLayers != null) && (hideLayers.trim().length() > 0)) {
            ps.put("layers", "hide:" + hideLayers);
        } else if (showLayers != null) {
            ps.put("layers", "show:" + showLayers);
        }
        return ps;
    }

    public Map<Integer, String> getLayerDefinitions() {
        return layerDefinitions;
    }

    public void setLayerDefinitions(Map<Integer, String> layerDefinitions) {
        this.layerDefinitions = layerDefinitions;
    }

}
