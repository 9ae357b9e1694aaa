/*
 * Stand-in for Google App Indexing (play-services-appindexing, which no registry here serves): a
 * plain no-op; nothing is sent and no result is used.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {

    /* These two are for the copies of Play services code (see stubs/gms). */

    public Status(int statusCode, String statusMessage) {
    }

    public Status(int versionCode, int statusCode, String statusMessage, PendingIntent pendingIntent) {
    }
}
