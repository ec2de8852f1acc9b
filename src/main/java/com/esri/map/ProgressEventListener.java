package com.esri.map;

import java.util.EventListener;

/**
 * Definition of a progress listener that listens to the progress events.
 * 
 */
public interface ProgressEventListener extends EventListener{

  /**
   * Executed when the progress of a layer changes (i.e. when the loading tiles/images reports
   * the completed percentage).
   * 
   * @param progressEvent the event that fires the progress event.
   */
  public void progress(ProgressEvent progressEvent);
  
}
