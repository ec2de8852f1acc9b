/*
 * Collects the items related to one portal item. It requests the item's relatedItems resource and
 * parses each element of the reply's relatedItems array into a PortalItem. Every item is bound to
 * the same Portal, which is taken from the task input before the request is sent.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RelatedItemsTask extends ServiceTask<List<PortalItem>> {
	private static final long serialVersionUID = 1L;

	public RelatedItemsTask(PortalTaskInput actionInput, String portalUrl,
			String itemId, UserCredentials credential) {
		this(actionInput, portalUrl, itemId, credential, null);
	}

	public RelatedItemsTask(PortalTaskInput actionInput, String portalUrl,
			String itemId, UserCredentials credential,
			TaskListener<List<PortalItem>> listener) {
		super(actionInput, portalUrl + "/content/items/" + itemId
				+ "/relatedItems", credential, listener);
	}

	@Override
	public List<PortalItem> execute() throws Exception {
		List<PortalItem> items = new ArrayList<PortalItem>();
		Portal portal = ((PortalTaskInput) getActionInput()).portal;
		JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
				serviceURL, actionInput.generateRequestParams(),
				getServiceCredentials());

		// A reply that is not a JSON object yields the empty list, never null.
		if (JsonUtils.isStartObject(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {

				String name = jp.getCurrentName();
				jp.nextToken();
				if (name.equals("total")) {
					// The total count is read past rather than used; the result size comes from
					// the array itself.
					jp.skipChildren();
				} else if (name.equals("relatedItems")) {
					// Each element is handed to PortalItem.fromJson with the parser positioned on
					// the element's first token.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(jp, portal));
					}
				}
			}
		}

		return items;
	}
}
