/*
 * Keeps one started HandlerThread per loader type name, so all loaders of a type share a thread
 * while it lives. Lookups are keyed by getName(), so two type objects with the same name get the
 * same thread.
 */
package com.eldedor.android.mediation.loader;

import android.os.HandlerThread;

import com.eldedor.android.mediation.api.IMaterialLoaderType;

import java.util.HashMap;

/** One started thread per loader type name. */
class LoaderThreadProvider {
    private static final HashMap<String, HandlerThread> sThreads = new HashMap<>();

    static synchronized HandlerThread getLoaderThread(IMaterialLoaderType type) {
        HandlerThread thread = sThreads.get(type.getName());
        // A thread that has ended is replaced by a fresh, started one under the same name, for
        // example "loader_" followed by the type name.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("loader_" + type.getName());
            thread.start();
            sThreads.put(type.getName(), thread);
        }
        return thread;
    }
}
