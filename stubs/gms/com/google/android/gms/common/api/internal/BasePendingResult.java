/*
 * Stand-in for Google Play services' BasePendingResult, used by the copies of Play services code in
 * src/main/java/unnamed, which nothing in the app reaches: only the members they call (under their
 * ProGuard names: a() cancel, a(PendingResultCallback) setResultCallback, a(Status)
 * forceFailureUnlessReady, c() the result's id, d() isReady), no behaviour.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

import unnamed.ApiResponse;
import unnamed.PendingResultCallback;
import unnamed.RemovalListener;

public abstract class BasePendingResult<R> implements ApiResponse<R> {
    public static final ThreadLocal<Boolean> a = new ThreadLocal<>();

    public abstract void a();

    public abstract void a(PendingResultCallback callback);

    public abstract void a(Status status);

    public abstract void a(RemovalListener listener);

    public abstract boolean d();

    public abstract boolean e();
}
