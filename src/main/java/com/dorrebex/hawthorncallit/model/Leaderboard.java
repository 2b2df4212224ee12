/*
 * Parses a leaderboard response into the requesting user's own entry, the total player count and
 * the leaders list, kept in the array's order.
 */
package com.dorrebex.hawthorncallit.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard {

    public LeaderboardUser currentUser;
    public Integer totalPlayers;
    public ArrayList<LeaderboardUser> leaders;

    public Leaderboard() {
    }

    /**
     * Any missing key or malformed entry throws JSONException, so the caller gets no partial
     * leaderboard.
     */
    public Leaderboard(JSONObject response) throws JSONException {
        this.currentUser = new LeaderboardUser(response.getJSONObject("currentUser"));
        this.totalPlayers = response.getInt("totalPlayers");

        JSONArray leadersArray = response.getJSONArray("leaders");
        this.leaders = new ArrayList<LeaderboardUser>();
        for(int i=0;i<leadersArray.length();i++) {
            JSONObject obj = leadersArray.getJSONObject(i);
            LeaderboardUser lUser = new LeaderboardUser(obj);
            leaders.add(lUser);
        }
    }
}
