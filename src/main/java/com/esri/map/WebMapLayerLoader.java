/*
 * Loads a web map layer's service information by running the given service task.
 */
package com.esri.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.portal.WebMapLayer;

interface WebMapLayerLoader
  {
  public <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> serviceTask, WebMapLayer webMapLayer) throws Exception;
  }
