package com.esri.core.internal.tasks.portal;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.PortalTaskInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

/**
 * Fetches the raw data of a portal item, {sharing}/content/items/{id}/data, as a stream. The
 * caller owns the returned stream and closes it.
 */
public class PortalItemDataTask extends ServiceTask<InputStream> {
	private static final long serialVersionUID = 1L;

	public PortalItemDataTask(PortalTaskInput actionInput, String portalUrl,
			String id, UserCredentials credential) {
		this(actionInput, portalUrl, id, credential, null);
	}

	public PortalItemDataTask(PortalTaskInput actionInput, String portalUrl,
			String id, UserCredentials credential,
			TaskListener<InputStream> listener) {
		super(actionInput, portalUrl + "/content/items/" + id + "/data",
				credential, listener);
	}

	@Override
	public InputStream execute() throws Exception {
		// The data is returned as stored, so no request parameters (such as f) are sent; a token
		// is added when the credentials carry one.
		return TokenAwareRequestHandler.getStream(serviceURL, null,
				getServiceCredentials());
	}
}
