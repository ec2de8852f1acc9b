/*
 * Requests a map export at the service URL exactly as given, with no "/export" added as
 * ExportMapTask does. It sends the same MapImageParams query and credentials and returns the
 * response bytes.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportMapServiceTask extends ExportMapTask {

    private static final long serialVersionUID = 1L;

    public ExportMapServiceTask(MapImageParams input,
                                String serviceURL,
                                UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    public ExportMapServiceTask(MapImageParams input,
                                String serviceURL,
                                UserCredentials credentials,
                                TaskListener<byte[]> listener) {
        super(input, serviceURL, credentials, listener);
    }

    @Override
    public byte[] execute() throws Exception {

        // getServiceURL is used unchanged, so the endpoint wanted must already be part of that
        // URL. The trailing null matches the argument ExportMapTask passes.
        return TokenAwareRequestHandler.getBytes(getServiceURL(), actionInput.generateRequestParams(), this.getServiceCredentials(),null);
    }
}
