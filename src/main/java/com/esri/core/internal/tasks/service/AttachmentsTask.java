/*
 * Fetches the attachment descriptions of a single feature. AttachmentTaskInput supplies the object
 * id for the path and the query parameters, and execute sends the request with the task's
 * credentials. The attachmentInfos array of the reply then becomes an AttachmentInfo array.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads attachment info for one feature from serviceURL + "/" + objectId + "/attachments".
 */
public class AttachmentsTask extends ServiceTask<AttachmentInfo[]> {

    private static final long serialVersionUID = 1L;

    public AttachmentsTask(AttachmentTaskInput input, String serviceURL,
                           UserCredentials credentials,
                           TaskListener<AttachmentInfo[]> listener) {
        super(input, serviceURL, credentials, listener);
    }

    public AttachmentsTask(AttachmentTaskInput input, String serviceURL,
                           UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    @Override
    public AttachmentInfo[] execute() throws Exception {
        StringBuilder url = new StringBuilder(serviceURL);
        url.append('/');
        // For example, a layer URL ".../FeatureServer/0" with object id 2 requests
        // ".../FeatureServer/0/2/attachments".
        url.append(((AttachmentTaskInput) actionInput).getObjectId());
        url.append("/attachments");

        JsonParser jp = JsonRequestHandler.requestJsonWithCredentials(
            url.toString(), actionInput.generateRequestParams(),
            this.getServiceCredentials());

        // The list stays empty when the reply has no attachmentInfos array, so the task then
        // returns an empty array rather than null.
        List<AttachmentInfo> atts = new ArrayList<AttachmentInfo>();

        // The finally block closes the parser whether parsing succeeds or throws. This includes
        // the throw for a reply that JsonUtils.isStartObject rejects.
        try {
        if (!JsonUtils.isStartObject(jp)) {
            throw new EsriServiceException(
                "Unable to parse the result response.");
        }

        // Each pass reads a field name and then steps onto its value. The loop ends at the
        // top-level object's closing brace.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken();
            if ("attachmentInfos".equals(fieldname)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    // If attachmentInfos appears more than once, only the last array is kept.
                    atts.clear();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        atts.add(AttachmentInfo.fromJson(jp));
                    }
                }
            } else {
                // Other fields are skipped whole, nested content included.
                jp.skipChildren();
            }
        }

        } finally {
            jp.close();
        }

        return atts.toArray(new AttachmentInfo[0]);
    }
}
