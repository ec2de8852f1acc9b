package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.io.UserCredentials;

/**
 * <p/>
 * This class provides a ServiceTask that fetches and parses the JSON metadata
 * of a service.
 */
public class ServiceMetadataTask extends ServiceTask<MapServiceInfo> {

    private static final long serialVersionUID = 1L;

    public ServiceMetadataTask(String serviceURL, UserCredentials credentials,
                               TaskListener<MapServiceInfo> listener) {

        // No input is needed, because execute sends no parameters.
        super(null, serviceURL, credentials, listener);
    }

    public ServiceMetadataTask(String serviceURL, UserCredentials credentials) {

        super(null, serviceURL, credentials);
    }

    public ServiceMetadataTask(DynamicLayerParams input, String serviceURL, UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    @Override
    public MapServiceInfo execute() throws Exception {
        // The request sends no parameters. fromJson stores the URL on the result.
        return MapServiceInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(
            serviceURL,
            null,
            this.getServiceCredentials()), serviceURL);

    }

}
