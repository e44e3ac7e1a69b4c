/*
 * Holds the values for one event (name, start, end and timestamp times, duration, elapsed time and
 * a parameter map) until a concrete subclass turns them into an entry through build(). The type
 * parameter T is the subclass itself: every setter stores its value and returns self(), so chained
 * calls keep the subclass type. The owner is fixed at construction, and the other fields stay at
 * null or zero until they are set.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * T must be the subclass itself so that self() can return it without a cast; E is the entry type
 * that build() produces.
 */
public abstract class AbstractEventBuilder<T extends AbstractEventBuilder<T, E>, E extends Entry> implements Serializable {
  private static final long serialVersionUID = 0L;

  private final BuilderOwner owner;

  private String name;
  private long startTime;
  private long endTime;
  private long duration;
  private long elapsed;

  private long timestamp;
  /**
   * The map is stored by reference exactly as passed, and stays null until setParams is called.
   */
  private Map<String, Object> params;

  public AbstractEventBuilder(BuilderOwner owner) {
    this.owner = owner;
  }

  /**
   * Subclasses return this; each setter depends on it to keep calls chained.
   */
  protected abstract T self();

  public BuilderOwner getOwner() { return owner; }

  public T setName(String name) {
    this.name = name;
    return self();
  }

  public T setStartTime(long time) {
    this.startTime = time;
    return self();
  }

  public T setEndTime(long time) {
    this.endTime = time;
    return self();
  }

  public T setDuration(long duration) {
    this.duration = duration;
    return self();
  }

  public T setElapsed(long elapsed) {
    this.elapsed = elapsed;
    return self();
  }

  public T setTimestamp(long time) {
    this.timestamp = time;
    return self();
  }

  public T setParams(Map<String, Object> params) {
    this.params = params;
    return self();
  }

  public Map<String, Object> getParams() {
    return this.params;
  }

  /**
   * Subclasses read the stored values through the getters below to make the entry.
   */
  public abstract E build();

  public String getName() { return name; }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public long getTimestamp() { return timestamp; }
  public long getDuration() { return duration; }
  public long getElapsed() { return elapsed; }

}
