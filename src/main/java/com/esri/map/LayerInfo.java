/*
 * Builds a tree of layer entries, each with a name, an id and visibility. addLayer links a child
 * to its parent and indexes it by name and by order of addition. Changing visibility publishes a
 * "visible" property change unless events are suspended.
 */
package com.esri.map;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LayerInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
      this);

  private boolean eventsSuspended = false;

  protected String _name;
  protected int _id;

  boolean visible;

  /**
   * Keyed by name, so a later child with the same name replaces the earlier one here while
   * childLayers keeps both.
   */
  final HashMap<String, LayerInfo> subLayerInfos = new HashMap<String, LayerInfo>();
  /**
   * Keys run 0, 1, 2... in order of addition, because the current size is used as the next key.
   */
  final HashMap<Integer, LayerInfo> childLayers = new HashMap<Integer, LayerInfo>();

  private LayerInfo parent;

  public LayerInfo(String name, int id, boolean visible) {
    this._name = name;
    this._id = id;
    this.visible = visible;
  }

  public HashMap<String, LayerInfo> getSubLayerInfos() {
    return subLayerInfos;
  }

  public void addLayer(LayerInfo li) {
    li.setParent(this);
    subLayerInfos.put(li.getName(), li);
    childLayers.put(childLayers.size(), li);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean v) {
    boolean wasVisible = visible;
    visible = v;
    firePropertyChanged("visible", wasVisible, visible);
  }

  public String getName() {
    return _name;
  }

  public String getDisplayName() {
    return _name;
  }

  public int getId() {
    return _id;
  }

  public LayerInfo getParent() {
    return parent;
  }

  public void setParent(LayerInfo p) {
    parent = p;
  }

  public LayerInfo getChildLayer(int index) {
    return childLayers.get(index);
  }

  /**
   * Compares ids rather than references and counts entries in the map's iteration order. Example:
   * children with ids 5 and 7, asking for id 9, leaves index at 2, which equals the size, so -1 is
   * returned.
   */
  public int getChildLayerIndex(LayerInfo childLayer) {
    int index = 0; // ends at the size when the child layer is not found
    Iterator<Map.Entry<Integer, LayerInfo>> it = childLayers.entrySet().iterator();

    while (it.hasNext()) {
      LayerInfo value = it.next().getValue();
      if (value.getId() == childLayer.getId()) {
        break;
      }

      index++;
    }

    if (index < childLayers.size())
      return index;
    else
      return -1;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a PropertyChange listener.
   * @param listener PropertyChange listener instance
   */
  public void removePropertyChangeListener (PropertyChangeListener listener) {
      propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * While suspended, setVisible still changes the field but notifies no one, and resumeEvents does
   * not replay missed changes.
   */
  protected void suspendEvents() {
    eventsSuspended = true;
  }

  protected void resumeEvents() {
    eventsSuspended = false;
  }

  protected void firePropertyChanged(String propertyName, Object oldValue,
      Object newValue) {
    if (!eventsSuspended) {
      // PropertyChangeSupport sends nothing when the old and new values are equal, so setting the
      // same visibility twice notifies no one.
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

}
