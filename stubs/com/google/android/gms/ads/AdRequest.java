/*
 * Stand-in for the Google Mobile Ads SDK's ad request, which needs a network and a device that are not here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
