package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the AdMob SDK's ad request (ad services are not rebuilt here): it carries the
 * network extras, such as npa=1 for a non-personalised request.
 */
public final class AdRequest {

    private final Bundle mExtras;

    private AdRequest(Bundle extras) {
        mExtras = extras;
    }

    @Override
    public String toString() {
        return "AdRequest" + mExtras;
    }

    public static final class Builder {

        private final Bundle mExtras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mExtras.putAll(networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mExtras);
        }
    }
}
