/*
 * Gives clients in the same process direct access to a bound service object. The constructor wraps
 * the service in a WeakReference, which it keeps in a public final field.
 */
package nl.Peldanix.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the local services (AudioService, AudioCacheService) return from onBind. Clients in
 * the same process cast the IBinder to LocalBinder and read the service from reference. The
 * reference is weak, so a held binder does not keep a destroyed service alive; get() can then
 * return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
