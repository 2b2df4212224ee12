/*
 * Stand-in for the Facebook SDK 3.x GraphUser (a sign-in service, not rebuilt here): a Facebook
 * profile read from its Graph fields (id, first_name, last_name, email).
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
    private final JSONObject fields;

    public GraphUser(JSONObject fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.optString("id", null);
    }

    public String getFirstName() {
        return fields.optString("first_name", null);
    }

    public String getLastName() {
        return fields.optString("last_name", null);
    }

    public Object getProperty(String name) {
        return fields.opt(name);
    }
}
