// Stand-in for Firebase Auth (com.google.firebase.auth): a credential to sign in with.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
