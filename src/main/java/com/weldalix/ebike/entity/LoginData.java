/*
 * Adds just the token to the inherited user fields.
 */
package com.weldalix.ebike.entity;

/**
 * Login result: the user's fields plus the access token.
 */
public class LoginData extends RefreshData {

    String token;

    public String getToken() {
        return token;
    }
}
