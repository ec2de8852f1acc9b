/*
 * Uploads one file as an attachment to the feature named by the input's object ID and returns the
 * service's edit result. The reply must be a JSON object; only its addAttachmentResult field is
 * read, and the result is null if that field is absent.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureAttachmentAddTask extends ServiceTask<FeatureEditResult>
{
  private static final long serialVersionUID = 1L;

  public FeatureAttachmentAddTask(AttachmentTaskInput actionInput, String serviceURL, UserCredentials credentials, TaskListener<FeatureEditResult> listener)
  {
    super(actionInput, serviceURL, credentials, listener);
  }

  public FeatureAttachmentAddTask(AttachmentTaskInput actionInput, String serviceURL, UserCredentials credentials) {
    super(actionInput, serviceURL, credentials);
  }

  @Override
  public FeatureEditResult execute() throws Exception {
    AttachmentTaskInput taskInput = (AttachmentTaskInput)this.actionInput;
    // For serviceURL ".../FeatureServer/0" and object ID 42 this gives
    // ".../FeatureServer/0/42/addAttachment?f=json".
    StringBuilder urlBuilder = new StringBuilder(this.serviceURL);
    urlBuilder.append('/');
    urlBuilder.append(taskInput.getObjectId());
    urlBuilder.append("/addAttachment");

    urlBuilder.append("?f=json");

    JsonParser parser = JsonRequestHandler.uploadFile(urlBuilder.toString(), taskInput.getAttachmentFile(), taskInput.getContentType(), getServiceCredentials());

    FeatureEditResult result = null;
    // A reply that is not a JSON object is treated as a service failure, which call() passes to
    // onError.
    if (!(JsonUtils.isStartObject(parser))) {
      throw new EsriServiceException("Unable to parse the Add Attachement result response.");
    }
    // Each pass reads a field name, moves to its value and either parses it or skips its whole
    // subtree, so the loop stays aligned on top-level fields.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = parser.getCurrentName();
      parser.nextToken();
      if ("addAttachmentResult".equals(fieldName)) {
        result = FeatureEditResult.fromJson(parser);
      }
      else {
        parser.skipChildren();
      }
    }
    parser.close();

    return result;
  }
}
