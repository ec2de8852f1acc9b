/*
 * Request input shared by the portal tasks: it holds the Portal plus optional query parameters,
 * relationship type and direction, and turns them into request parameters. f=json is always sent,
 * the default culture when one is set, and the query parameters when present. Building the query
 * parameters may ask the portal for its info first, to supply an organization ID for searches that
 * are not public.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalRelationshipDirection;
import com.esri.core.portal.PortalRelationshipType;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalTaskInput extends TaskInput
{
  private static final long serialVersionUID = 1L;
  private static final String CULTURE = "culture";
  private static final String RELATIONSHIP_TYPE = "relationshipType";
  private static final String DIRECTION = "direction";
  Portal portal;
  private PortalQueryParams queryParams;
  private PortalRelationshipType relationshipType;
  private PortalRelationshipDirection relationshipDirection;

  /**
   * The null check makes a Portal a precondition, which generateRequestParams relies on when it
   * calls isPreVersion162.
   */
  public PortalTaskInput(Portal portal)
  {
    this.portal = portal;
    if (this.portal == null)
      throw new IllegalArgumentException("Portal == null");
  }

  public PortalQueryParams getQueryParams()
  {
    return this.queryParams;
  }

  public void setQueryParams(PortalQueryParams queryParams)
  {
    this.queryParams = queryParams;
  }

  public PortalRelationshipType getRelationshipType()
  {
    return this.relationshipType;
  }

  public void setRelationshipType(PortalRelationshipType relationshipType)
  {
    this.relationshipType = relationshipType;
  }

  public PortalRelationshipDirection getRelationshipDirection()
  {
    return this.relationshipDirection;
  }

  public void setRelationshipDirection(PortalRelationshipDirection relationshipDirection)
  {
    this.relationshipDirection = relationshipDirection;
  }

  @Override
  public Map<String, String> generateRequestParams()
  {
    // LinkedHashMap keeps insertion order, so f and culture come first, then the query terms, then
    // any relationship keys.
    Map params = new LinkedHashMap();
    params.put("f", "json");
    if (Portal.DEFAULT_CULTURE != null) {
      params.put("culture", Portal.DEFAULT_CULTURE);
    }
    if (this.queryParams != null) {
      PortalInfo portalInfo = null;
      // Portal info is fetched only when public search is not allowed. Any failure is swallowed,
      // and the query is then built with a null organization ID.
      if (!(this.queryParams.isCanSearchPublic())) {
        try {
          portalInfo = this.portal == null ? null : this.portal.fetchPortalInfo();
        }
        catch (Exception e)
        {
        }
      }
      // putAll replaces any key already present, so a query parameter named f or culture would win
      // over the values set above.
      params.putAll(this.queryParams.generateRequestParams(portalInfo != null ? portalInfo.getOrganizationId() : null, this.portal.isPreVersion162()));
    }
    if (this.relationshipType != null) {
      params.put("relationshipType", this.relationshipType.toString());
    }
    if (this.relationshipDirection != null) {
      params.put("direction", this.relationshipDirection.toString());
    }
    return params;
  }

  @Override
  public boolean validate() {
    // Every input is accepted.
    return true;
  }
}
