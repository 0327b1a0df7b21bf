package com.google.firebase.perf.network;

/**
 * Stand-in for firebase-perf's FirebasePerfUrlConnection, which Maven's registry does not serve.
 * The real one wraps a connection to time it; this one hands back the connection it is given.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }

}
