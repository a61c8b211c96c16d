package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.common.adapter.util.SP;

public class AppRuntime {
    /**
     * True until the user has agreed to the app's privacy policy, which the host records as "true"
     * under "privacy_agreed" in the "pdr" store.
     */
    public static boolean hasPrivacyForNotShown(Context context) {
        // Any value but exactly "true", including the missing-key default "", counts as not yet
        // agreed.
        return !"true".equals(SP.getBundleData("pdr", "privacy_agreed"));
    }
}
