/*
 * Turns an error reported by a service into an unchecked exception that carries a numeric code and
 * a message. fromJson reads a JSON error object with a streaming Jackson parser, and puts the
 * entries of any "details" array on their own lines after the message. getMessage returns this
 * class's own message field rather than the superclass one, so callers see the parsed text.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The exception that is thrown to indicate that service generated an error.
 */
public class EsriServiceException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  String message;
  int code;

  /**
   * Used by fromJson, which fills the fields directly, so the superclass message stays null.
   */
  EsriServiceException() {
  }

  public EsriServiceException(String message) {
    super(message);
    this.message = message;
  }

  public EsriServiceException(int code, String message) {
    super(message);
    this.message = message;
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  @Override
  public String getMessage() {
    return this.message;
  }

  public static EsriServiceException fromJson(JsonParser jp) {
    try {
      // The parser must already sit on the object's opening brace; any other position yields null.
      if (jp.getCurrentToken() != JsonToken.START_OBJECT)
        return null;

      EsriServiceException result = new EsriServiceException();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldname = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

        if ("code".equals(fieldname)) {
          result.code = jp.getIntValue();
        } else if ("message".equals(fieldname)) {
          result.message = jp.getText();
        } else if ("details".equals(fieldname)) {
          if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            // Example: after "message":"Failed", a "details" array of "a" and "b" gives
            // "Failed\na\nb\n". Details are only appended to a message read before them, because a
            // later "message" field replaces the text.
            result.message = (result.message == null ? "" : result.message) + "\n";
            while (jp.nextToken() != JsonToken.END_ARRAY) {
              result.message += jp.getText() + "\n";
            }
          }
        }
      }

      return result;
    } catch (Exception e) {
      // Parser failures are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }
}
