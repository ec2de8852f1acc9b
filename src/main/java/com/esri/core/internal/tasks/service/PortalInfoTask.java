/*
 * Loads the portal's self description and builds a PortalInfo from it, bound to the Portal held by
 * the task input. The constructor chooses the endpoint from the portal's isPreVersion162 flag, so
 * the input and its portal must be non-null when the task is built.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;

import org.codehaus.jackson.JsonParser;

public class PortalInfoTask extends ServiceTask<PortalInfo> {
	private static final long serialVersionUID = 1L;

	public PortalInfoTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential) {
		this(actionInput, portalUrl, credential, null);
	}

	public PortalInfoTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential, TaskListener<PortalInfo> listener) {
		super(actionInput,
				selfUrl(portalUrl, actionInput.portal.isPreVersion162()),
				credential, listener);
	}

	private final static String selfUrl(String portalUrl, boolean preVersion162) {
		// Example: for portal URL P, a portal flagged isPreVersion162 gives P/accounts/self, and
		// any other portal gives P/portals/self.
		return portalUrl + (preVersion162 ? "/accounts/self" : "/portals/self");
	}

	@Override
	public PortalInfo execute() throws Exception {
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());
		return PortalInfo.fromJson(jp,
				((PortalTaskInput) getActionInput()).portal);
	}
}
