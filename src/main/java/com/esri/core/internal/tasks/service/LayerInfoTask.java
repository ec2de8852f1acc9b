package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.LayerServiceInfo;
import com.esri.core.io.UserCredentials;

/**
 * Fetches layer JSON from serviceURL with no request parameters. The URL is also handed to
 * LayerServiceInfo.fromJson.
 */
public class LayerInfoTask extends ServiceTask<LayerServiceInfo> {

    private static final long serialVersionUID = 1L;

    public LayerInfoTask(String serviceURL, UserCredentials credentials,
                         TaskListener<LayerServiceInfo> listener) {

        super(null, serviceURL, credentials, listener);
    }

    public LayerInfoTask(String serviceURL, UserCredentials credentials) {

        super(null, serviceURL, credentials);
    }

    @Override
    public LayerServiceInfo execute() throws Exception {

        return LayerServiceInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(
            serviceURL,
            null,
            this.getServiceCredentials()), serviceURL);
    }

}
