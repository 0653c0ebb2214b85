// Stand-in for Google Play services' sign-in (there are no Play services here): the failure of a token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
