/*
 * Installs the MgpCrashHandler when the process starts and holds the MgpEngine that MgpActivity
 * assigns in its onCreate.
 */
package com.jallevex.mgp;

import android.app.Application;

public class MgpApplication extends Application {
    
    public MgpEngine m_engine;
    
    @Override
    public void onCreate() {
        super.onCreate();
        MgpCrashHandler crashHandler = MgpCrashHandler.instance();
        crashHandler.init(getApplicationContext());
    }
    
}
