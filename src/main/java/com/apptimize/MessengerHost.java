/*
 * Contract for a host that supplies an Android Messenger, handles request and broadcast messages,
 * and is told of a keyed change along with its checksum.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerHost
{
  abstract void notifyChange(String key, long checksum);
  
  abstract Messenger getMessenger();
  
  abstract void handleRequest(Message message);
  
  abstract void handleBroadcast(Message message);
}
