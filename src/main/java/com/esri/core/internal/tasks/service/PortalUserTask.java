package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches the profile of the user named by the credentials, or of the user given by name.
 */
public class PortalUserTask extends ServiceTask<PortalUser> {
	private static final long serialVersionUID = 1L;

	public PortalUserTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential) {
		this(actionInput, portalUrl, credential, null);
	}

	public PortalUserTask(PortalTaskInput actionInput, String portalUrl,
			UserCredentials credential, TaskListener<PortalUser> listener) {
		this(actionInput, portalUrl, credential.getUserName(), credential, listener);
	}

	public PortalUserTask(PortalTaskInput actionInput, String portalUrl, String username,
			UserCredentials credential, TaskListener<PortalUser> listener) {
		super(actionInput, userUrl(portalUrl, username), credential, listener);
	}

	/**
	 * The URL ends in the user name, which the constructors without one take from the credential,
	 * so that credential must be non-null when the task is built.
	 */
	private final static String userUrl(String portalUrl,
			String username) {
		return portalUrl + "/community/users/" + username;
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
