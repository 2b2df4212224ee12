/*
 * Account data copied from a server response, where every read key is required and a missing one
 * throws JSONException; the empty constructor lets Facebook data be filled in by hand.
 */
package com.dorrebex.hawthorncallit.accounts;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String memberId;
    public String email;
    public String facebookId;
    public String firstName;
    public String lastInitial;
    public String phoneNumber;
    public String profileURL;

    public User(JSONObject json) throws JSONException {
        this.memberId = json.getString("memberId");
        this.email = json.getString("email");
        this.facebookId = json.getString("facebookId");
        this.firstName = json.getString("firstName");
        // The server's lastName value is stored as lastInitial.
        this.lastInitial = json.getString("lastName");
        this.phoneNumber = json.getString("phoneNumber");
    }
    public User() {}
}
