package com.eldedor.android.mediation.impl;

/** Given by the host; the plug-in only stores it. */
public interface IRemoteViewsProvider {
}
