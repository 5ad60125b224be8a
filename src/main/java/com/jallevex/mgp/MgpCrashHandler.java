/*
 * Installs one process-wide handler through init, which keeps whatever default handler was set
 * before it. uncaughtException logs first and then forwards to that kept handler.
 */
package com.jallevex.mgp;

import android.content.Context;
import android.util.Log;

/**
 * The one default uncaught-exception handler of the process: it logs the stack trace under "Mgp"
 * and hands the exception on to the handler that was the default before, so the process ends as
 * it would have.
 */
public final class MgpCrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static final MgpCrashHandler INSTANCE = new MgpCrashHandler();
    /**
     * The handler that was the default before init. It is null until init runs, or when there was
     * none, and then nothing further handles the exception.
     */
    private Thread.UncaughtExceptionHandler m_default = null;
    
    private MgpCrashHandler() {
    }
    
    public static MgpCrashHandler instance() {
        return INSTANCE;
    }
    
    public void init(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in the same process) keeps the first previous handler.
        if (previous != this) {
            m_default = previous;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("Mgp", "MgpCrashHandler: uncaught in " + thread.getName() + "\n" + Log.getStackTraceString(ex));
        if (m_default != null) {
            m_default.uncaughtException(thread, ex);
        }
    }
    
}
