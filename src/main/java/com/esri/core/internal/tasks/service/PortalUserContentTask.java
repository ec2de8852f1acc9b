/*
 * Lists a portal user's content, either the root or one folder, and returns its items and
 * subfolders. The URL is fixed when the task is built from the portal URL, user name and folder
 * ID. The reply's items and folders arrays are parsed, with each item bound to the input's Portal;
 * username and currentFolder are skipped.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalUserContentTask extends ServiceTask<PortalUserContent>
{
  private static final long serialVersionUID = 1L;

  public PortalUserContentTask(PortalTaskInput actionInput, String portalUrl, String userName, String folderID, UserCredentials userCredentials)
  {
    this(actionInput, portalUrl, userName, folderID, userCredentials, null);
  }

  public PortalUserContentTask(PortalTaskInput actionInput, String portalUrl, String userName, String folderID, UserCredentials userCredentials, TaskListener<PortalUserContent> listener)
  {
    super(actionInput, buildContentUrl(portalUrl, userName, folderID), userCredentials, listener);
  }

  /**
   * For user "user1" and folder "abc" this gives portalUrl + "/content/users/user1/abc". A null or
   * whitespace-only folder ID points at the user's root content.
   */
  private static final String buildContentUrl(String portalUrl, String userName, String currentFolderID)
  {
    StringBuilder contentUrlBuilder = new StringBuilder();

    contentUrlBuilder.append(portalUrl).append("/content/users/").append(userName);
    if ((currentFolderID != null) && (!("".equals(currentFolderID.trim())))) {
      contentUrlBuilder.append("/").append(currentFolderID);
    }
    return contentUrlBuilder.toString();
  }

  @Override
  public PortalUserContent execute()
    throws Exception
  {
    List items = new ArrayList();

    List folders = new ArrayList();
    JsonParser parser = JsonRequestHandler.requestJsonWithCredentials(this.serviceURL, this.actionInput.generateRequestParams(), getServiceCredentials());
    if (JsonUtils.isStartObject(parser)) {
      // Reads top-level fields in turn. The arrays are walked element by element, since each
      // fromJson call consumes one object.
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        parser.nextToken();
        if (fieldName.equals("username"))
          parser.skipChildren();
        else if (fieldName.equals("currentFolder"))
        {
          parser.skipChildren();
        }
        else if (fieldName.equals("items")) {
          while (parser.nextToken() != JsonToken.END_ARRAY)
          {
            PortalItem item = PortalItem.fromJson(parser, ((PortalTaskInput)getActionInput()).portal);
            items.add(item);
          }
        } else if (fieldName.equals("folders")) {
          while (parser.nextToken() != JsonToken.END_ARRAY)
          {
            PortalFolder folder = PortalFolder.fromJson(parser);
            folders.add(folder);
          }
        }
      }
    }

    // Both lists are always non-null, and they stay empty if the reply is not a JSON object or
    // lacks those arrays.
    return new PortalUserContent(items, folders);
  }
}
