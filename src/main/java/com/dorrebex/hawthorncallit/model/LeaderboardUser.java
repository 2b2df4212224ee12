/*
 * Maps one leaderboard entry's JSON fields onto public fields; each key is required, so getInt,
 * getString or getDouble throws JSONException if it is missing or cannot be converted.
 */
package com.dorrebex.hawthorncallit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardUser {

    public Integer position;
    public String name;
    public Integer totalPoints;
    public Double averageMargin;
    public String facebookId;

    public LeaderboardUser() {
    }

    public LeaderboardUser(JSONObject response) throws JSONException {
        this.position = response.getInt("position");
        this.name = response.getString("name");
        this.totalPoints = response.getInt("totalPoints");
        this.averageMargin = response.getDouble("averageMargin");
        this.facebookId = response.getString("facebookId");
    }
}
