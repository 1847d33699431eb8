/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
