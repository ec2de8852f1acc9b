/*
 * Fetches a list of portal items. The PortalTaskInput supplies the query parameters and the portal
 * each item is bound to. execute then reads each element of the reply's items array into a
 * PortalItem.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemsTask extends ServiceTask<List<PortalItem>> {

    private static final long serialVersionUID = 1L;

    public PortalItemsTask(PortalTaskInput input, String url, UserCredentials credentials) {
        super(input, url, credentials);
    }

    public PortalItemsTask(PortalTaskInput input, String serviceURL, UserCredentials credentials, TaskListener<List<PortalItem>> listener) {
        super(input, serviceURL, credentials, listener);
    }

    @Override
    public List<PortalItem> execute() throws Exception {
        List<PortalItem> items = new ArrayList<PortalItem>();
        JsonParser parser = JsonRequestHandler.requestJsonWithCredentials(serviceURL,
                                                                          this.getActionInput().generateRequestParams(),
                                                                          this.getServiceCredentials());
        // Returns null when JsonUtils.isStartObject rejects the reply, but an empty list when the
        // reply is an object with no items field.
        if (!JsonUtils.isStartObject(parser)) {
            items = null;
        } else {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();

                if (fieldName.equals("items")) {
                    // After the preceding nextToken the parser sits on the array's opening token,
                    // so this loop visits each element until the array closes.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // The cast matches the input type that both constructors require.
                        items.add(PortalItem.fromJson(parser,((PortalTaskInput)getActionInput()).portal));
                    }
                }
            }
        }
        return items;
    }
}
