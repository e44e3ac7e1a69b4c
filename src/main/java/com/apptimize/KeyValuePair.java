/*
 * Immutable pair of a key string and a value string.
 */
package com.apptimize;

public class KeyValuePair
{
  public final String key;
  public final String value;
  
  public KeyValuePair(final String key, final String value) {
    super();
    this.key = key;
    this.value = value;
  }
}
