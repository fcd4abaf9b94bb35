// Stand-in for the App Indexing API's entry point (play-services-appindexing is served by no
// registry here): start and end report nothing anywhere, as there is no indexing service.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();

    public static final class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
