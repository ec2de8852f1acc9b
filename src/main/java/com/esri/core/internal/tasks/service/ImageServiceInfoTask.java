package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.UserCredentials;

/**
 * Fetches and parses the JSON description of an image service from serviceURL, with no request
 * parameters and no task input.
 */
public class ImageServiceInfoTask extends ServiceTask<ImageServiceInfo> {

	private static final long serialVersionUID = 1L;

	public ImageServiceInfoTask(String serviceURL, UserCredentials credentials) {
		super(null, serviceURL, credentials);
	}

	@Override
	public ImageServiceInfo execute() throws Exception {
		return ImageServiceInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, null, getServiceCredentials()), serviceURL);
	}
}
