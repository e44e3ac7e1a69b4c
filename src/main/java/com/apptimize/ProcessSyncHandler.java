/*
 * Coordinates keyed state between app processes through Android Messengers. getMessenger starts a
 * BackgroundLooper and hands incoming messages to a ThreadMessageHandler on it, which feeds the
 * handle methods below. Registration records a client's pid and reply Messenger and replays cached
 * broadcasts. Requests apply a remote call to the local proxy and compare checksums, broadcasts
 * are forwarded to clients and cached, and acquire and release guard one integer token.
 * notifyChange tells other clients that a key changed, then forgets that key's senders. Message
 * codes are 1 update, 2 broadcast, 3 acquire reply, 4 register ack and 5 stop.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessSyncHandler extends MessengerHost
{
  private final Context context;
  private final ProcessHub hub;
  private final int pid;
  private final HttpConfig store;
  /**
   * Pids of registered clients; a pid that no longer appears among running processes is dropped
   * together with its messenger.
   */
  private Set<Integer> activePids;
  private Map<Integer, Messenger> clientMessengers;
  /**
   * Last broadcast bundle for each pair of bundle strings, replayed to clients when they register.
   */
  private Map<String, Bundle> cachedBundles;
  private Messenger messenger;
  private BackgroundLooper sessionHandler;
  private boolean stopped;
  /**
   * For each key, the pids that sent requests for it since the last notifyChange for that key.
   */
  private Map<String, Set<Integer>> pidsByKey;
  /**
   * Token of the current lock holder; 0 means free.
   */
  private int activeToken;
  static final String TAG;
  static final String[] strings;
  
  public ProcessSyncHandler(final ProcessHub hub, final Context context, final HttpConfig store) {
    super();
    this.activePids = new HashSet<Integer>();
    this.clientMessengers = new HashMap<Integer, Messenger>();
    this.cachedBundles = new HashMap<String, Bundle>();
    this.messenger = null;
    this.stopped = false;
    this.pidsByKey = new HashMap<String, Set<Integer>>();
    this.activeToken = 0;
    this.hub = hub;
    this.context = context;
    this.store = store;
    // This process's pid, used to tell this process's own requests and entries from other clients.
    this.pid = android.os.Process.myPid();
  }
  
  @Override
  public Messenger getMessenger() {
    // The looper and handler are created once; later calls return the same Messenger.
    if (this.messenger == null) {
      this.sessionHandler = BackgroundLooper.create();
      this.messenger = new Messenger(new ThreadMessageHandler(this, this.sessionHandler.getLooper()));
    }
    return this.messenger;
  }
  
  private Set<Integer> getPidsFor(final String s) {
    // Creates an empty set on first use, so callers always get a live set to add to or clear.
    if (!this.pidsByKey.containsKey(s)) {
      this.pidsByKey.put(s, new HashSet<Integer>());
    }
    return this.pidsByKey.get(s);
  }
  
  // Retries up to three times while the transaction is too large.
  private void sendSafely(final Messenger messenger, final Message message) {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    boolean retry = true;
    // Only a TransactionTooLargeException sets retry, after a 30 ms sleep; any other
    // RemoteException is logged and ends the loop. A too-large failure on the third attempt ends
    // the loop without a log.
    for (int attempt = 0; retry && attempt < 3; ++attempt) {
      retry = false;
      try {
        messenger.send(message);
      }
      catch (RemoteException ex) {
        handled: {
          if (TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
            retry = true;
            try {
              Thread.sleep(30L);
              break handled;
            }
            catch (InterruptedException ex2) {
              if (apptimizeTest == 0) {
                break handled;
              }
            }
          }
          Logger.errorForcedWithThrowable(ProcessSyncHandler.TAG, ProcessSyncHandler.strings[6], ex);
        }
      }
      if (apptimizeTest != 0) {
        break;
      }
    }
  }
  
  @Override
  public void handleRequest(final Message message) {
    // The bundle carries the key, method name, sender checksum, serialized arguments and sender
    // pid.
    final Bundle data = message.getData();
    final String key = data.getString(ProcessSyncHandler.strings[3]);
    final String methodName = data.getString(ProcessSyncHandler.strings[5]);
    final long remoteChecksum = data.getLong(ProcessSyncHandler.strings[0]);
    final Object[] args = (Object[])data.getSerializable(ProcessSyncHandler.strings[2]);
    final ProxyInstance proxy = this.hub.getProxy(key);
    final int senderPid = data.getInt(ProcessSyncHandler.strings[4]);
    // The sender is recorded before the check, so it counts toward the key's set of senders.
    this.getPidsFor(key).add(senderPid);
    // A request from this process's own pid skips applyRemote and only triggers the target's sync.
    if (senderPid != this.pid) {
      final long localChecksum = proxy.applyRemote(methodName, args);
      // A mismatch is reported only while the sender is the key's sole recorded pid; adding this
      // pid then raises the size to 2. Example: pid 200 sends twice with checksum 5 while the
      // local result is 7. The first call reports and leaves {200, self}; the second sees size 2
      // and stays silent until notifyChange clears the set.
      if (this.getPidsFor(key).size() == 1 && remoteChecksum != localChecksum) {
        this.getPidsFor(key).add(this.pid);
        Logger.warning(ProcessSyncHandler.TAG, String.format(ProcessSyncHandler.strings[1], methodName, key, Arrays.toString(args), remoteChecksum, localChecksum));
        this.store.report(EventType.CHECKSUM_MISMATCH, new MessageParams(this, key, methodName, args, remoteChecksum, localChecksum));
      }
    }
    // Runs for every request, from this process or another.
    proxy.getTarget().sync();
  }
  
  @Override
  public void handleBroadcast(final Message message) {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    final Message copy = Message.obtain(message);
    // The forwarded copy is tagged as a broadcast (what 2), and each client receives its own copy
    // from Message.obtain.
    copy.what = 2;
    // Pruning first keeps sends away from processes that are no longer running.
    this.pruneDeadProcesses();
    for (final Map.Entry<Integer, Messenger> entry : this.clientMessengers.entrySet()) {
      this.sendSafely(entry.getValue(), Message.obtain(copy));
      if (apptimizeTest != 0) {
        break;
      }
    }
    final Bundle data = message.getData();
    final String suffix = data.getString(ProcessSyncHandler.strings[13]);
    // The original bundle is cached; a later broadcast with the same two strings replaces it.
    this.cachedBundles.put(data.getString(ProcessSyncHandler.strings[12]) + "" + suffix, data);
  }
  
  final void handleAcquire(final Message message) {
    final Message reply = Message.obtain();
    reply.what = 3;
    reply.arg1 = 0;
    // Granted when the token is free or already held by the same token. Example: the token is 0,
    // so acquire 7 is granted and 7 holds it. Acquire 9 then gets arg1 0, and acquire 7 again is
    // granted. An acquire with arg1 0 while free is granted but leaves the token at 0.
    if (this.activeToken == message.arg1 || this.activeToken == 0) {
      this.activeToken = message.arg1;
      reply.arg1 = 1;
    }
    // The reply (what 3) carries arg1 1 for granted or 0 for refused and goes to the sender's
    // replyTo.
    this.sendSafely(message.replyTo, reply);
  }
  
  final void handleRelease(final Message message) {
    // Only the holder's token frees the lock; any other release is ignored.
    if (this.activeToken == message.arg1) {
      this.activeToken = 0;
    }
  }
  
  final void stop() {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    // The stop message (what 5) is sent to the registered clients only once; clients that register
    // later get it from handleRegister.
    if (!this.stopped) {
      this.stopped = true;
      final Message stopMessage = Message.obtain();
      stopMessage.what = 5;
      final Iterator<Map.Entry<Integer, Messenger>> iterator = this.clientMessengers.entrySet().iterator();
      while (iterator.hasNext()) {
        this.sendSafely(iterator.next().getValue(), Message.obtain(stopMessage));
        if (apptimizeTest != 0) {
          break;
        }
      }
    }
  }
  
  private void pruneDeadProcesses() {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    // When the process list is null, a warning is logged and nothing is pruned.
    final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager)this.context.getSystemService(ProcessSyncHandler.strings[11])).getRunningAppProcesses();
    if (runningAppProcesses == null) {
      Logger.warning(ProcessSyncHandler.TAG, ProcessSyncHandler.strings[10]);
      return;
    }
    final HashSet<Integer> livePids = new HashSet<Integer>();
    for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
      livePids.add(runningAppProcessInfo.pid);
      if (apptimizeTest != 0) {
        break;
      }
    }
    final Iterator<Integer> iterator = this.activePids.iterator();
    while (iterator.hasNext()) {
      final Integer candidate = iterator.next();
      // Removal goes through the iterator so iteration stays valid, and the same pid's messenger
      // is dropped so no further sends target it.
      if (!livePids.contains(candidate)) {
        iterator.remove();
        this.clientMessengers.remove(candidate);
      }
      if (apptimizeTest != 0) {
        break;
      }
    }
  }
  
  private boolean isOnlyPid(final int i, final String s) {
    // getPidsFor creates an empty set for an unseen key as a side effect.
    return this.getPidsFor(s).size() == 1 && this.getPidsFor(s).contains(i);
  }
  
  @Override
  public void notifyChange(final String key, final long checksum) {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    this.pruneDeadProcesses();
    final Bundle data = new Bundle();
    data.putString(ProcessSyncHandler.strings[9], key);
    data.putLong(ProcessSyncHandler.strings[8], checksum);
    final Message update = Message.obtain();
    update.what = 1;
    update.setData(data);
    final Iterator<Map.Entry<Integer, Messenger>> iterator = this.clientMessengers.entrySet().iterator();
    while (iterator.hasNext()) {
      final Map.Entry<Integer, Messenger> entry = iterator.next();
      final boolean isSelf = entry.getKey().equals(this.pid);
      // Skips this process's own entry and any client that is the key's only recorded sender.
      // Example: with senders {300}, client 300 is skipped and client 400 is sent the update (what
      // 1) with the key and checksum.
      if ((!isSelf || apptimizeTest != 0) && (!this.isOnlyPid(entry.getKey(), key) || apptimizeTest != 0)) {
        this.sendSafely(entry.getValue(), Message.obtain(update));
        if (apptimizeTest != 0) {
          break;
        }
      }
    }
    // Clearing the set restarts the count of senders for the key, which lets handleRequest report
    // a mismatch again.
    this.getPidsFor(key).clear();
  }
  
  public void handleRegister(final Message message) {
    final int apptimizeTest = ProcessHub.apptimizeTest;
    final Bundle data = message.getData();
    final int clientPid = data.getInt(ProcessSyncHandler.strings[7]);
    this.activePids.add(clientPid);
    // A later registration from the same pid replaces its reply Messenger.
    this.clientMessengers.put(clientPid, message.replyTo);
    final Message ack = Message.obtain();
    // The acknowledgement (what 4) is sent before any stop or replay message.
    ack.what = 4;
    this.sendSafely(message.replyTo, ack);
    // Once stopped, a new client gets the stop message and no cached replay.
    if (this.stopped) {
      final Message stopMessage = Message.obtain();
      stopMessage.what = 5;
      this.sendSafely(message.replyTo, stopMessage);
      if (apptimizeTest == 0) {
        return;
      }
    }
    // Replays every cached broadcast as what 2, so a late client catches up on earlier broadcasts.
    final Iterator<Map.Entry<String, Bundle>> iterator = this.cachedBundles.entrySet().iterator();
    while (iterator.hasNext()) {
      final Bundle cached = iterator.next().getValue();
      final Message replay = Message.obtain();
      replay.what = 2;
      replay.setData(cached);
      this.sendSafely(message.replyTo, replay);
      if (apptimizeTest != 0) {
        break;
      }
    }
  }
  
  // Decodes the string table.
  static {
    // Fourteen slots are filled in order 0 to 13, one decoding pass each, before strings and TAG
    // are published.
    String[] decoded = new String[14];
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
                key = 82;
                break;
              case 1:
                key = 7;
                break;
              case 2:
                key = 25;
                break;
              case 3:
                key = 9;
                break;
              default:
                key = 49;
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
              target = decoded;
              slot = 5;
              encoded = "";
              step = 4;
              continue outer;
            case 4:
              target[slot] = value;
              target = decoded;
              slot = 6;
              encoded = "";
              step = 5;
              continue outer;
            case 5:
              target[slot] = value;
              target = decoded;
              slot = 7;
              encoded = "";
              step = 6;
              continue outer;
            case 6:
              target[slot] = value;
              target = decoded;
              slot = 8;
              encoded = "";
              step = 7;
              continue outer;
            case 7:
              target[slot] = value;
              target = decoded;
              slot = 9;
              encoded = "";
              step = 8;
              continue outer;
            case 8:
              target[slot] = value;
              target = decoded;
              slot = 10;
              encoded = "";
              step = 9;
              continue outer;
            case 9:
              target[slot] = value;
              target = decoded;
              slot = 11;
              encoded = "";
              step = 10;
              continue outer;
            case 10:
              target[slot] = value;
              target = decoded;
              slot = 12;
              encoded = "";
              step = 11;
              continue outer;
            case 11:
              target[slot] = value;
              target = decoded;
              slot = 13;
              encoded = "";
              step = 12;
              continue outer;
            case 12:
              target[slot] = value;
              strings = decoded;
              TAG = ProcessSyncHandler.class.getSimpleName();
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
