/*
 * Reads the JSON reply from deleting a service and keeps only its boolean "success" field, which
 * stays false when the field is absent.
 */
package com.esri.client.local;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The response from the deleteService Rest call.
 * 
 */
public class DeleteServiceResponse
{
  private boolean success = false;

  /**
   * Internal use only.
   */
  public static DeleteServiceResponse fromJson(JsonParser parser)
    throws JsonParseException, IOException
  {
    // The parser must already be on the opening brace; otherwise the method returns null without
    // reading anything.
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
    {
      return null;
    }

    DeleteServiceResponse response = new DeleteServiceResponse();
    while (parser.nextToken() != JsonToken.END_OBJECT)
    {
      String attribute = parser.getCurrentName();
      // Moves from the field name to its value.
      parser.nextToken();

      if ("success".equals(attribute))
      {
        response.setSuccess(parser.getBooleanValue());
      }
      else
      {
        // Skips nested objects or arrays, so the next loop step lands on the next field name.
        parser.skipChildren();
      }
    }

    return response;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public void setSuccess(boolean success)
  {
    this.success = success;
  }
}
