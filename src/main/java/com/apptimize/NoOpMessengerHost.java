/*
 * MessengerHost that ignores every change notice, request and broadcast and only supplies a
 * Messenger.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class NoOpMessengerHost extends MessengerHost
{
  private Messenger messenger;
  
  public NoOpMessengerHost() {
    this.messenger = null;
  }
  
  @Override
  public void notifyChange(final String key, final long checksum) {
  }
  
  @Override
  public Messenger getMessenger() {
    // Created on first call and reused; new Handler() binds to the calling thread's Looper, so
    // that first call must run on a thread that has one.
    if (this.messenger == null) {
      this.messenger = new Messenger(new Handler());
    }
    return this.messenger;
  }
  
  @Override
  public void handleRequest(final Message message) {
  }
  
  @Override
  public void handleBroadcast(final Message message) {
  }
}
