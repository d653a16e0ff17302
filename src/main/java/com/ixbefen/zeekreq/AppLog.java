/*
 * Keeps a short in-memory trail of the latest log messages alongside logcat. d and e write to the
 * platform log under a tag prefixed with "ZeekrEq/" and push the bare message, and tail joins the
 * kept messages into one line. Every access to the shared deque holds its lock.
 */
package com.ixbefen.zeekreq;

import android.util.Log;

import java.util.ArrayDeque;

/** 最近幾條除錯記錄。 */
public final class AppLog {
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    private static final int MAX = 4;

    private AppLog() {}

    public static void d(String tag, String msg) {
        Log.d("ZeekrEq/" + tag, msg);
        push(msg);
    }

    public static void e(String tag, String msg) {
        Log.e("ZeekrEq/" + tag, msg);
        push(msg);
    }

    private static void push(String msg) {
        synchronized (LINES) {
            // Oldest messages drop first once more than MAX (4) are held, so after a fifth push
            // the first one is gone.
            LINES.addLast(msg);
            while (LINES.size() > MAX) LINES.removeFirst();
        }
    }

    /** 最近幾條，用「｜」接成一行。 */
    public static String tail() {
        synchronized (LINES) {
            StringBuilder sb = new StringBuilder();
            for (String s : LINES) {
                // The separator goes only between messages, so a single kept message comes back
                // unchanged.
                if (sb.length() > 0) sb.append(" ｜ ");
                sb.append(s);
            }
            return sb.toString();
        }
    }
}
