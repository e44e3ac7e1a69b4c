/*
 * String-keyed HashMap of checksum report fields, built from a MessageParams and a process name.
 * The constructor puts four entries: the process name, the message checksum, this process's
 * checksum, and one constant value. Keys and the constant come from a five-entry string table
 * decoded when the class loads.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessChecksumMap extends HashMap<String, Object> {
  private static final String[] strings;

  // Decodes the string table.
  static {
    // Five slots are filled in order 0 to 4, one decoding pass each, before strings is published.
    String[] decoded = new String[5];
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
                key = 124;
                break;
              case 1:
                key = 75;
                break;
              case 2:
                key = 109;
                break;
              case 3:
                key = 124;
                break;
              default:
                key = 111;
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
              target = decoded;
              slot = 4;
              encoded = "";
              step = 3;
              continue outer;
            case 3:
              target[slot] = value;
              strings = decoded;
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
  /**
   * Source of both checksum entries, kept as a field after construction; it must not be null.
   */
  final MessageParams report;
  final String processName;

  ProcessChecksumMap(MessageParams report, String processName) {
    super();
    this.report = report;
    this.processName = processName;
    // Here strings[3] is a stored value rather than a key, placed under strings[1].
    put(strings[1], strings[3]);
    put(strings[0], this.processName);
    put(strings[4], this.report.msgChecksum);
    put(strings[2], this.report.myChecksum);
  }
}
