/*
 * Asks a portal or server URL, used as given with no path added, for its JSON description and
 * returns the currentVersion value as text.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerVersionTask extends ServiceTask<String> {
	private static final long serialVersionUID = 1L;

	public ServerVersionTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential) {
		super(actionInput, portalUrl, credential);
	}

	public ServerVersionTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential, TaskListener<String> listener) {
		super(actionInput, portalUrl, credential, listener);
	}

	@Override
	public String execute() throws Exception {
		// Stays null if the reply is not an object or has no currentVersion field.
		String version = null;

		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());

		if (JsonUtils.isStartObject(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				if (name.equals("currentVersion")) {
					version = jp.getText();
					// Stops at the first match and leaves the rest of the reply unread, since only
					// this one value is needed.
					break;
				}
			}
		}

		return version;
	}
}
