/*
 * Requests an exported image from an image service. The ImageExportParams input builds the query,
 * and execute fetches serviceURL plus "/exportImage" through TokenAwareRequestHandler with the
 * task's credentials, returning the raw response bytes.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask extends ServiceTask<byte[]> {

    private static final long serialVersionUID = 1L;

    public ExportImageTask(ImageExportParams input, String serviceURL,
                           UserCredentials credentials,
                           TaskListener<byte[]> listener) {
        super(input, serviceURL, credentials, listener);
    }

    public ExportImageTask(ImageExportParams input, String serviceURL,
                           UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    @Override
    public byte[] execute() throws Exception {
        // The parameters always ask for f=image, so the bytes are the image itself rather than
        // JSON.
        return TokenAwareRequestHandler.getBytes(serviceURL + "/exportImage",
            actionInput.generateRequestParams(),
            this.getServiceCredentials());
    }
}
