/*
 * Checks whether a given reflective Method appears on the current thread's call stack by matching
 * a frame's class name and method name against it. The constructor registers a StackCacheListener
 * with the owning Config. When that config asks for stack caching, the first trace captured on
 * each thread is kept in a ThreadLocal and reused on later calls while it stays set. A method
 * whose name equals the excluded name decoded at class load is never reported as on the stack.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class CallStackChecker
{
  private Config owner;
  /**
   * Per-thread stack snapshot; null means no trace has been captured on this thread yet.
   */
  ThreadLocal<StackTraceElement[]> stackCache;
  private static final String excludedMethod;
  
  // Decodes the excluded method name.
  static {
    char[] chars = "".toCharArray();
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
          // The XOR key is chosen by position modulo 5, so the key sequence repeats every five
          // characters.
          switch (position % 5) {
            case 0:
              key = 83;
              break;
            case 1:
              key = 60;
              break;
            case 2:
              key = 26;
              break;
            case 3:
              key = 69;
              break;
            default:
              key = 125;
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
        excludedMethod = value;
        break;
      }
      phase = 0;
    }
  }
  
  public CallStackChecker(final Config owner) {
    this.stackCache = new ThreadLocal<StackTraceElement[]>();
    this.owner = owner;
    this.stackCache.set(null);
    owner.addListener(new StackCacheListener(this));
  }
  
  public boolean isOnCallStack(final Method method) {
    final boolean enforceTypeAndNullabilityCheck = RuntimeFlags.enforceTypeAndNullabilityCheck;
    StackTraceElement[] array;
    // With caching on, frames entered after the first capture on this thread are not seen; the
    // runtime flag forces a fresh trace anyway.
    if (this.owner.shouldCacheStack()) {
      if (this.stackCache.get() == null) {
        this.stackCache.set(Thread.currentThread().getStackTrace());
      }
      array = this.stackCache.get();
      if (enforceTypeAndNullabilityCheck) {
        array = Thread.currentThread().getStackTrace();
      }
    }
    else {
      array = Thread.currentThread().getStackTrace();
    }
    // This name returns false whatever the stack holds, even though a trace has already been
    // taken.
    if (method.getName().equals(CallStackChecker.excludedMethod)) {
      return false;
    }
    for (final StackTraceElement stackTraceElement : array) {
      // EntryPoint frames are skipped unless the runtime flag is set, and a match needs both names
      // equal, so every overload with that name matches. Example: method foo declared in class A
      // matches a frame A.foo at any depth.
      if ((!stackTraceElement.getClassName().equals(EntryPoint.class.getName()) || enforceTypeAndNullabilityCheck) && stackTraceElement.getClassName().equals(method.getDeclaringClass().getName()) && stackTraceElement.getMethodName().equals(method.getName())) {
        return true;
      }
      if (enforceTypeAndNullabilityCheck) {
        break;
      }
    }
    return false;
  }
}
