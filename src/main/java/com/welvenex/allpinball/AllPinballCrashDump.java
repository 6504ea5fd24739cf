/*
 * Turns any uncaught exception into a crash report made of the application's environment lines
 * followed by the stack trace. The report is posted as one string to the handler given at
 * construction, under the send-crash-report message code.
 */
package com.welvenex.allpinball;

import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: builds the crash log (run-time environment info and the
 * exception's stack trace) and hands it to the application handler, which asks the user whether to
 * send it.
 */
public class AllPinballCrashDump implements Thread.UncaughtExceptionHandler {
    private Handler mHandler;

    public AllPinballCrashDump(Handler handler) {
        mHandler = handler;
    }

    @Override public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter log = new StringWriter();
        PrintWriter pw = new PrintWriter(log);
        for (String info : AllPinballApplication.sApp.mInfo)
            pw.println(info);
        ex.printStackTrace(pw);
        // Flushing first makes sure any text still buffered in the PrintWriter has reached the
        // StringWriter before toString reads it.
        pw.flush();

        AllPinballApplication.logE("Uncaught exception: " + ex);
        // Posting through the handler moves the report onto the handler's looper thread and off
        // the crashing thread.
        mHandler.sendMessage(Message.obtain(mHandler, AllPinballApplication.kMessageSendCrashReport, log.toString()));
    }
}
