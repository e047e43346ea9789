/*
 * Holds one email address, set at construction and read back only.
 */
package com.dorlero.farfaria.data.json.model;

public class EmailRequest {

    private String mEmail;

    public EmailRequest(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
