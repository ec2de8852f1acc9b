/*
 * Collects string parameters for a service-creation request and renders them as a query string.
 */
package com.esri.client.local;

import java.util.HashMap;
import java.util.Map;

public class CreateServiceInfo
{
  private Map<String,String> params = new HashMap<String,String>();

  public Object getParam(String name)
  {
    Object o = null;
    if (null != params)
    {
      o = params.get(name);
    }
    return o;
  }

  public void setParam(String name, String value)
  {
    params.put(name, value);
  }

  public String getParamsString()
  {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String key : params.keySet())
    {
      if (!first)
        sb.append("&");
      else
        first = false;
      // Values are not URL-encoded, a null value prints as "null", and keys follow HashMap order;
      // for example, {type=GPServer} gives "type=GPServer&f=pjson".
      sb.append(String.format("%s=%s", key, params.get(key)));
    }
    sb.append("&f=pjson");
    return sb.toString();
  }

  public Map<String,String> getParams()
  {
    return params;
  }
}
