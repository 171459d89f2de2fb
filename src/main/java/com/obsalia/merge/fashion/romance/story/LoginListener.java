/*
 * Callback pair reporting a login's success, or its failure with a message.
 */
package com.obsalia.merge.fashion.romance.story;

public interface LoginListener {
    void onLogin();
    void onLoginError(String msg);
}
