/*
 * Searches portal items through the portal's search endpoint and returns one page of results. The
 * parsing matches the group query: total and nextStart are read, echo fields are skipped, and each
 * entry in results becomes an item bound to the input's Portal. The result set holds the current
 * query and a copy advanced to nextStart, so paging continues from there.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemSearchTask extends ServiceTask<PortalQueryResultSet<PortalItem>>
{
  private static final long serialVersionUID = 1L;

  public PortalItemSearchTask(PortalTaskInput actionInput, String portalUrl, UserCredentials userCredentials)
  {
    this(actionInput, portalUrl, userCredentials, null);
  }

  public PortalItemSearchTask(PortalTaskInput actionInput, String portalUrl, UserCredentials userCredentials, TaskListener<PortalQueryResultSet<PortalItem>> listener)
  {
    super(actionInput, buildSearchUrl(portalUrl), userCredentials, listener);
  }

  /**
   * For portalUrl ".../sharing/rest" this yields ".../sharing/rest/search".
   */
  private static final String buildSearchUrl(String portalUrl)
  {
    return portalUrl + "/search";
  }

  @Override
  public PortalQueryResultSet<PortalItem> execute()
    throws Exception
  {
    PortalQueryResultSet resultSet = null;
    PortalTaskInput taskInput = (PortalTaskInput)getActionInput();
    // The query text and paging come from the input's PortalQueryParams, turned into request
    // parameters by PortalTaskInput.
    JsonParser parser = JsonRequestHandler.requestJsonWithCredentials(this.serviceURL, this.actionInput.generateRequestParams(), getServiceCredentials());
    if (JsonUtils.isStartObject(parser)) {
      List items = new ArrayList();
      int total = 0; int nextStart = 0;
      // Walks the top-level fields; query, start and num are skipped, and total and nextStart stay
      // 0 if the reply omits them.
      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        parser.nextToken();
        if (fieldName.equals("query"))
          parser.skipChildren();
        else if (fieldName.equals("total"))
          total = parser.getIntValue();
        else if (fieldName.equals("start"))
          parser.skipChildren();
        else if (fieldName.equals("num"))
          parser.skipChildren();
        else if (fieldName.equals("nextStart"))
          nextStart = parser.getIntValue();
        else if (fieldName.equals("results")) {
          // Parses items until the array closes; each PortalItem.fromJson call reads one element.
          while (parser.nextToken() != JsonToken.END_ARRAY)
          {
            PortalItem item = PortalItem.fromJson(parser, ((PortalTaskInput)getActionInput()).portal);
            items.add(item);
          }
        }
      }
      PortalQueryParams queryParams = taskInput.getQueryParams();
      // With total 57 and nextStart 21, the set reports 57 hits and next parameters starting at
      // 21.
      PortalQueryParams nextQueryParams = queryParams.withNextStart(nextStart);
      resultSet = new PortalQueryResultSet<PortalItem>(queryParams, nextQueryParams, total, items);
    }

    // Stays null if the reply does not start with a JSON object.
    return resultSet;
  }
}
