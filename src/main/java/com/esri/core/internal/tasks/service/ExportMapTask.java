/*
 * Requests a map image by appending "/export" to the service URL. It fetches that address through
 * TokenAwareRequestHandler with the MapImageParams query and the task's credentials, and returns
 * the raw bytes.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportMapTask extends ServiceTask<byte[]> {

    private static final long serialVersionUID = 1L;

    public ExportMapTask(MapImageParams input, String serviceURL,
                         UserCredentials credentials,
                         TaskListener<byte[]> listener) {
        super(input, serviceURL, credentials, listener);
    }

    public ExportMapTask(MapImageParams input, String serviceURL,
                         UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    @Override
    public byte[] execute() throws Exception {
        // When returnJson is set on the params, the query asks for f=json, so these bytes can hold
        // JSON text instead of an image.
        return TokenAwareRequestHandler.getBytes(serviceURL + "/export",
            actionInput.generateRequestParams(),
            this.getServiceCredentials(),null);
    }
}
