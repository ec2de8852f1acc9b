/*
 * Represents a closed time range between two Calendar instances and answers whether a date or
 * another range falls inside or overlaps it. offset builds a new range by shifting both ends
 * through addOffset, which works on clones, so the receiver is left unchanged. The constructors go
 * through the setters. equals, hashCode and toString all read both ends.
 */
package com.esri.core.map;

import java.util.Calendar;

/**
 * Defines a start and end time used for limiting data returned by queries and
 * identify operations and for time-based rendering of layer data.
 * <p>
 * The start and end times have to be Calendar instances.
 */
public class TimeExtent {

  private Calendar startDate;
  private Calendar endDate;

  /**
   * Creates a time extent with start date and end date set to given date.
   * 
   * @param date
   *          the date
   */
  public TimeExtent(Calendar date) {
    // Both ends refer to the same Calendar object, so changing it through either getter moves both
    // ends.
    this(date, date);
  }

  /**
   * Creates a time extent with given start date and end date
   * 
   * @param startDate
   *          the start date
   * @param endDate
   *          the end date
   */
  public TimeExtent(Calendar startDate, Calendar endDate) {
    setStartDate(startDate);
    setEndDate(endDate);
  }

  /**
   * Returns the start date
   * 
   * @return start date
   */
  public Calendar getStartDate() {
    return startDate;
  }

  /**
   * Sets the start date.
   * 
   * @param startDate
   *          the start date
   */
  public void setStartDate(Calendar startDate) {
    this.startDate = startDate;
  }

  /**
   * Returns the end date
   * 
   * @return the end date
   */
  public Calendar getEndDate() {
    return endDate;
  }

  /**
   * Sets the end date.
   * 
   * @param endDate
   *          the end date
   */
  public void setEndDate(Calendar endDate) {
    this.endDate = endDate;
  }

  /**
   * Checks whether time extent intersects with given date.
   * 
   * @param date
   *          the date
   * @return true if time extent intersects with given date. Otherwise returns
   *         false.
   */
  public boolean intersects(Calendar date) {
    boolean result = false;
    // A null date or a null end on this range makes the answer false rather than throwing.
    if (date != null && this.startDate != null && this.endDate != null) {
      // compareTo below 1 means at most 0, so both bounds are inclusive: for a range from 10 to 20
      // ms, a date at 20 ms intersects.
      result = this.startDate.compareTo(date) < 1
          && this.endDate.compareTo(date) > -1;
    }

    return result;
  }

  /**
   * Checks whether time extent intersects with given time extent.
   * 
   * @param timeExtent
   *          the time extent
   * @return true if time extent intersects with given time extent. Otherwise
   *         returns false.
   */
  public boolean intersects(TimeExtent timeExtent) {
    boolean result = false;
    if (timeExtent != null && timeExtent.startDate != null
        && timeExtent.endDate != null && this.startDate != null
        && this.endDate != null) {
      // Two closed ranges overlap when each starts no later than the other ends; ranges from 10 to
      // 20 and from 20 to 30 share the point 20 and so intersect.
      result = timeExtent.startDate.compareTo(this.endDate) <= 0
          && timeExtent.endDate.compareTo(this.startDate) >= 0;
    }

    return result;
  }

  /**
   * Offsets time extent by the specified parameters.
   * 
   * @return time extent offset
   */
  public TimeExtent offset(int years, int months, int days) {
    // Shifts only by date fields; the time-of-day amounts are passed as zero.
    return offset(years, months, days, 0, 0, 0, 0);
  }

  /**
   * Offsets time extent by the specified parameters.
   * 
   * @return time extent offset
   */
  public TimeExtent offset(int hours, int minutes, int seconds, int milliseconds) {
    return offset(0, 0, 0, hours, minutes, seconds, milliseconds);
  }

  /**
   * Offsets time extent by the specified parameters.
   * 
   * @param years
   * @param months
   * @param days
   * @param hours
   * @param minutes
   * @param seconds
   * @param milliseconds
   * @return time extent offset
   */
  public TimeExtent offset(int years, int months, int days, int hours,
      int minutes, int seconds, int milliseconds) {
    // Both ends get the same calendar shift, so the length in milliseconds can still change when
    // month ends clamp differently for start and end.
    Calendar startDate = addOffset(this.startDate, years, months, days, hours,
        minutes, seconds, milliseconds);
    Calendar endDate = addOffset(this.endDate, years, months, days, hours,
        minutes, seconds, milliseconds);

    return new TimeExtent(startDate, endDate);
  }

  /**
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TimeExtent other = (TimeExtent) obj;
    if (!startDate.equals(other.startDate))
      return false;
    if (!endDate.equals(other.endDate))
      return false;

    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((startDate == null) ? 0 : startDate.hashCode());
    result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
    return result;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    String str = null;
    if (startDate.equals(endDate)) {
      // Equal ends print as one millisecond count; otherwise both counts are joined, as in "1000,
      // 2000".
      str = new Long(startDate.getTimeInMillis()).toString();
    }
    else {
      str = String.format("%d, %d", new Long(startDate.getTimeInMillis()),
          new Long(endDate.getTimeInMillis()));
    }
    return str;
  }

  private Calendar addOffset(Calendar calendar, int years, int months,
      int days, int hours, int mins, int secs, int millis) {
    // Cloning keeps the source Calendar untouched. The fields are added from largest to smallest,
    // and the order matters: in a non-leap year, January 30 plus one month and one day gives
    // February 28 and then March 1, whereas adding the day first would end on February 28.
    Calendar result = (Calendar) calendar.clone();

    result.add(Calendar.YEAR, years);
    result.add(Calendar.MONTH, months);
    result.add(Calendar.DATE, days);
    result.add(Calendar.HOUR, hours);
    result.add(Calendar.MINUTE, mins);
    result.add(Calendar.SECOND, secs);
    result.add(Calendar.MILLISECOND, millis);

    return result;
  }
}
