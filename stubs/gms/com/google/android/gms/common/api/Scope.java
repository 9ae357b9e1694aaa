/*
 * Stand-in for Google Play services' Scope, used by the copies of Play services code in
 * src/main/java/unnamed, which nothing in the app reaches: only the members they call, no behaviour.
 * Its creator is the copy's ScopeCreator.
 */
package com.google.android.gms.common.api;

import android.os.Parcelable;

import unnamed.ScopeCreator;

public final class Scope {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<Scope> CREATOR = new ScopeCreator();

    public Scope(int versionCode, String scopeUri) {
    }
}
