/*
 * Fetches the raw bytes at a URL as a task result. The task has no action input, so execute sends
 * no request parameters and passes only the URL and the task's credentials to the token-aware byte
 * request.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class DownloadTask extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public DownloadTask(String resourceUrl, UserCredentials credential) {
		this(resourceUrl, credential, null);
	}

	public DownloadTask(String resourceUrl, UserCredentials credential,
			TaskListener<byte[]> listener) {
		super(null, resourceUrl, credential, listener);
	}

	@Override
	public byte[] execute() throws Exception {
		return TokenAwareRequestHandler.getBytes(serviceURL,
				null, getServiceCredentials());
	}
}
