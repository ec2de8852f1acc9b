/*
 * A Graphic subclass for network-analysis stops that keeps stop properties (name, route name,
 * sequence and time window) as entries in the inherited attributes map under fixed keys. Each
 * setter either stores a valid value or removes the key. Each getter casts the entry back,
 * returning 0 when a numeric entry is absent.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.Map;

/**
 * The StopGraphic class extends com.esri.core.map.Graphic, while providing additional
 * functionality for NA requests.
 *
 */
public class StopGraphic extends Graphic {

  private static final long serialVersionUID = 1L;

  /**
   * Construct a graphic for NA requests.
   *
   * @param geom The shape of the graphic
   */
  public StopGraphic(Geometry geom) {
    // Passes null as the second Graphic constructor argument, supplying only the geometry.
    super(geom, null);
  }

  public StopGraphic(Geometry geom, Map<String, Object> attributes) {
    // Passes null for both other Graphic constructor arguments, supplying only geometry and
    // attributes.
    super(geom, null, attributes, null);
  }

  /**
   * Construct a stop graphic for NA requests. The constructor will copy attributes and geometry from the argument. This is for
   * convenience in handling graphics of plain Graphic type.
   *
   * @param g a Graphic object
   */
  public StopGraphic(Graphic g) {
    // The null test is repeated inside both arguments because the this(...) call must be the first
    // statement. A null graphic yields a stop with null geometry and null attributes.
    this(g == null ? null : g.getGeometry(), g == null ? null : g.getAttributes());
  }

  //
  // Name attribute
  //

  /**
   * Gets the name for the stop.
   *
   * @return the name
   */
  public java.lang.String getName() {
    // The entry must be a String. Any other type stored under "Name" throws ClassCastException,
    // and an absent key returns null.
    return (String) attributes.get("Name");
  }

  /**
   * Sets the name for the stop. A null or empty name removes the attribute.
   *
   * @param name the name
   */
  public void setName(java.lang.String name) {
    // An empty string is treated like null, so setName("") clears the name rather than storing it.
    if (name != null && name.length() > 0) {
      attributes.put("Name", name);
    } else if (attributes.containsKey("Name")) {
      attributes.remove("Name");
    }
  }

  //
  // RouteName attribute
  //

  /**
   * Gets the route name for the feature.
   *
   * @return the route name
   */
  public String getRouteName() {
    return (String) attributes.get("RouteName");
  }

  /**
   * Sets the route name for the feature. A null or empty name removes the attribute.
   */
  public void setRouteName(String routeName) {
    if (routeName != null && routeName.length() > 0) {
      attributes.put("RouteName", routeName);
    } else if (attributes.containsKey("RouteName")) {
      attributes.remove("RouteName");
    }
  }

  //
  // Sequence attribute
  //

  /**
   * Gets the sequence of the stop.
   *
   * @return the sequence, or 0 if not set
   */
  public int getSequence() {
    // A missing entry reads as 0, which is also what a cleared sequence reads as, because the
    // setter never stores values below 1. A stored entry must be an Integer.
    Integer seq = (Integer) attributes.get("Sequence");
    return seq == null ? 0 : seq;
  }

  /**
   * Sets the sequence of the stop. A value that is not positive removes the attribute.
   *
   * @param sequence the sequence
   */
  public void setSequence(int sequence) {
    // Only positive values are stored. setSequence(3) puts 3, while setSequence(0) or
    // setSequence(-2) removes the key.
    if (sequence > 0) {
      attributes.put("Sequence", sequence);
    } else if (attributes.containsKey("Sequence")) {
      attributes.remove("Sequence");
    }
  }

  //
  // TimeWindowStart attribute
  //

  /**
   * Gets the earliest time that a site can be visited.
   *
   * @return the time, or 0 if not set
   */
  public long getTimeWindowStart() {
    Long time = (Long) attributes.get("TimeWindowStart");
    // An absent key returns 0L. A stored value must be a Long, which the setter ensures by
    // autoboxing.
    return time == null ? 0L : time;
  }

  /**
   * Sets the earliest time that a site can be visited. A value that is not positive removes the attribute.
   *
   * @param timeWindowStart the time
   */
  public void setTimeWindowStart(long timeWindowStart) {
    if (timeWindowStart > 0) {
      attributes.put("TimeWindowStart", timeWindowStart);
    } else if (attributes.containsKey("TimeWindowStart")) {
      attributes.remove("TimeWindowStart");
    }
  }

  //
  // TimeWindowEnd attribute
  //

  /**
   * Gets the latest time that a site can be visited.
   *
   * @return the time, or 0 if not set
   */
  public long getTimeWindowEnd() {
    Long time = (Long) attributes.get("TimeWindowEnd");
    return time == null ? 0L : time;
  }

  /**
   * Sets the latest time that a site can be visited. A value that is not positive removes the attribute.
   *
   * @param timeWindowEnd the time
   */
  public void setTimeWindowEnd(long timeWindowEnd) {
    // As with the start time, 0 and negative values remove the entry, so a stored window end is
    // never below 1.
    if (timeWindowEnd > 0) {
      attributes.put("TimeWindowEnd", timeWindowEnd);
    } else if (attributes.containsKey("TimeWindowEnd")) {
      attributes.remove("TimeWindowEnd");
    }
  }


}
