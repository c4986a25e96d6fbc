/*
 * A context handed to a loader so that landing pages open in a browser when one can take the
 * intent. Every other call goes to the wrapped context.
 */
package com.eldedor.android.mediation.loader;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.utility.Utility;

/** Opens a material's landing page in the preferred browser when one is installed. */
class BrowserRedirectContext extends ContextWrapper {
    private final LoadImpl mLoadImpl;

    BrowserRedirectContext(Context base, LoadImpl loadImpl) {
        super(base);
        mLoadImpl = loadImpl;
    }

    @Override
    public void startActivity(Intent intent) {
        // Both calls use the base context, not this wrapper, so startCTAActivity, whose default
        // adds FLAG_ACTIVITY_NEW_TASK and starts the intent, does not loop back into this
        // override.
        if (!Utility.tryLaunchByBrowser(getBaseContext(), intent)) {
            mLoadImpl.startCTAActivity(getBaseContext(), intent);
        }
    }
}
