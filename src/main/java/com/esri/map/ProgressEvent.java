package com.esri.map;

import java.awt.AWTEvent;

/**
 * Event triggered when a layer's loading tiles/images progress state changes
 * 
 * @see ProgressEventListener
 * 
 */
public class ProgressEvent extends AWTEvent
{

  private static final long serialVersionUID = 1L;

  // ids above java.awt.AWTEvent.RESERVED_ID_MAX are free for custom events
  public static final int PROGRESSEVENT_FIRST = 2000;
  
  public static final int PROGRESSEVENT_PROGRESS = 2000;
  
  public static final int PROGRESSEVENT_LAST = 2000;

  private int progress = 0;

  public ProgressEvent(Object source, int id, int progress)
  {
    super(source, id);
    // The value is stored as given; the range 0 to 100 is not enforced here.
    this.progress = progress;
  }

  /**
   * Gets the progress value.
   * 
   * @return An integer between 0 and 100.
   */
  public int getProgress()
  {
    return progress;
  }

}
