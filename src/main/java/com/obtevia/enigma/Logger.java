/*
 * Hands each call unchanged to the android.util.Log method of the same level, so the app logs
 * through one class.
 */
package com.obtevia.enigma;

import android.util.Log;

/**
 * The app's log, handed on to android.util.Log.
 */
public class Logger {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Passing the throwable lets Log add its stack trace to the entry.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
