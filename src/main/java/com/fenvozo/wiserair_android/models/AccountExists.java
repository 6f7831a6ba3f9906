package com.fenvozo.wiserair_android.models;

/**
 * Holds the email of a sign-up that found an existing account, for the login screen to offer.
 */
public class AccountExists {

    private static AccountExists instance = null;
    private String email = null;

    public static AccountExists getInstance() {
        if (instance == null) {
            instance = new AccountExists();
        }
        return instance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void clear() {
        email = null;
    }
}
