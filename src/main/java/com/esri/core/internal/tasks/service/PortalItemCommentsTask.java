/*
 * Reads the comments on one portal item. It requests the item's comments resource and parses each
 * entry of the reply's comments array into a PortalItemComment.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemCommentsTask extends ServiceTask<List<PortalItemComment>> {
	private static final long serialVersionUID = 1L;

	public PortalItemCommentsTask(PortalTaskInput actionInput,
			String portalUrl, String itemId, UserCredentials credential) {
		this(actionInput, portalUrl, itemId, credential, null);
	}

	public PortalItemCommentsTask(PortalTaskInput actionInput,
			String portalUrl, String itemId, UserCredentials credential,
			TaskListener<List<PortalItemComment>> listener) {
		super(actionInput, portalUrl + "/content/items/" + itemId + "/comments",
				credential, listener);
	}

	@Override
	public List<PortalItemComment> execute() throws Exception {
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());

		// Stays null, and is returned as null, when the reply is not a JSON object; an object with
		// no comments field gives an empty list instead.
		List<PortalItemComment> comments = null;

		if (JsonUtils.isStartObject(jp)) {
			comments = new ArrayList<PortalItemComment>();

			while (jp.nextToken() != JsonToken.END_OBJECT) {

				String name = jp.getCurrentName();
				// Moves from the field name to its value, so the inner loop starts at the array
				// opening and each next token is an element.
				jp.nextToken();
				if (name.equals("comments")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						comments.add(PortalItemComment.fromJson(jp));
					}
				} else {
					// Any other field, scalar or nested, is passed over so parsing resumes at the
					// next field name.
					jp.skipChildren();
				}
			}
		}

		return comments;
	}
}
