package megavote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the MegaVote web API, which can't be had here: a small working server on the
 * JDK's HttpServer, JSON in and out, all state in memory, seeded from seed.json beside it. It
 * routes on the path after "index.php/", serves vote icons from files/ and stands in for WeChat's
 * token service. SMS is a device: codes are printed and kept for tests to read (lastCode).
 * Billing is a stand-in that answers unpaid unless a test calls setPaid(true).
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="8080" (then run the app with
 * -Dmegavote.server=http://127.0.0.1:8080).
 */
public class StubServer {
    public static final int PAGE_SIZE = 10;
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final HttpServer mHttp;
    private final Path mFolder;
    private final SecureRandom mRandom = new SecureRandom();
    private final int mStartPoints;
    private final JSONArray mProducts;
    private final List<JSONObject> mUsers = new ArrayList<>();
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mCheckedMobiles = new HashMap<>();
    private final List<JSONObject> mVotes = new ArrayList<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    private int mNextAnswerId = 1;
    private int mNextMessageId = 1;
    private boolean mPaid = false;

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/server"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MegaVote server replacement on http://127.0.0.1:" + server.port());
    }

    public StubServer(Path folder, int port) throws IOException, JSONException {
        mFolder = folder;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(folder.resolve("seed.json")), StandardCharsets.UTF_8));
        mStartPoints = seed.getInt("start_points");
        mProducts = seed.getJSONArray("products");
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            user.put("uuid", UUID.randomUUID().toString());
            mUsers.add(user);
        }
        JSONArray votes = seed.getJSONArray("votes");
        for (int i = 0; i < votes.length(); i++) {
            addVote(votes.getJSONObject(i));
        }

        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** The last code sent to an account for a code type (1 login, 2 register, 3 forget). */
    public synchronized String lastCode(String account, int type) {
        return mCodes.get(type + ":" + account);
    }

    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    /**
     * Adds a vote: type, caption, description, icon, end, limit, points, answers (captions) and
     * optionally their counts. Answers its id.
     */
    public synchronized int addVote(JSONObject vote) throws JSONException {
        vote.put("id", mVotes.size() + 1);
        JSONArray captions = vote.getJSONArray("answers");
        JSONArray counts = vote.optJSONArray("counts");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < captions.length(); i++) {
            answers.put(new JSONObject().put("id", mNextAnswerId++).put("caption", captions.getString(i))
                    .put("count", counts == null ? 0 : counts.getInt(i)));
        }
        vote.put("answers", answers);
        mVotes.add(vote);
        return vote.getInt("id");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        String type = "application/json; charset=utf-8";
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.contains("/files/")) {
                Path file = mFolder.resolve("files").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    answer = Files.readAllBytes(file);
                    type = "image/png";
                } else {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject params = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                String query = exchange.getRequestURI().getQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        String[] kv = pair.split("=", 2);
                        params.put(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                }
                int at = path.indexOf("index.php/");
                String route = at >= 0 ? path.substring(at + "index.php/".length()) : path.substring(1);
                JSONObject result;
                synchronized (this) {
                    result = route(route, params);
                }
                if (result == null) {
                    status = 404;
                    result = new JSONObject().put("error", "not_found");
                }
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    private JSONObject route(String route, JSONObject p) throws JSONException {
        switch (route) {
            case "account/gen-code":
                return sendCode(p.optString("mobile"), p.optInt("type"), true);
            case "forget":
                return sendCode(p.optString("account"), 3, false);
            case "account/check-code":
                return checkCode(p);
            case "account/register":
                return register(p);
            case "account/login":
                return login(p);
            case "sns/oauth2/access_token":
                return weixinToken(p);
            case "point/product-list":
                return user(p) == null ? notFound() : new JSONObject().put("data", mProducts);
            default:
                break;
        }

        JSONObject user = user(p);
        if (user == null) {
            return notFound();
        }
        switch (route) {
            case "account/enter":
                return new JSONObject().put("points", user.getInt("points"));
            case "account/logout":
                mSessions.remove(p.optString("token"));
                return success();
            case "account/change-passwd":
                user.put("password", p.getString("password"));
                return success();
            case "vote/list":
                return voteList(p, false);
            case "vote/result-list":
                return voteList(p, true);
            case "vote/detail":
            case "vote/result-detail":
                return voteDetail(p.optInt("id"));
            case "vote/submit":
                return submit(user, p);
            case "point/buy":
                return buy(user, p.optInt("id"));
            case "message/add":
                return addMessage(user, p);
            case "message/list":
                return messageList(user);
            case "message/detail":
            case "message/delete":
                return message(user, p.optInt("id"), route.equals("message/delete"));
            default:
                return null;
        }
    }

    private static JSONObject error(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    private static JSONObject notFound() throws JSONException {
        return error("account_not_found");
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private JSONObject user(JSONObject p) {
        return mSessions.get(p.optString("token"));
    }

    private JSONObject findUser(String key, String value) {
        for (JSONObject user : mUsers) {
            if (!value.isEmpty() && value.equals(user.optString(key))) {
                return user;
            }
        }
        return null;
    }

    private String newCode() {
        return String.valueOf(100000 + mRandom.nextInt(900000));
    }

    private JSONObject sendCode(String account, int type, boolean mobileOnly) throws JSONException {
        if (mobileOnly ? !account.matches("\\d{8,15}") : account.isEmpty()) {
            return error("error_mobile");
        }
        String code = newCode();
        mCodes.put(type + ":" + account, code);
        System.out.println("SMS to " + account + ": code " + code + " (type " + type + ")");
        return success();
    }

    private JSONObject checkCode(JSONObject p) throws JSONException {
        String mobile = p.optString("mobile");
        String code = p.optString("code");
        if (code.isEmpty() || !code.equals(mCodes.get("2:" + mobile))) {
            return error("error_code");
        }
        mCodes.remove("2:" + mobile);
        String id = UUID.randomUUID().toString();
        mCheckedMobiles.put(id, mobile);
        return new JSONObject().put("id", id);
    }

    private JSONObject register(JSONObject p) throws JSONException {
        int platform = p.optInt("platform", 1);
        String account = p.optString("account");
        JSONObject user = new JSONObject();
        if (platform == 1) {
            if (!account.equals(mCheckedMobiles.remove(p.optString("id")))) {
                return error("error_code");
            }
        } else if (p.optString("oauth_id").isEmpty()) {
            return error("error_login");
        } else {
            user.put("oauth", platform + ":" + p.getString("oauth_id"));
        }
        if (findUser("account", account) != null) {
            return error("account_exists");
        }
        user.put("account", account).put("email", p.optString("email")).put("birth", p.optString("birth"))
                .put("sex", p.optInt("sex")).put("location", p.optInt("location"))
                .put("points", mStartPoints).put("uuid", UUID.randomUUID().toString());
        mUsers.add(user);
        return session(user);
    }

    private JSONObject login(JSONObject p) throws JSONException {
        int platform = p.optInt("platform", 1);
        String account = p.optString("account");
        String code = p.optString("code");
        JSONObject user;
        if (platform == 1 && account.contains("@")) {
            user = findUser("email", account);
            if (user != null && (code.isEmpty() || !code.equals(user.optString("password")))) user = null;
        } else if (platform == 1) {
            user = code.isEmpty() || !code.equals(mCodes.get("1:" + account)) ? null : findUser("account", account);
            if (user != null) mCodes.remove("1:" + account);
        } else {
            user = findUser("oauth", platform + ":" + p.optString("oauth_id"));
        }
        return user == null ? error("error_login") : session(user);
    }

    private JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, user);
        return new JSONObject().put("token", token).put("refresh_token", UUID.randomUUID().toString())
                .put("uuid", user.getString("uuid")).put("points", user.getInt("points"));
    }

    /**
     * Any non-empty code is accepted, and appid and secret are ignored, unlike WeChat's token
     * service, which checks the app's credentials and takes each code only once. The openid is a
     * name-based UUID of the code, so the same code always maps to the same user.
     */
    private JSONObject weixinToken(JSONObject p) throws JSONException {
        String code = p.optString("code");
        if (code.isEmpty()) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        return new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
                .put("refresh_token", UUID.randomUUID().toString())
                .put("openid", UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString())
                .put("scope", "snsapi_userinfo");
    }

    private boolean isOpen(JSONObject vote) {
        return vote.optString("end").compareTo(TIME.format(new Date())) > 0;
    }

    private JSONObject voteList(JSONObject p, boolean ended) throws JSONException {
        int type = p.optInt("type", 1);
        int page = p.optInt("page", 0);
        List<JSONObject> matching = new ArrayList<>();
        for (int i = mVotes.size() - 1; i >= 0; i--) {
            JSONObject vote = mVotes.get(i);
            if (vote.getInt("type") == type && isOpen(vote) != ended) {
                matching.add(vote);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(matching.size(), (page + 1) * PAGE_SIZE); i++) {
            JSONObject vote = matching.get(i);
            data.put(new JSONObject().put("id", vote.getInt("id")).put("time", vote.getString("end"))
                    .put("caption", vote.getString("caption")).put("icon_url", vote.optString("icon"))
                    .put("enable", isOpen(vote)));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject findVote(int id) {
        return id > 0 && id <= mVotes.size() ? mVotes.get(id - 1) : null;
    }

    private JSONObject voteDetail(int id) throws JSONException {
        JSONObject vote = findVote(id);
        if (vote == null) {
            return error("error_vote");
        }
        return new JSONObject().put("description", vote.getString("description")).put("limit", vote.getInt("limit"))
                .put("points", vote.getInt("points")).put("time", vote.getString("end"))
                .put("answers", vote.getJSONArray("answers"));
    }

    private JSONObject submit(JSONObject user, JSONObject p) throws JSONException {
        JSONArray ids = p.optJSONArray("ids");
        int multiplied = p.optInt("multiplied", 1);
        if (ids == null || ids.length() == 0 || multiplied < 1) {
            return error("error_vote");
        }
        JSONObject vote = null;
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject candidate : mVotes) {
            JSONArray answers = candidate.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                for (int j = 0; j < ids.length(); j++) {
                    if (answers.getJSONObject(i).getInt("id") == ids.getInt(j)) {
                        if (vote != null && vote != candidate) return error("error_vote");
                        vote = candidate;
                        chosen.add(answers.getJSONObject(i));
                    }
                }
            }
        }
        int limit = vote == null ? 0 : vote.getInt("limit");
        if (vote == null || !isOpen(vote) || chosen.size() != ids.length() || (limit > 0 && chosen.size() > limit)) {
            return error("error_vote");
        }
        int cost = vote.getInt("points") * multiplied;
        if (user.getInt("points") < cost) {
            return error("not_enough_points");
        }
        for (JSONObject answer : chosen) {
            answer.put("count", answer.getInt("count") + multiplied);
        }
        user.put("points", user.getInt("points") - cost);
        return success().put("points", user.getInt("points"));
    }

    private JSONObject buy(JSONObject user, int productId) throws JSONException {
        for (int i = 0; i < mProducts.length(); i++) {
            JSONObject product = mProducts.getJSONObject(i);
            if (product.getInt("id") == productId) {
                if (!mPaid) {
                    return error("unpaid");
                }
                user.put("points", user.getInt("points") + product.getInt("points"));
                return new JSONObject().put("points", user.getInt("points"));
            }
        }
        return error("error_product");
    }

    private JSONObject addMessage(JSONObject user, JSONObject p) throws JSONException {
        JSONObject message = new JSONObject().put("id", mNextMessageId++).put("owner", user.getString("uuid"))
                .put("type", p.optInt("type")).put("title", p.optString("title"))
                .put("content", p.optString("content")).put("contact", p.optString("contact"))
                .put("time", TIME.format(new Date()));
        mMessages.add(message);
        return new JSONObject().put("id", message.getInt("id"));
    }

    private JSONObject messageList(JSONObject user) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            if (mMessages.get(i).getString("owner").equals(user.getString("uuid"))) {
                data.put(mMessages.get(i));
            }
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject message(JSONObject user, int id, boolean delete) throws JSONException {
        for (JSONObject message : mMessages) {
            if (message.getInt("id") == id && message.getString("owner").equals(user.getString("uuid"))) {
                if (delete) {
                    mMessages.remove(message);
                    return success();
                }
                return message;
            }
        }
        return error("error_message");
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
