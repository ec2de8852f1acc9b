package com.esri.core.map;

/**
 * Represents a date-time attribute data (creation or edit action) descriptor.
 */
public class EditInfo {
  private static final int MILLIS_PER_MINUTE = 60000;
  private static final int MILLIS_PER_HOUR = 3600000;
  private static final int MILLIS_PER_DAY = 86400000;
  private static final int MILLIS_PER_WEEK = 604800000;

  public static enum ACTION_TYPE {
    CREATION, EDIT
  }

  public static enum DATE_DISPLAY_PATTERN {
    MINUTE, MINUTES, SECONDS, HOUR, HOURS, WEEKDAY, FULL
  }

  ACTION_TYPE action;
  String userId;
  long dateValue;

  public EditInfo(String userId, long dateValue, ACTION_TYPE action) {
    this.userId = userId;
    this.dateValue = dateValue;
    this.action = action;
  }

  /**
   * Returns the action type. Values can be either CREATION or EDIT.
   * 
   * @return the action type.
   */
  public ACTION_TYPE getAction() {
    return action;
  }

  /**
   * Returns the ID of the user that acted upon the feature.
   * 
   * @return the user ID.
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Returns the time the user acted upon the feature as a java long value.
   * Long.MIN_VALUE stands for a date that is not available.
   * 
   * @return the time the user acted upon the feature.
   * 
   */
  public long getDateValue() {
    return dateValue;
  }

  public DATE_DISPLAY_PATTERN getDisplayPattern() {
    if (dateValue == Long.MIN_VALUE)
      return DATE_DISPLAY_PATTERN.SECONDS;

    long now = System.currentTimeMillis();
    DATE_DISPLAY_PATTERN result = DATE_DISPLAY_PATTERN.SECONDS;
    long delta = now - dateValue;

    if (delta < MILLIS_PER_MINUTE) { // less than a min ago
      result = DATE_DISPLAY_PATTERN.SECONDS;
    } else if (MILLIS_PER_MINUTE <= delta && delta < 2 * MILLIS_PER_MINUTE) { // 1
                                                                              // to
                                                                              // 2
                                                                              // min
                                                                              // ago
      result = DATE_DISPLAY_PATTERN.MINUTE;
    } else if (delta < MILLIS_PER_HOUR) { // 2 - 60 min ago
      result = DATE_DISPLAY_PATTERN.MINUTES;
    } else if (MILLIS_PER_HOUR <= delta && delta < 2 * MILLIS_PER_HOUR) { // 1
                                                                          // to
                                                                          // 2
                                                                          // hours
                                                                          // ago
      result = DATE_DISPLAY_PATTERN.HOUR;
    } else if (delta < MILLIS_PER_DAY) { // 2 - 24 hours ago
      result = DATE_DISPLAY_PATTERN.HOURS;
    } else if (MILLIS_PER_DAY <= delta && delta < MILLIS_PER_WEEK) { // 1 day,
                                                                     // but less
                                                                     // than a
                                                                     // week
      result = DATE_DISPLAY_PATTERN.WEEKDAY;
    } else {
      result = DATE_DISPLAY_PATTERN.FULL;
    }

    return result;
  }
}
