/*
 * Deletes attachments from the feature named by the input's object ID and returns one edit result
 * per entry in the reply. The request is a POST with parameters from the input. The reply must be
 * a JSON object, and only its deleteAttachmentResults array is read.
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

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureAttachmentDeleteTask extends ServiceTask<FeatureEditResult[]>
{
  private static final long serialVersionUID = 1L;

  public FeatureAttachmentDeleteTask(AttachmentTaskInput actionInput, String serviceURL, UserCredentials credentials, TaskListener<FeatureEditResult[]> listener)
  {
    super(actionInput, serviceURL, credentials, listener);
  }

  public FeatureAttachmentDeleteTask(AttachmentTaskInput actionInput, String serviceURL, UserCredentials credentials) {
    super(actionInput, serviceURL, credentials);
  }

  @Override
  public FeatureEditResult[] execute() throws Exception {
    AttachmentTaskInput taskInput = (AttachmentTaskInput)this.actionInput;
    StringBuilder urlBuilder = new StringBuilder(this.serviceURL);
    urlBuilder.append('/');
    urlBuilder.append(taskInput.getObjectId());
    urlBuilder.append("/deleteAttachments");
    // For serviceURL ".../FeatureServer/0" and object ID 42 the POST goes to
    // ".../FeatureServer/0/42/deleteAttachments"; the reply format comes from the generated
    // parameters, not the URL.
    JsonParser parser = JsonRequestHandler.requestJsonPost(urlBuilder.toString(), taskInput.generateRequestParams(), false, getServiceCredentials());

    ArrayList results = new ArrayList();
    if (!(JsonUtils.isStartObject(parser))) {
      throw new EsriServiceException("Unable to parse the result response.");
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = parser.getCurrentName();
      parser.nextToken();
      if ("deleteAttachmentResults".equals(fieldName)) {
        // The list is cleared before filling, so if the field appeared twice only the last array
        // would be kept.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          results.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY)
            results.add(FeatureEditResult.fromJson(parser));
        }
      }
      else parser.skipChildren();
    }
    parser.close();

    // An empty array is returned when the reply has no deleteAttachmentResults array.
    return (FeatureEditResult[])results.toArray(new FeatureEditResult[0]);
  }
}
