/*
 * Reads the service's description at serviceURL with the given credentials and parses it into
 * ServerInfo. The task has no input object.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.value.ServerInfo;
import com.esri.core.io.UserCredentials;

public class ValueFetchTask extends ServiceTask<ServerInfo>
{
  private static final long serialVersionUID = 1L;

  public ValueFetchTask(String serviceURL, UserCredentials credentials)
  {
    super(null, serviceURL, credentials);
  }

  @Override
  public ServerInfo execute()
    throws Exception
  {
    // No request parameters are sent; ServerInfo.fromJson reads the parser directly.
    return ServerInfo.fromJson(JsonRequestHandler.requestJsonWithCredentials(this.serviceURL, null, getServiceCredentials()));
  }
}
