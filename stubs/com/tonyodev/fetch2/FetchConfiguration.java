// Replacement for the unserved Fetch library: the configuration a Fetch is made with (nothing to configure here).
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    private FetchConfiguration() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public FetchConfiguration build() {
            return new FetchConfiguration();
        }
    }
}
