/*
 * Lists a portal group's members by requesting the group's users resource and splitting the JSON
 * reply into two string lists, admins and users. The constructor builds the URL once from the
 * portal URL and group id. execute then reads the reply token by token and holds no state between
 * calls besides that URL.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupUsersTask extends ServiceTask<StringListPair> {
	private static final long serialVersionUID = 1L;

	public GroupUsersTask(PortalTaskInput actionInput, String portalUrl,
			String groupId, UserCredentials credential) {
		this(actionInput, portalUrl, groupId, credential, null);
	}

	public GroupUsersTask(PortalTaskInput actionInput, String portalUrl,
			String groupId, UserCredentials credential,
			TaskListener<StringListPair> listener) {
		super(actionInput, portalUrl + "/community/groups/" + groupId
				+ "/users", credential, listener);
	}

	@Override
	public StringListPair execute() throws Exception {
		List<String> admins = new ArrayList<String>();
		List<String> users = new ArrayList<String>();

		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, getActionInput().generateRequestParams(),
				getServiceCredentials());

		// If the reply is not a JSON object, both lists stay empty rather than null.
		if (JsonUtils.isStartObject(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				if (name.equals("users")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						users.add(jp.getText());
					}
				} else if (name.equals("admins")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						admins.add(jp.getText());
					}
				} else {
					// Fields other than the two arrays are skipped whole, so their nested tokens
					// are never read as field names.
					jp.skipChildren();
				}
			}
		}

		// Admins come first in the pair and users second.
		return new StringListPair(admins, users);
	}

}
