/*
 * Callback pair reporting a logout's success, or its failure with error text.
 */
package com.obsalia.merge.fashion.romance.story;

public interface LogoutListener {
    void onLogout();

    void onLogoutError(String error);
}
