/*
 * Posts a batch of feature adds, deletes and updates to the service's applyEdits endpoint and
 * reads the JSON reply into three arrays of FeatureEditResult. FeatureEditParams builds the
 * request parameters, and execute sends them with the task's credentials. A token loop over the
 * top-level object then fills one slot for each kind of result.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApplyEditsTask extends ServiceTask<FeatureEditResult[][]> {

    private static final long serialVersionUID = 1L;

    public ApplyEditsTask(FeatureEditParams input, String serviceURL,
                          UserCredentials credentials,
                          TaskListener<FeatureEditResult[][]> listener) {
        super(input, serviceURL, credentials, listener);
    }

    public ApplyEditsTask(FeatureEditParams input, String serviceURL,
                          UserCredentials credentials) {
        super(input, serviceURL, credentials);
    }

    @Override
    public FeatureEditResult[][] execute() throws Exception {
        JsonParser jp = JsonRequestHandler.requestJsonPost(serviceURL
            + "/applyEdits",
            actionInput.generateRequestParams(),
            false,
            this.getServiceCredentials());

        // Slot 0 holds the add results, slot 1 the delete results and slot 2 the update results. A
        // slot stays null when its key is absent or its value is not an array, so callers must
        // check each slot.
        FeatureEditResult[][] results = new FeatureEditResult[3][];
        // One list is reused for all three kinds. Clearing it before each array and copying it out
        // with toArray keeps one kind's results out of another's slot.
        List<FeatureEditResult> atts = new ArrayList<FeatureEditResult>();

        if (!JsonUtils.isStartObject(jp)) {
            throw new EsriServiceException(
                "Unable to parse the editing result response.");
        }

        // Each pass lands on a field name and reads it, then steps onto that field's value. The
        // loop ends at the closing brace of the top-level object.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken();
            if ("addResults".equals(fieldname)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    atts.clear();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // Each element read must leave the parser on that element's last token, or
                        // the next nextToken would land inside the element.
                        atts.add(FeatureEditResult.fromJson(jp));
                    }
                    results[0] = atts.toArray(new FeatureEditResult[0]);
                }
            } else if ("deleteResults".equals(fieldname)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    atts.clear();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        atts.add(FeatureEditResult.fromJson(jp));
                    }
                    results[1] = atts.toArray(new FeatureEditResult[0]);
                }
            } else if ("updateResults".equals(fieldname)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    atts.clear();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        atts.add(FeatureEditResult.fromJson(jp));
                    }
                    results[2] = atts.toArray(new FeatureEditResult[0]);
                }
            } else {
                // Values of any other field, including nested objects or arrays, are skipped whole
                // so the loop stays on top-level field names.
                jp.skipChildren();
            }
        }

        jp.close();

        return results;
    }

}
