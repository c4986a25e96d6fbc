/*
 * Stand-in for the RePlugin plug-in framework, which no registry serves: the plug-in's context is
 * the running application.
 */
package com.qihoo360.replugin;

import android.app.ActivityThread;
import android.content.Context;

public class RePlugin {
    public static Context getPluginContext() {
        return ActivityThread.currentApplication();
    }
}
