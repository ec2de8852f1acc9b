package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides information about the fields in a layer that track editing
 * information, including the fields that store the names of users that create
 * and edit features. The getter methods will return null if fields are not
 * available in the layer resource.
 */
public class EditFieldsInfo {
  private String creatorField;
  private String creationDateField;
  private String editorField;
  private String editDateField;
  private String realm;

  private EditFieldsInfo() {
  }

  /**
   * Returns the field for the creator
   * 
   * @return the field for the creator
   */
  public String getCreatorField() {
    return creatorField;
  }

  /**
   * Returns the field for the creation date attribute
   * 
   * @return the field for the creation date attribute
   */
  public String getCreationDateField() {
    return creationDateField;
  }

  /**
   * Returns the Editor field
   * 
   * @return the Editor field
   */
  public String getEditorField() {
    return editorField;
  }

  /**
   * Returns the field for the edit date attribute
   * 
   * @return the field for the edit date attribute
   */
  public String getEditDateField() {
    return editDateField;
  }

  /**
   * Returns the realm in which the layer is located.
   * 
   * @return the realm in which the layer is located
   */
  public String getRealm() {
    return realm;
  }

  public static EditFieldsInfo fromJson(JsonParser jp) throws Exception {
    if (!JsonUtils.isStartObject(jp))
      return null;

    EditFieldsInfo result = new EditFieldsInfo();

    while (jp.nextToken() != JsonToken.END_OBJECT) {

      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

      if (name.equals("creationDateField")) {
        result.creationDateField = jp.getText();
      } else if (name.equals("creatorField")) {
        result.creatorField = jp.getText();
      } else if (name.equals("editDateField")) {
        result.editDateField = jp.getText();
      } else if (name.equals("editorField")) {
        result.editorField = jp.getText();
      } else if (name.equals("realm")) {
        result.realm = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
    return result;
  }
}
