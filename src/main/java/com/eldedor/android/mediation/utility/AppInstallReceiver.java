/*
 * On a package-removal broadcast, lowercases the package name from the intent data and passes it
 * to Utility.onAppRemoved, skipping removals that are part of replacing the package.
 */
package com.eldedor.android.mediation.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public class AppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && intent.getData() != null && intent.getData().getEncodedSchemeSpecificPart() != null) {
            //解析包名
            String pkg = intent.getData().getEncodedSchemeSpecificPart().toLowerCase(Locale.US);
            // EXTRA_REPLACING is true when the same package is being reinstalled, as in an update.
            boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replace) {
                Utility.onAppRemoved(pkg);
            }
        }

    }
}
