/*
 * Installs interception hooks on methods of PopupWindow and Dialog during construction and keeps a
 * list of DismissListener objects. Each hook object is given this instance. Each pair of installs
 * runs between ApptimizeCore.isControllerReady and ApptimizeCore.releaseController. The release
 * sits in a finally block, so it runs even when a lookup throws.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class WindowDismissHooks {
    List<DismissListener> listeners = new ArrayList();
    private Config config;
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };
    static final String TAG = WindowDismissHooks.class.getSimpleName();

    public WindowDismissHooks(TaskExecutor taskExecutor, Config config) {
        // config must be assigned before the hook methods run, because their error paths report
        // through it.
        this.config = config;
        hookPopupWindow();
        hookDialog();
    }

    public void addListener(DismissListener dismissListener) {
        this.listeners.add(dismissListener);
    }

    private void hookPopupWindow() {
        ApptimizeCore.isControllerReady();
        try {
            // Both installs share one try, so if the first method lookup fails, the second hook of
            // the pair is not installed either; the failure is reported as an ERROR event and
            // logged, and construction continues.
            try {
                // The first lookup wants a PopupWindow method taking WindowManager.LayoutParams;
                // the second wants one with no parameters, as do both Dialog lookups.
                ApptimizeCore.hookIfAbsent(PopupWindow.class.getDeclaredMethod(strings[5], WindowManager.LayoutParams.class), new PopupLayoutHook(this));
                ApptimizeCore.hookIfAbsent(PopupWindow.class.getDeclaredMethod(strings[3], new Class[0]), new PopupDismissHook(this));
            } catch (NoSuchMethodException e) {
                this.config.getEvents().report(EventType.ERROR, e);
                Logger.errorWithThrowable(TAG, strings[4], e);
            }
        } finally {
            ApptimizeCore.releaseController();
        }
    }

    private void hookDialog() {
        ApptimizeCore.isControllerReady();
        try {
            try {
                ApptimizeCore.hookIfAbsent(Dialog.class.getDeclaredMethod(strings[1], new Class[0]), new DialogShowHook(this));
                ApptimizeCore.hookIfAbsent(Dialog.class.getDeclaredMethod(strings[0], new Class[0]), new DialogDismissHook(this));
            } catch (NoSuchMethodException e) {
                this.config.getEvents().report(EventType.ERROR, e);
                Logger.errorWithThrowable(TAG, strings[2], e);
            }
        } finally {
            ApptimizeCore.releaseController();
        }
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
