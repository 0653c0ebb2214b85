// Stand-in for Google Play services' sign-in (there are no Play services here):
// getToken gives an access token for the named account and scope; no server is asked.
package com.google.android.gms.auth;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account is selected");
        }
        return UUID.nameUUIDFromBytes((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Does nothing here; Play services drops the cached token.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
