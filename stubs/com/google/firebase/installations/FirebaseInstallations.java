// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
// the installation id is a random UUID made once and kept.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import standin.FirebaseStandIn;

public final class FirebaseInstallations {
    private static FirebaseInstallations instance;

    private FirebaseInstallations() {}

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(FirebaseStandIn.keptId("installation_id"));
    }
}
