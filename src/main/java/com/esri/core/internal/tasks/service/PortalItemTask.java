/*
 * Fetches one portal item by id from the portal's content items resource and turns the JSON reply
 * into a PortalItem tied to the Portal in the task input.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParser;

public class PortalItemTask extends ServiceTask<PortalItem> {
	private static final long serialVersionUID = 1L;

	public PortalItemTask(PortalTaskInput actionInput, String portalUrl,
			String id, UserCredentials credential) {
		this(actionInput, portalUrl, id, credential, null);
	}

	public PortalItemTask(PortalTaskInput actionInput, String portalUrl,
			String id, UserCredentials credential,
			TaskListener<PortalItem> listener) {
		super(actionInput, itemUrl(portalUrl, id), credential, listener);
	}

	private final static String itemUrl(String portalUrl, String id) {
		// Example: portal URL P and id abc give P/content/items/abc; the id is appended as given,
		// with no encoding.
		return portalUrl + "/content/items/" + id;
	}

	@Override
	public PortalItem execute() throws Exception {
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		// The cast relies on the input being a PortalTaskInput, which both constructors require by
		// type.
		return PortalItem.fromJson(jp,
				((PortalTaskInput) getActionInput()).portal);
	}
}
