/*
 * Stand-in for the Google Mobile Ads SDK's ad listener, which needs a network and a device that are not here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
