/*
 * Fetches the raw bytes of one map tile by level, row and column from the service's tile endpoint.
 * The request carries the task's credentials and its response listener.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class TileTask extends ServiceTask<byte[]>
{
  private static final long serialVersionUID = 1L;

  public TileTask(TileInput actionInput, String serviceURL, UserCredentials credentials, TaskListener<byte[]> listener)
  {
    super(actionInput, serviceURL, credentials, listener);
  }

  public TileTask(TileInput actionInput, String serviceURL, UserCredentials credentials) {
    super(actionInput, serviceURL, credentials);
  }

  @Override
  public byte[] execute() throws Exception {
    // For level 3, row 10 and column 7 the URL is serviceURL + "/tile/3/10/7"; no extra request
    // parameters are sent.
    return TokenAwareRequestHandler.getBytes(this.serviceURL + "/tile/" + ((TileInput)this.actionInput).level + "/" + ((TileInput)this.actionInput).row + "/" + ((TileInput)this.actionInput).column, null, getServiceCredentials(), getResponseListener());
  }
}
