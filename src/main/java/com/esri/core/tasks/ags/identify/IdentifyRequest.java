/*
 * Sends identify parameters to a map service's identify endpoint and reads the JSON reply into an
 * IdentifyResult array. The constructor rejects null input and runs validate before storing it.
 * execute posts the generated parameters, walks the top-level object, parses each entry of
 * "results" and skips every other field.
 */
package com.esri.core.tasks.ags.identify;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class IdentifyRequest extends ServiceTask<IdentifyResult[]> {

    private static final long serialVersionUID = 1L;

    public IdentifyRequest(IdentifyParameterSet identifyInput, String submitUrl, UserCredentials credentials,
            TaskListener<IdentifyResult[]> outerListener) {
        super(identifyInput, submitUrl, credentials, outerListener);
        // super has already received the input, so this check throws after that call; input is
        // stored only once validate has passed.
        if (identifyInput == null) {
            throw new EsriServiceException("The identify task requires input parameters");
        } else {
            identifyInput.validate();
            setActionInput(identifyInput);
        }
    }

    public IdentifyRequest(IdentifyParameterSet identifyInput, String submitUrl, UserCredentials credentials) {
        // Passes a null listener; IdentifyTask.execute uses this form and calls execute directly.
        this(identifyInput, submitUrl, credentials, null);
    }

    @Override
    public IdentifyResult[] execute() throws Exception {
        List<IdentifyResult> identifyResultsList = new ArrayList<IdentifyResult>();
        final JsonParser jParser = JsonRequestHandler.requestJsonWithCredentials(serviceURL + "/identify",
                actionInput.generateRequestParams(), getServiceCredentials());
        try {
        if (!JsonUtils.isStartObject(jParser)) {
            throw new EsriServiceException("Unable to parse the Identify result Response.");
        }
        // Reads field after field until the reply's closing brace.
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jParser.getCurrentName();
            jParser.nextToken(); // parse value
            if ("results".equals(fieldName)) {
                // Each array element is handed to IdentifyResult.parse, which consumes tokens
                // through that element's END_OBJECT; an empty array yields an empty result array.
                while (jParser.nextToken() != JsonToken.END_ARRAY) {
                    identifyResultsList.add(new IdentifyResult().parse(jParser));
                }
            } else {
                // Skips the whole value of an unknown field, nested objects and arrays included.
                jParser.skipChildren();
            }
        }

        } finally {
            // Runs on every path, so the parser is closed even if parsing throws.
            jParser.close();
        }
        return identifyResultsList.toArray(new IdentifyResult[0]);
    }

}
