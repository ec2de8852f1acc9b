/*
 * Operations a popup over a map offers: title, shown graphic, visibility, following the map,
 * placement and closing.
 */
package com.esri.map.popup;

import com.esri.core.map.Graphic;

import java.awt.Point;

public interface MapPopup
{
	public void setTitle(String title);
	public String getTitle();
	public void setNewGraphic(Graphic graphic);
	public void setVisible(boolean show);
	public boolean isMovingWithMap();
	public void setMovingWithMap(boolean movingWithMap);
	public void updateLocation();
	public void close();
	public void setAnchorPoint(Point anchor);
}
