/*
 * Receives the outcome of the server logout sent after a restart broadcast.
 */
package com.dorrevik;

public interface LogoutListener {
    void onLogoutSuccess();

    void onLogoutError(String errorMessage);
}
