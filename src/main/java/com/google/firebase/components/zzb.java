/*
 * Wraps one fixed value as a ComponentFactory whose create ignores the container and returns
 * Component.access$4500 applied to that value.
 */
package com.google.firebase.components;

final class zzb implements ComponentFactory {
    private final Object zza;

    private zzb(Object obj) {
        this.zza = obj;
    }

    public static ComponentFactory zza(Object value) {
        return new zzb(value);
    }

    public final Object create(ComponentContainer componentContainer) {
        return Component.access$4500(this.zza);
    }
}
