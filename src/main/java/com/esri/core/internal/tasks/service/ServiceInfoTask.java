package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.ServiceInfo;
import com.esri.core.io.UserCredentials;

/**
 * Fetches service JSON from serviceURL with no request parameters. The URL is also handed to
 * ServiceInfo.fromJson.
 */
public class ServiceInfoTask extends ServiceTask<ServiceInfo> {

    private static final long serialVersionUID = 1L;

    public ServiceInfoTask(String serviceURL, UserCredentials credentials,
                           TaskListener<ServiceInfo> listener) {

        // No input is needed, because execute never calls generateRequestParams.
        super(null, serviceURL, credentials, listener);
    }

    public ServiceInfoTask(String serviceURL, UserCredentials credentials) {

        super(null, serviceURL, credentials);
    }

    @Override
    public ServiceInfo execute() throws Exception {

        return ServiceInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(
            serviceURL,
            null,
            this.getServiceCredentials()), serviceURL);
    }
}
