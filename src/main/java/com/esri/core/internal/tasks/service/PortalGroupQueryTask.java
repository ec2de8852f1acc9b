/*
 * Runs a portal group search against the portal's community groups endpoint and packages one page
 * of results. The reply object gives the total hit count, the start of the next page and a results
 * array. Each group is built with the input's Portal. The returned set pairs the current query
 * with a copy advanced to nextStart, so callers can request the following page.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalGroupQueryTask extends ServiceTask<PortalQueryResultSet<PortalGroup>>
{
  private static final long serialVersionUID = 1L;

  public PortalGroupQueryTask(PortalTaskInput actionInput, String portalUrl, UserCredentials userCredentials)
  {
    this(actionInput, portalUrl, userCredentials, null);
  }

  public PortalGroupQueryTask(PortalTaskInput actionInput, String portalUrl, UserCredentials userCredentials, TaskListener<PortalQueryResultSet<PortalGroup>> listener)
  {
    super(actionInput, buildGroupsUrl(portalUrl), userCredentials, listener);
  }

  /**
   * For portalUrl ".../sharing/rest" this yields ".../sharing/rest/community/groups".
   */
  private static final String buildGroupsUrl(String portalUrl)
  {
    return portalUrl + "/community/groups";
  }

  @Override
  public PortalQueryResultSet<PortalGroup> execute()
    throws Exception
  {
    PortalQueryResultSet resultSet = null;
    PortalTaskInput taskInput = (PortalTaskInput)getActionInput();
    // Parameters come from PortalTaskInput.generateRequestParams, which adds the query terms and
    // looks up the organization ID when needed.
    JsonParser parser = JsonRequestHandler.requestJsonWithCredentials(this.serviceURL, this.actionInput.generateRequestParams(), getServiceCredentials());
    if (JsonUtils.isStartObject(parser)) {
      List groups = new ArrayList();
      int total = 0; int nextStart = 0;
      // Echo fields query, start and num are skipped; total and nextStart default to 0 when they
      // are absent.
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
          // Each element starts at the array's next token and PortalGroup.fromJson reads it from
          // there, so the loop ends at the array's closing token.
          while (parser.nextToken() != JsonToken.END_ARRAY)
          {
            PortalGroup group = PortalGroup.fromJson(parser, ((PortalTaskInput)getActionInput()).portal);
            groups.add(group);
          }
        }
      }
      PortalQueryParams queryParams = taskInput.getQueryParams();
      // A reply with nextStart 11 yields next-page parameters starting at 11, while the current
      // parameters stay unchanged in the result set.
      PortalQueryParams nextQueryParams = queryParams.withNextStart(nextStart);
      resultSet = new PortalQueryResultSet<PortalGroup>(queryParams, nextQueryParams, total, groups);
    }

    // Null when the reply is not a JSON object.
    return resultSet;
  }
}
