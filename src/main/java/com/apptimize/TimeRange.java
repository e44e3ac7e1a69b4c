/*
 * Serializable value holding a start time, end time and duration as longs, all fixed at
 * construction. It offers package-level getters and a toJson that writes the three values into a
 * new JSONObject.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRange implements Serializable
{
  private final long startTime;
  private final long endTime;
  private final long duration;
  
  /**
   * Values are stored as given; nothing checks that duration equals end minus start or that start
   * precedes end.
   */
  TimeRange(final long startTime, final long endTime, final long duration) {
    super();
    this.startTime = startTime;
    this.endTime = endTime;
    this.duration = duration;
  }
  
  JSONObject toJson() throws JSONException {
    // Builds a new object on each call, so callers may change the result without affecting this
    // instance.
    final JSONObject instance = new JSONObject();
    instance.put("", this.startTime);
    instance.put("", this.endTime);
    instance.put("", this.duration);
    return instance;
  }
  
  long getStartTime() {
    return this.startTime;
  }
  
  long getEndTime() {
    return this.endTime;
  }
  
  long getDuration() {
    return this.duration;
  }
}
