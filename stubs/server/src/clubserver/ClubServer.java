/*
 * Stand-in for the club's server, which can't be had here: a small in-memory HTTP server on this
 * machine answering every path the app's Connect and AccountStore call. Members, calls, popular
 * picks and the leaderboard are computed from what the app sends and from the season it loads;
 * game times in the season are minutes from the server's start, so every game state can be shown
 * on any day. Errors are HTTP 400 with {"errorMessage": "..."}.
 */
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubServer {

    public static final String SEASON_FILE = "stubs/server/season.json";
    private static final String TERMS_FILE = "stubs/server/terms.html";
    private static final int[] POINTS_FOR_CORRECT_CALLS = {0, 1, 2, 6};

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    private final JSONArray games;
    private final String terms;
    private final List<JSONObject> members = new ArrayList<JSONObject>();
    /** Calls by "gameId:memberId", each an array of answers in question order. */
    private final Map<String, JSONArray> calls = new HashMap<String, JSONArray>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> securityAnswers = new HashMap<String, String>();

    /**
     * Serves a season ({"games": [...], "members": [...]}) on the port of the system property
     * callit.cms.url, the address the app is pointed at.
     */
    public static ClubServer start(JSONObject season) throws IOException, JSONException {
        int port = URI.create(System.getProperty("callit.cms.url")).getPort();
        String terms = new String(Files.readAllBytes(Paths.get(TERMS_FILE)), StandardCharsets.UTF_8);
        return new ClubServer(port, season, terms);
    }

    public static JSONObject readSeason(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public ClubServer(int port, JSONObject season, String terms) throws IOException, JSONException {
        this.games = season.getJSONArray("games");
        this.terms = terms;
        JSONArray seeded = season.optJSONArray("members");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject seed = seeded.getJSONObject(i);
            JSONObject member = addMember(seed, seed.getString("password"), seed.getString("securityAnswer"));
            JSONObject seedCalls = seed.optJSONObject("calls");
            for (int g = 0; seedCalls != null && g < games.length(); g++) {
                String gameId = games.getJSONObject(g).getString("id");
                if (seedCalls.has(gameId)) {
                    calls.put(gameId + ":" + member.getString("memberId"), seedCalls.getJSONArray(gameId));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            body = route(exchange.getRequestURI().getPath().toLowerCase(Locale.ENGLISH), params).toString();
        } catch (RequestException | JSONException e) {
            status = 400;
            body = "{\"errorMessage\": " + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "/umbraco/api/account/signup": return signUp(params);
            case "/umbraco/api/account/signin": return signIn(find("email", params.get("email")), params.get("password"));
            case "/umbraco/api/account/facebooksignin": return signIn(find("facebookId", params.get("facebookId")), params.get("password"));
            case "/umbraco/api/account/getmemberbyfacebook": return member(find("facebookId", params.get("token")));
            case "/umbraco/api/account/resetpassword": return resetPassword(params);
            case "/umbraco/api/game/getgames": return games();
            case "/api/submission/submitanswer": return submit(params);
            case "/umbraco/api/game/getsubmissionanswer": return submission(params);
            case "/umbraco/api/game/getgameanswers": return answers(game(params.get("gameId")), "Answer");
            case "/umbraco/api/leaderboard/getleaderboard": return leaderboard(params.get("memberId"));
            case "/umbraco/api/contentitems/gettermsandconditions": return new JSONObject().put("content", terms);
            default: throw new RequestException("Unknown path " + path);
        }
    }

    // Members

    private JSONObject addMember(JSONObject details, String password, String securityAnswer) throws JSONException {
        JSONObject member = new JSONObject();
        member.put("memberId", String.valueOf(members.size() + 1));
        for (String key : new String[] {"email", "facebookId", "firstName", "lastName", "phoneNumber"}) {
            member.put(key, details.optString(key, ""));
        }
        members.add(member);
        passwords.put(member.getString("memberId"), password);
        securityAnswers.put(member.getString("memberId"), normalised(securityAnswer));
        return member;
    }

    private JSONObject signUp(Map<String, String> params) throws JSONException {
        for (String key : new String[] {"email", "firstName", "lastName", "password", "securityAnswer"}) {
            if (empty(params.get(key))) {
                throw new RequestException("Please fill in every field.");
            }
        }
        if (find("email", params.get("email")) != null) {
            throw new RequestException("An account with this email already exists.");
        }
        if (!empty(params.get("facebookId")) && find("facebookId", params.get("facebookId")) != null) {
            throw new RequestException("This Facebook account is already linked to a member.");
        }
        return addMember(new JSONObject(params), params.get("password"), params.get("securityAnswer"));
    }

    private JSONObject signIn(JSONObject member, String password) throws JSONException {
        if (member == null || !passwords.get(member.getString("memberId")).equals(password)) {
            throw new RequestException("The email or password is incorrect.");
        }
        return member;
    }

    private JSONObject member(JSONObject member) {
        if (member == null) {
            throw new RequestException("No member is linked to this Facebook account.");
        }
        return member;
    }

    private JSONObject resetPassword(Map<String, String> params) throws JSONException {
        JSONObject member = find("email", params.get("email"));
        if (member == null) {
            throw new RequestException("No member has this email.");
        }
        String memberId = member.getString("memberId");
        if (!securityAnswers.get(memberId).equals(normalised(params.get("securityAnswer")))) {
            throw new RequestException("The security answer is incorrect.");
        }
        if (empty(params.get("password"))) {
            throw new RequestException("Please enter a new password.");
        }
        passwords.put(memberId, params.get("password"));
        return new JSONObject();
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (JSONObject member : members) {
            if (!empty(value) && member.getString(key).equalsIgnoreCase(value)) {
                return member;
            }
        }
        return null;
    }

    // Games and calls

    private Date time(JSONObject game, String key) throws JSONException {
        return new Date(startMillis + game.getLong(key) * 60000L);
    }

    private boolean resultsIn(JSONObject game) throws JSONException {
        return !new Date().before(time(game, "results"));
    }

    private JSONObject game(String gameId) throws JSONException {
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getString("id").equals(gameId)) {
                return games.getJSONObject(i);
            }
        }
        throw new RequestException("No such game.");
    }

    private JSONArray games() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        JSONArray result = new JSONArray();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            JSONObject out = new JSONObject();
            for (String key : new String[] {"id", "round", "name", "location", "homeTeam", "awayTeam", "externalLink"}) {
                out.put(key, game.get(key));
            }
            out.put("gameStartDateTime", format.format(time(game, "questionsOpen")));
            out.put("matchStartDateTime", format.format(time(game, "matchStart")));
            out.put("resultsDateTime", format.format(time(game, "results")));
            JSONArray questions = new JSONArray();
            JSONArray seasonQuestions = game.getJSONArray("questions");
            for (int q = 0; q < seasonQuestions.length(); q++) {
                JSONObject question = new JSONObject(seasonQuestions.getJSONObject(q).toString());
                if (question.getString("type").equals("Boolean")) {
                    addPopularPicks(game.getString("id"), q, question);
                }
                questions.put(question);
            }
            out.put("questions", questions);
            result.put(out);
        }
        return result;
    }

    /** Percentages of the calls made on a yes/no question; absent before anyone has called it. */
    private void addPopularPicks(String gameId, int index, JSONObject question) throws JSONException {
        int yes = 0;
        int total = 0;
        for (Map.Entry<String, JSONArray> entry : calls.entrySet()) {
            if (entry.getKey().startsWith(gameId + ":")) {
                total++;
                yes += entry.getValue().getBoolean(index) ? 1 : 0;
            }
        }
        if (total > 0) {
            int yesPercentage = Math.round(100f * yes / total);
            question.put("popularPickTruePercentage", yesPercentage);
            question.put("popularPickFalsePercentage", 100 - yesPercentage);
        }
    }

    private JSONObject submit(Map<String, String> params) throws JSONException {
        JSONObject game = game(params.get("gameId"));
        String memberId = params.get("memberId");
        if (memberId == null || !passwords.containsKey(memberId)) {
            throw new RequestException("No such member.");
        }
        Date now = new Date();
        if (now.before(time(game, "questionsOpen")) || !now.before(time(game, "matchStart"))) {
            throw new RequestException("Calls are closed for this game.");
        }
        JSONArray questions = game.getJSONArray("questions");
        JSONArray answers = new JSONArray();
        for (int q = 0; q < questions.length(); q++) {
            JSONObject question = questions.getJSONObject(q);
            String value = params.get("q" + (q + 1));
            if (question.getString("type").equals("Boolean") && ("true".equals(value) || "false".equals(value))) {
                answers.put(Boolean.parseBoolean(value));
            } else if (question.getString("type").equals("Value") && value != null && value.matches("-?\\d+")
                    && Integer.parseInt(value) >= question.getInt("minimum") && Integer.parseInt(value) <= question.getInt("maximum")) {
                answers.put(Integer.parseInt(value));
            } else {
                throw new RequestException("Please answer question " + (q + 1) + ".");
            }
        }
        calls.put(game.getString("id") + ":" + memberId, answers);
        return new JSONObject();
    }

    private JSONObject submission(Map<String, String> params) throws JSONException {
        JSONObject game = game(params.get("gameId"));
        JSONArray answers = calls.get(game.getString("id") + ":" + params.get("memberId"));
        if (answers == null) {
            throw new RequestException("No calls were made for this game.");
        }
        return numbered(answers, "Submission");
    }

    /** The club's answers, entered when the results time comes. */
    private JSONObject answers(JSONObject game, String suffix) throws JSONException {
        return resultsIn(game) ? numbered(game.getJSONArray("answers"), suffix) : new JSONObject();
    }

    private JSONObject numbered(JSONArray values, String suffix) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length(); i++) {
            result.put("q" + (i + 1) + suffix, values.get(i));
        }
        return result;
    }

    // Leaderboard

    /**
     * Ranks the members who made calls in rounds with results: points per round by correct yes/no
     * calls (1, 2, or 6 for all three), ties broken by the lower average margin on number calls.
     */
    private JSONObject leaderboard(String memberId) throws JSONException {
        List<JSONObject> ranked = new ArrayList<JSONObject>();
        JSONObject current = null;
        for (JSONObject member : members) {
            int points = 0;
            int rounds = 0;
            double margins = 0;
            for (int g = 0; g < games.length(); g++) {
                JSONObject game = games.getJSONObject(g);
                JSONArray answers = calls.get(game.getString("id") + ":" + member.getString("memberId"));
                if (answers == null || !resultsIn(game)) {
                    continue;
                }
                int correct = 0;
                int marginSum = 0;
                int valueQuestions = 0;
                JSONArray questions = game.getJSONArray("questions");
                JSONArray clubAnswers = game.getJSONArray("answers");
                for (int q = 0; q < questions.length(); q++) {
                    if (questions.getJSONObject(q).getString("type").equals("Boolean")) {
                        correct += answers.getBoolean(q) == clubAnswers.getBoolean(q) ? 1 : 0;
                    } else {
                        marginSum += Math.abs(answers.getInt(q) - clubAnswers.getInt(q));
                        valueQuestions++;
                    }
                }
                points += POINTS_FOR_CORRECT_CALLS[Math.min(correct, 3)];
                margins += valueQuestions == 0 ? 0 : marginSum / valueQuestions;
                rounds++;
            }
            JSONObject row = new JSONObject();
            row.put("name", member.getString("firstName") + " " + member.getString("lastName"));
            row.put("totalPoints", points);
            row.put("averageMargin", rounds == 0 ? 0 : margins / rounds);
            row.put("facebookId", member.getString("facebookId"));
            if (rounds > 0) {
                ranked.add(row);
            }
            if (member.getString("memberId").equals(memberId)) {
                current = row;
            }
        }
        if (current == null) {
            throw new RequestException("No such member.");
        }
        Collections.sort(ranked, (a, b) -> a.optInt("totalPoints") != b.optInt("totalPoints")
                ? b.optInt("totalPoints") - a.optInt("totalPoints")
                : Double.compare(a.optDouble("averageMargin"), b.optDouble("averageMargin")));
        JSONArray leaders = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).put("position", i + 1);
            if (i < 10) {
                leaders.put(ranked.get(i));
            }
        }
        if (!current.has("position")) {
            current.put("position", ranked.size() + 1);
        }
        return new JSONObject().put("currentUser", current).put("totalPlayers", members.size()).put("leaders", leaders);
    }

    // Requests

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String normalised(String answer) {
        return answer == null ? "" : answer.trim().toLowerCase(Locale.ENGLISH);
    }

    private static class RequestException extends RuntimeException {
        RequestException(String message) {
            super(message);
        }
    }
}
