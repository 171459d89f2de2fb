// Stand-in for Firebase Auth (com.google.firebase.auth): a provider's view of the user.
package com.google.firebase.auth;

public interface UserInfo {
    String getEmail();

    String getDisplayName();
}
