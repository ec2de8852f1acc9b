package com.esri.map;

import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;

/**
 * An interface layers should implement in order to support time animation or querying.
 * 
 *
 */
public interface TimeAwareLayer {
	/**
	 * Returns whether this layer is time aware.  If a layer is time aware, then
	 * any attempt to set the time extent or submit a query with time information
	 * will actually have an effect.
	 * 
	 * @return true if this layer is time aware, false otherwise.
	 */
	boolean isTimeAware();
	
	/**
	 * Returns the data extent of this time aware layer.
	 * @return the time extent of the layer's data.
	 */
	TimeExtent getTimeExtent();
	
	/**
	 * Returns the time interval of this time aware layer, which may differ from the full time extent.
	 * @return the time interval of the currently cached data.
	 */
	TimeExtent getTimeInterval();
	
	/**
	 * Tells this layer which interval of data it should cache.
	 * @param interval the time interval to cache.
	 */
	void setTimeInterval(TimeExtent interval);
	
	/**
	 * Gets the time information about this layer.  
	 * @return the time information, or null if the layer is not time aware or if no time information exists about the layer.
	 */
	TimeInfo getTimeInfo();
	
}
