/*
 * Static entry that returns Glide's RequestManager for a fragment, so image loads follow that
 * fragment's lifecycle.
 */
package com.galsatix.vpn.ui.util;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Hands image requests on to Glide.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }
}
