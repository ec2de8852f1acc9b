package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches the profile of the user named by the credentials.
 */
public class PortalUserTask extends ServiceTask<PortalUser> {
	private static final long serialVersionUID = 1L;

	public PortalUserTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential) {
		this(actionInput, portalUrl, credential, null);
	}

	public PortalUserTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential, TaskListener<PortalUser> listener) {
		super(actionInput, userUrl(portalUrl, credential), credential, listener);
	}

	/**
	 * The URL ends in the credential's user name, so the credential must be non-null when the task
	 * is built.
	 */
	private final static String userUrl(String portalUrl,
			UserCredentials credential) {
		return portalUrl + "/community/users/" + credential.getUserName();
	}

	@Override
	public PortalUser execute() throws Exception {
		// Without credentials or a user name, null is returned and no request is sent.
		if (credentials != null
				&& credentials.getUserName() != null) {

			JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
					serviceURL, actionInput.generateRequestParams(),
					getServiceCredentials());

			return PortalUser.fromJson(jp,
					((PortalTaskInput) getActionInput()).portal);
		}
		return null;
	}
}
