/*
 * Parses a response status line into its three-digit code and the message after it, and prints it
 * back as the code followed by the message.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A response status line holding a status code and a message.
 * <p/>
 * <p>This class is immutable.
 */
public final class StatusLine {
  /**
   * Filled once by the static block; parse uses two entries as the accepted line prefixes and the
   * rest as exception message prefixes.
   */
  private static final String[] STRINGS;

  public final int code;
  public final String message;

  static {
    String[] strings = new String[7];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    STRINGS = strings;
  }

  // Removes the XOR mask from an entry of the string table
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 63;
          break;
        case 1:
          mask = 125;
          break;
        case 2:
          mask = 18;
          break;
        case 3:
          mask = 117;
          break;
        default:
          mask = 125;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    // Interning makes equal decoded entries share one String instance.
    return new String(chars).intern();
  }

  public StatusLine(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * Parses a status line, returning null for a null input.
   */
  public static StatusLine parse(String statusLine) {
    try {
      if (statusLine == null) {
        return null;
      }
      int codeStart;
      // With this prefix, character 8 must be a space and the code starts at index 9; a line
      // shorter than nine characters is rejected.
      if (statusLine.startsWith(STRINGS[6])) {
        if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
          throw new ProtocolException(STRINGS[5] + statusLine);
        }
        codeStart = 9;
      } else if (statusLine.startsWith(STRINGS[4])) {
        codeStart = 4;
      } else {
        throw new ProtocolException(STRINGS[1] + statusLine);
      }
      // Three characters are needed for the code: from index 9 the line must be at least 12
      // characters long.
      if (statusLine.length() < codeStart + 3) {
        throw new ProtocolException(STRINGS[2] + statusLine);
      }
      int code;
      try {
        // With codeStart 9 the code is the characters at indexes 9, 10 and 11.
        code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
      } catch (NumberFormatException e) {
        throw new ProtocolException(STRINGS[0] + statusLine);
      }

      String message = "";
      // A line that ends right after the code gets an empty message; otherwise the next character
      // must be a space, and the message starts at codeStart + 4, index 13 in the example.
      if (statusLine.length() > codeStart + 3) {
        if (statusLine.charAt(codeStart + 3) != ' ') {
          throw new ProtocolException(STRINGS[3] + statusLine);
        }
        message = statusLine.substring(codeStart + 4);
      }

      return new StatusLine(code, message);
    } catch (ProtocolException e) {
      // ProtocolException is checked, so it is rethrown through sneakyThrow, and parse can still
      // declare no exceptions.
      throw sneakyThrow(e);
    }
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(code);
    // The message can be null only when it comes through the constructor, since parse always sets
    // one; in that case only the code is printed.
    if (message != null) {
      result.append(' ').append(message);
    }
    return result.toString();
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
