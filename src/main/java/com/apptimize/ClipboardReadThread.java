/*
 * Thread that fetches the primary clip into the caller's AtomicReference. The caller must start
 * the thread and wait for it to end, for example with join, before reading out. out stays null
 * when there is no clipboard service or no clip.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the clipboard on a thread of its own, which has the Looper that the clipboard service wants. */
final class ClipboardReadThread extends Thread {
    final Context context;
    final AtomicReference<ClipData> out;

    ClipboardReadThread(Context context, AtomicReference<ClipData> out) {
        this.context = context;
        this.out = out;
    }

    @Override
    public void run() {
        // Prepares a Looper only when the thread has none, since Looper.prepare throws if called
        // twice on one thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                out.set(clipboard.getPrimaryClip());
            }
        } catch (SecurityException e) {
            // A SecurityException from the clipboard service is logged, and out keeps its previous
            // value.
            Logger.warningForcedWithThrowable(AppEnvironment.TAG, e.getClass().getName(), e);
        }
    }
}
