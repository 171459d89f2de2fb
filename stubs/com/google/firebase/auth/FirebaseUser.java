// Stand-in for Firebase Auth (com.google.firebase.auth): the signed-in user, with one Google
// provider entry.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

/**
 * Always exactly one provider entry here, where a Firebase user lists every linked provider.
 */
public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.providerData = Collections.singletonList(new UserInfo() {
            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        });
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
