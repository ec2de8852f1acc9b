/*
 * Loads a map service's description as a MapServiceInfo through a single credentialed JSON
 * request.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.io.UserCredentials;

/**
 * Fetches service JSON from serviceURL with no request parameters. The URL is also handed to
 * MapServiceInfo.fromJson.
 */
public class ServiceInfoTask extends ServiceTask<MapServiceInfo> {

    private static final long serialVersionUID = 1L;

    public ServiceInfoTask(String serviceURL, UserCredentials credentials,
                           TaskListener<MapServiceInfo> listener) {

        // The task has no input object, and execute never reads one, so null is passed to the
        // parent.
        super(null, serviceURL, credentials, listener);
    }

    public ServiceInfoTask(String serviceURL, UserCredentials credentials) {

        super(null, serviceURL, credentials);
    }

    @Override
    public MapServiceInfo execute() throws Exception {

        // fromJson reads from the parser that the request returns. Any exception from the request
        // or from fromJson propagates out of execute, since nothing here catches it.
        return MapServiceInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(
            serviceURL,
            null,
            this.getServiceCredentials()), serviceURL);
    }
}
