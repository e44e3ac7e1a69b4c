/*
 * Holds one named DefaultSettings state and keeps it in step through a proxy registered on the
 * config's hub at construction. Each setState rebuilds the state with this store's name, notifies
 * the listener if one is set, then forwards the new state with a checksum through the proxy if it
 * exists. The checksum is a hash of the JSON encoding of the stored state. reset merges the RESET
 * defaults into the current state and goes through setState, so it triggers the same notification
 * and forwarding. The sync, pause and resume hooks do nothing.
 */
package com.apptimize;

import org.json.JSONException;

public class ConfigStore implements SyncComponent
{
  private Config config;
  private String name;
  private DefaultSettings state;
  private ReportSender listener;
  /**
   * Stays null when the reflective lookup in the constructor fails; setState then skips
   * forwarding.
   */
  private ProxyInstance request;
  private static final String[] strings;
  private static final String TAG;
  
  public ConfigStore(final Config config, final String name)
  {
    this.config = config;
    this.name = name;
    // Starts from INITIAL with this store's name, so getState returns a built state from
    // construction on.
    final DefaultSettingsBuilder builder = new DefaultSettingsBuilder(DefaultSettings.INITIAL);
    builder.setName(this.name);
    this.state = builder.build();
    try
    {
      // The registered method is looked up by reflection with one DefaultSettings parameter; a
      // NoSuchMethodException is logged rather than thrown, leaving the proxy null.
      this.request = new ProxyBuilder(this).register(ConfigStore.strings[3], ConfigStore.class.getDeclaredMethod("", DefaultSettings.class)).build(config.getHub());
    }
    catch (NoSuchMethodException ex) {
      Logger.errorForcedWithThrowable(ConfigStore.TAG, ConfigStore.strings[2], ex);
    }
  }
  
  @Override
  public long checksum() {
    try {
      // A JSONException is reported as CHECKSUM_ERROR and 0 is returned, so a result of 0 can come
      // from either a failure or a real hash.
      return ChecksumCalculator.calculate(JsonEncoder.encode(this.state.toJson()));
    }
    catch (JSONException ex) {
      this.config.getEvents().report(EventType.CHECKSUM_ERROR, ex);
      return 0L;
    }
  }
  
  @Override
  public void sync() {
  }
  
  @Override
  public void onPause() {
  }
  
  @Override
  public void onResume() {
  }
  
  public synchronized void reset() {
    // Builds on the current state, so fields that RESET does not cover keep their values.
    final DefaultSettingsBuilder builder = new DefaultSettingsBuilder(this.state);
    builder.merge(DefaultSettings.RESET);
    builder.setName(this.name);
    this.setState(builder.build());
  }
  
  public synchronized void setState(final DefaultSettings state) {
    // The name is forced onto the incoming state, so a state built with another name is stored
    // under this store's name.
    final DefaultSettingsBuilder builder = new DefaultSettingsBuilder(state);
    builder.setName(this.name);
    this.state = builder.build();
    if (this.listener != null) {
      this.listener.onChanged();
    }
    // The proxy gets the caller's argument as passed, while the checksum comes from the renamed
    // stored copy.
    if (this.request != null) this.request.call(ConfigStore.strings[1], this.checksum(), new Object[] { state });
  }
  
  Config getConfig() {
    return this.config;
  }

  public synchronized DefaultSettings getState() {
    return this.state;
  }
  
  public synchronized void setListener(final ReportSender listener) {
    // Only one listener is held; a second call logs an error and then replaces the earlier one.
    if (this.listener != null) {
      Logger.error(ConfigStore.TAG, ConfigStore.strings[0]);
    }
    this.listener = listener;
  }
  
  // Decodes the string table.
  static {
    // Four slots are filled in order 0 to 3, one decoding pass each, before strings and TAG are
    // published.
    String[] decoded = new String[4];
    String[] target = decoded;
    int slot = 0;
    String encoded = "";
    int step = -1;
    outer:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int phase;
      if (length == 1) {
        phase = 0;
      } else {
        phase = 1;
      }
      while (true) {
        if (phase == 0) {
          char[] work = buffer;
          int index = position;
          while (true) {
            char ch = work[index];
            int key;
            // The key is chosen by position modulo 5 and repeats every five characters.
            switch (position % 5) {
              case 0:
                key = 49;
                break;
              case 1:
                key = 60;
                break;
              case 2:
                key = 85;
                break;
              case 3:
                key = 32;
                break;
              default:
                key = 36;
                break;
            }
            work[index] = (char) (ch ^ key);
            position++;
            if ((limit = limit) != 0) {
              break;
            }
            work = buffer;
            index = limit;
          }
          phase = 1;
          continue;
        }
        if ((limit = limit) <= position) {
          String value = new String(buffer).intern();
          int remaining = limit;
          switch (current) {
            case 0:
              target[slot] = value;
              target = decoded;
              slot = 2;
              encoded = "";
              step = 1;
              continue outer;
            case 1:
              target[slot] = value;
              target = decoded;
              slot = 3;
              encoded = "";
              step = 2;
              continue outer;
            case 2:
              target[slot] = value;
              strings = decoded;
              TAG = ConfigStore.class.getSimpleName();
              break outer;
            default:
              target[slot] = value;
              target = decoded;
              slot = 1;
              encoded = "";
              step = 0;
              continue outer;
          }
        }
        phase = 0;
      }
    }
  }
}
