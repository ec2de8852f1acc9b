/*
 * Supplies the request parameters for one dynamic layer: the JSON format flag plus, when a layer
 * was given, that layer's own JSON under the key "layer". LayerInfoTask accepts these parameters.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.value.DynamicLayerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLayerParams extends TaskInput {

    private static final long serialVersionUID = 1L;


    @Override
    public boolean validate() {

        return false;
    }


    private DynamicLayerInfo layer;

    public DynamicLayerParams(DynamicLayerInfo layer) {
        super();
        this.layer = layer;
    }


    @Override
    public Map<String, String> generateRequestParams() throws Exception {
        Map<String, String> ps = new LinkedHashMap<String, String>();
        ps.put("f", "json");

        // A null layer yields only the format flag.
        if (layer != null) {
            ps.put("layer",layer.toJson());
        }

        return ps;

    }
}
