// Stand-in for the Google Mobile Ads request: it takes the position the configuration screens
// attach and sends nothing anywhere.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static class Builder {

        /**
         * Drops the location, which the library's request would carry.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
