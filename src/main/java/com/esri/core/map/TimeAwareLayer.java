package com.esri.core.map;

/**
 * Defines the time aware layer.
 */
public interface TimeAwareLayer {

  /**
   * Returns true if this is a time aware layer. Otherwise returns false.
   */
  public boolean isTimeAware();

  /**
   * Returns time extent for the layer.
   */
  public TimeExtent getTimeExtent();

  /**
   * Returns time interval for this layer.
   */
  public TimeExtent getTimeInterval();

  /**
   * Sets time interval for this layer.
   */
  public void setTimeInterval(TimeExtent timeExtent);

  /**
   * Returns time information about the layer.
   */
  public TimeInfo getTimeInfo();
}
