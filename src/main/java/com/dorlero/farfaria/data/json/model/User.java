package com.dorlero.farfaria.data.json.model;

import com.dorlero.farfaria.support.DateUtils;

public class User {
    private String _id;
    private String email;
    private String authentication_token;
    private String subscription_expiration_date;
    private String created_at;
    private boolean is_teacher;

    /**
     * Transient, so these lazily parsed caches stay out of the serialized form.
     */
    private transient f.b.a.b_2 subscriptionExpiration;
    private transient f.b.a.b_2 createdDate;

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return _id;
    }

    public f.b.a.b_2 getSubscriptionExpirationDate()
    {
        // A missing expiration string yields a value built from 0L rather than null. The result is
        // cached after the first call.
        if (subscriptionExpiration == null) {
            if (subscription_expiration_date == null) {
                subscriptionExpiration = new f.b.a.b_2(0L);
            }
            else {
                subscriptionExpiration = DateUtils.parse(subscription_expiration_date);
            }
        }

        return subscriptionExpiration;
    }

    public f.b.a.b_2 getCreatedDate() {
        // There is no null check here, unlike the expiration date. A missing created_at goes
        // straight to DateUtils.parse.
        if (createdDate == null) {
            createdDate = DateUtils.parse(created_at);
        }

        return createdDate;
    }

    public boolean isTeacher() {
        return is_teacher;
    }
}
