// Stand-in for Firebase iid InstanceIdResult (firebase-iid), which the registry serves only in androidx-built versions.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
