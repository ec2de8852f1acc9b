package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.io.UserCredentials;

/**
 * Fetches layer JSON from serviceURL, with the parameters of a DynamicLayerParams when built with
 * one and none otherwise. The URL is kept in the
 * LayerInfo2 that fromJson fills.
 */
public class LayerInfoTask extends ServiceTask<LayerInfo2> {

    private static final long serialVersionUID = 1L;

    public LayerInfoTask(String serviceURL, UserCredentials credentials,
                         TaskListener<LayerInfo2> listener) {

        super(null, serviceURL, credentials, listener);
    }

    public LayerInfoTask(String serviceURL, UserCredentials credentials) {

        super(null, serviceURL, credentials);
    }

    /**
     * Fetches the layer that the parameters describe, e.g. from {map service}/dynamicLayer.
     */
    public LayerInfoTask(DynamicLayerParams input, String serviceURL, UserCredentials credentials) {

        super(input, serviceURL, credentials);
    }

    @Override
    public LayerInfo2 execute() throws Exception {

        return LayerInfo2.fromJson(JsonRequestHandler.requestJsonWithCredentials(
            serviceURL,
            actionInput == null ? null : actionInput.generateRequestParams(),
            this.getServiceCredentials()), new LayerInfo2(serviceURL));
    }

}
