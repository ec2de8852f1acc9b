/*
 * Turns the added, deleted and updated features into the string parameters that ApplyEditsTask
 * posts to applyEdits. Graphics are converted one by one with JsonUtils.graphicToJson in the
 * edit's spatial reference and joined into a JSON array. Deleted object ids become a
 * comma-separated list. Each of the three keys is sent only when its field is non-null.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureEditParams extends TaskInput {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate() {

        return true;
    }

    /**
     * Applies only to updates; adds always include geometry.
     */
    public boolean includeGeometry = true;

    /**
     * Passed to every graphic conversion, for adds and updates alike; it may be null.
     */
    SpatialReference spatialReference;

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setSpatialReference(SpatialReference value) {
        this.spatialReference = value;
    }

    public Graphic[] adds;
    public int[] deletes;
    public Graphic[] updates;

    @Override
    public Map<String, String> generateRequestParams() throws Exception {
        Map<String, String> ps = new LinkedHashMap<String, String>();
        ps.put("f", "json");
        if (adds != null) {
            ps.put("adds", graphicsToJson(adds, true));
        }
        if (deletes != null) {
            ps.put("deletes", idsToJson(deletes));
        }
        if (updates != null) {
            ps.put("updates", graphicsToJson(updates, includeGeometry));
        }

        return ps;
    }

    /**
     * Skips null graphics and any graphic whose conversion returns null. A comma is written only
     * once an element has already been written, so {null, a, b} gives "[a,b]". An empty or
     * all-null input gives "[]".
     */
    String graphicsToJson(Graphic[] gs, boolean includeGeo) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        boolean firstTime = true;
        for (Graphic g : gs) {
            if (g != null) {
                if (firstTime) {
                    String json = JsonUtils.graphicToJson(g,
                        spatialReference,
                        includeGeo);
                    if (json != null) {
                        builder.append(json);
                        firstTime = false;
                    }
                } else {
                    String json = JsonUtils.graphicToJson(g,
                        spatialReference,
                        includeGeo);
                    if (json != null) {
                        builder.append(',');
                        builder.append(json);
                    }
                }
            }
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Drops negative ids and joins the rest with commas, with no brackets: {12, -1, 15} gives
     * "12,15".
     */
    String idsToJson(int[] ids) throws Exception {
        StringBuilder builder = new StringBuilder();
        boolean firstTime = true;
        for (int id : ids) {
            if (id >= 0) {
                if (firstTime) {
                    builder.append(id);
                    firstTime = false;
                } else {
                    builder.append(',');
                    builder.append(id);
                }
            }
        }

        return builder.toString();
    }

}
