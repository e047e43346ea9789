/*
 * Holds an account's id, email, token, subscription expiry, creation time and teacher flag. On
 * first request it parses the two date strings into Joda DateTime values and caches them in
 * transient fields.
 */
package com.dorlero.farfaria.data.json.model;

import com.dorlero.farfaria.support.DateUtils;

import org.joda.time.DateTime;

public class User {
    private String _id;
    private String email;
    private String authentication_token;
    private String subscription_expiration_date;
    private String created_at;
    private boolean is_teacher;

    private transient DateTime subscriptionExpiration;
    private transient DateTime createdDate;

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return _id;
    }

    public DateTime getSubscriptionExpirationDate()
    {
        // A missing expiry string becomes the epoch instant, so callers get a date in the past
        // instead of null.
        if (subscriptionExpiration == null) {
            if (subscription_expiration_date == null) {
                subscriptionExpiration = new DateTime(0L);
            }
            else {
                subscriptionExpiration = DateUtils.parseDate(subscription_expiration_date);
            }
        }

        return subscriptionExpiration;
    }

    public DateTime getCreatedDate() {
        if (createdDate == null) {
            createdDate = DateUtils.parseDate(created_at);
        }

        return createdDate;
    }

    public boolean isTeacher() {
        return is_teacher;
    }
}
