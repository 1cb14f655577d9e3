// Stand-in for the publisher's backend (the server behind CST_API_CHECK1 and LOGIN_WEBVIEW_URL),
// which cannot be had here. A small HTTP server on 127.0.0.1 that does the work of the contract
// the app parses: sessions, device and user accounts, the library per customer with ownership,
// my documents, topics/titles/groups/languages, banners, deletions, free obtain, vouchers,
// credits/subscriptions/restore records, push tokens, annotation revisions, zipped publication
// download and the account web pages. Its state lives in memory, loaded from its data folder
// (stubs/server/data); every reply is computed from the request, the session and that state.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInBackend {

    public static final int DEFAULT_PORT = 18080;

    /** A customer: a user account or a device without one. */
    static class Customer {
        final int id;
        final String email;
        String passwordMd5;
        final int deviceLimit;
        final Set<String> devices = new HashSet<String>();
        final Set<Integer> ownedIssues = new HashSet<Integer>();
        final Set<String> subscriptions = new HashSet<String>();
        final Set<String> credits = new HashSet<String>();
        final Map<Integer, Integer> downloadedTs = new HashMap<Integer, Integer>();
        final String drmSalt = new BigInteger(64, new SecureRandom()).toString(36);

        Customer(int id, String email, String passwordMd5, int deviceLimit) {
            this.id = id;
            this.email = email;
            this.passwordMd5 = passwordMd5;
            this.deviceLimit = deviceLimit;
        }
    }

    static class Session {
        final Customer customer;
        final String uid;
        final int deviceId;
        final boolean restricted;

        Session(Customer customer, String uid, int deviceId, boolean restricted) {
            this.customer = customer;
            this.uid = uid;
            this.deviceId = deviceId;
            this.restricted = restricted;
        }
    }

    static class Revision {
        final int number;
        final String date;
        final String deviceName;
        final byte[] xfdf;

        Revision(int number, String date, String deviceName, byte[] xfdf) {
            this.number = number;
            this.date = date;
            this.deviceName = deviceName;
            this.xfdf = xfdf;
        }
    }

    private final File mData;
    private final int mPort;
    private final String mBase;
    private final JSONObject mCatalogue;
    private final Map<Integer, JSONObject> mIssues = new LinkedHashMap<Integer, JSONObject>();
    private final Set<Integer> mWithdrawn = new HashSet<Integer>();
    private final Map<String, Customer> mAccounts = new HashMap<String, Customer>();
    private final Map<String, Customer> mDevices = new HashMap<String, Customer>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, String> mPushTokens = new HashMap<String, String>();
    private final Map<String, int[]> mVouchers = new HashMap<String, int[]>();
    private final Map<String, List<Revision>> mRevisions = new HashMap<String, List<Revision>>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextUserId = 1000;
    private int mNextDeviceCustomerId = 50000;
    private int mNextDeviceId = 500;
    private int mNextRevision = 1;
    private HttpServer mServer;
    private volatile long mDownloadDelayMs;

    public StandInBackend(File dataFolder, int port) throws Exception {
        mData = dataFolder;
        mPort = port;
        mBase = "http://127.0.0.1:" + port;
        mCatalogue = new JSONObject(new String(Files.readAllBytes(new File(dataFolder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray issues = mCatalogue.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            mIssues.put(issue.getInt("issue_id"), issue);
            if (issue.optBoolean("withdrawn")) {
                mWithdrawn.add(issue.getInt("issue_id"));
            }
        }
        JSONArray accounts = mCatalogue.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            Customer c = new Customer(mNextUserId++, a.getString("email"), md5(a.getString("password")), a.getInt("device_limit"));
            JSONArray devices = a.optJSONArray("devices");
            for (int d = 0; devices != null && d < devices.length(); d++) {
                c.devices.add(devices.getString(d));
            }
            JSONArray owned = a.optJSONArray("owned");
            for (int d = 0; owned != null && d < owned.length(); d++) {
                c.ownedIssues.add(owned.getInt(d));
            }
            mAccounts.put(c.email, c);
        }
        JSONArray vouchers = mCatalogue.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            mVouchers.put(v.getString("code"), new int[] {v.getInt("issue_id"), v.getInt("uses")});
        }
    }

    /** Starts serving on 127.0.0.1. */
    public synchronized StandInBackend start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    // ---- operator actions (the publisher's back office) ----

    /** Withdraws an issue from the catalogue. */
    public synchronized void withdraw(int issueId) {
        mWithdrawn.add(issueId);
    }

    /** A slow line for publication downloads: each one is held back this long before it is sent. */
    public void slowDownloads(long delayMs) {
        mDownloadDelayMs = delayMs;
    }

    /** Publishes a new version of an issue. */
    public synchronized void markUpdated(int issueId) throws JSONException {
        JSONObject issue = mIssues.get(issueId);
        issue.put("update_ts", issue.getInt("update_ts") + 1);
    }

    /** The paid products of the catalogue as the store lists them: sku, type, title, price. */
    public synchronized List<String[]> storeProducts() throws JSONException {
        List<String[]> products = new ArrayList<String[]>();
        for (JSONObject issue : mIssues.values()) {
            if (issue.getDouble("price") > 0) {
                products.add(new String[] {issue.getString("appstore_identifier"), "inapp", issue.getString("issue_name"),
                        String.format(java.util.Locale.US, "%.2f EUR", issue.getDouble("price"))});
            }
        }
        JSONArray subscriptions = mCatalogue.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject s = subscriptions.getJSONObject(i);
            products.add(new String[] {s.getString("appstore_identifier"), "subs", s.getString("name"),
                    String.format(java.util.Locale.US, "%.2f EUR", s.getDouble("price"))});
        }
        return products;
    }

    /** The push token of one of the account's devices. */
    public synchronized String pushTokenOf(String email) {
        for (String uid : mAccounts.get(email).devices) {
            if (mPushTokens.containsKey(uid)) {
                return mPushTokens.get(uid);
            }
        }
        return null;
    }

    public synchronized boolean owns(String email, int issueId) {
        return mAccounts.get(email).ownedIssues.contains(issueId);
    }

    public synchronized Set<String> creditsOf(String email) {
        return new HashSet<String>(mAccounts.get(email).credits);
    }

    // ---- HTTP ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] requestBody = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, requestBody);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        if (exchange.getRequestURI().getPath().endsWith("/generate_api.php") && mDownloadDelayMs > 0) {
            try {
                Thread.sleep(mDownloadDelayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(params(new String(body, StandardCharsets.UTF_8)));
        }
        String[] parts = path.split("/");
        if (path.startsWith("/api/") && parts.length == 4) {
            return api(parts[3], q, body, contentType);
        }
        if (path.startsWith("/account/") && parts.length >= 4) {
            return account(parts[3], parts, exchange.getRequestMethod(), q);
        }
        if (path.startsWith("/images/") && parts.length == 3) {
            File image = new File(mData, "images/" + parts[2]);
            if (image.isFile() && !parts[2].contains("..")) {
                return new Reply(200, "image/png", Files.readAllBytes(image.toPath()));
            }
        }
        if (path.startsWith("/share/")) {
            return html("Shared issue", "<p>" + escape(path.substring(7)) + "</p>");
        }
        return error(404, "not found");
    }

    private Reply api(String endpoint, Map<String, String> q, byte[] body, String contentType) throws Exception {
        if (endpoint.equals("authenticate.php")) {
            return authenticate(q);
        }
        Session session = mSessions.get(q.get("session_id"));
        // a restricted session (device limit reached) only opens the account page
        if (session == null || session.restricted) {
            // list endpoints always answer 2xx: the app retries any other answer at once
            boolean list = endpoint.matches("get(Topic|Title|Group|Languages|Library|PurchasedBooks)\\.php");
            return error(list ? 200 : 401, "session does not exist");
        }
        Customer customer = session.customer;
        switch (endpoint) {
            case "getTopic.php":
                return json(200, mCatalogue.getJSONArray("topics"));
            case "getTitle.php":
                return json(200, mCatalogue.getJSONArray("titles"));
            case "getGroup.php":
                return json(200, mCatalogue.getJSONArray("groups"));
            case "getLanguages.php":
                return json(200, mCatalogue.getJSONObject("languages"));
            case "getBanner.php":
                return json(200, banners());
            case "getIssueDeletion.php":
                return json(200, deletions());
            case "getLibrary.php":
                return json(200, library(customer));
            case "getPurchasedBooks.php":
                return json(200, myDocuments(customer));
            case "setPurchaseIssue.php":
                return purchaseIssue(customer, Integer.parseInt(q.get("issue_id")));
            case "setPurchaseSubscription.php":
                return purchaseSubscription(customer, q.get("identifier"));
            case "setCredits.php":
                return credits(customer, q.get("receipt"), q.get("identifier"));
            case "setVoucher.php":
                return voucher(customer, q.get("code"));
            case "setRestorePurchase.php":
                return restore(customer, q.get("data"));
            case "setPushToken.php":
                mPushTokens.put(session.uid, q.get("token"));
                return json(200, new JSONObject().put("success", "1"));
            case "generate_api.php":
                return download(session, Integer.parseInt(q.get("issue_id")));
            case "setDeviceAnnotation.php":
                return uploadAnnotations(customer, q, body, contentType);
            case "getDeviceAnnotation.php":
                return annotations(customer, q);
            default:
                return error(404, "unknown endpoint " + endpoint);
        }
    }

    private Reply authenticate(Map<String, String> q) throws JSONException {
        String uid = q.get("uid");
        String email = q.get("email");
        Customer customer;
        if (email == null || email.isEmpty() || email.equals("null")) {
            customer = mDevices.get(uid);
            if (customer == null) {
                customer = new Customer(mNextDeviceCustomerId++, null, null, 1);
                mDevices.put(uid, customer);
            }
        } else {
            customer = mAccounts.get(email);
            if (customer == null || !customer.passwordMd5.equalsIgnoreCase(String.valueOf(q.get("password")))) {
                return error(403, "invalid credentials");
            }
            if (!customer.devices.contains(uid) && customer.devices.size() >= customer.deviceLimit) {
                String restricted = newSession(customer, uid, true);
                return json(403, new JSONObject().put("error", "customer device limit exceeded").put("session_id", restricted));
            }
            customer.devices.add(uid);
        }
        String sessionId = newSession(customer, uid, false);
        Session session = mSessions.get(sessionId);
        return json(200, new JSONObject().put("success", "1").put("session_id", sessionId).put("customer_id", customer.id)
                .put("device_id", session.deviceId).put("drm_salt", customer.drmSalt));
    }

    private String newSession(Customer customer, String uid, boolean restricted) {
        String id = new BigInteger(80, mRandom).toString(16);
        mSessions.put(id, new Session(customer, uid, mNextDeviceId++, restricted));
        return id;
    }

    private JSONArray banners() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray banners = mCatalogue.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = new JSONObject(banners.getJSONObject(i).toString());
            b.put("image", mBase + "/images/" + b.getString("image"));
            if (b.getString("target").equals("link")) {
                b.put("url", mBase + b.getString("url"));
            }
            result.put(b);
        }
        return result;
    }

    private JSONArray deletions() throws JSONException {
        JSONArray result = new JSONArray();
        for (int issueId : mWithdrawn) {
            result.put(new JSONObject().put("issue_id", issueId).put("title_id", mIssues.get(issueId).getInt("title_id")));
        }
        return result;
    }

    private JSONArray library(Customer customer) throws JSONException {
        JSONArray result = new JSONArray();
        String[] libraryKeys = {"issue_id", "title_id", "issue_number", "issue_name", "issue_teaser", "issue_description", "author",
                "publisher", "appstore_identifier", "issue_sort", "title_sort", "issue_topic", "start_date", "end_ts", "update_ts",
                "issue_timezone", "issue_year", "language", "issue_featured", "issue_topseller", "issue_arrivals", "pages",
                "cover_orientation", "cover_width", "cover_height", "tag", "issue_isbn", "hidden_from_library", "price", "permission"};
        for (JSONObject issue : mIssues.values()) {
            int issueId = issue.getInt("issue_id");
            if (mWithdrawn.contains(issueId)) {
                continue;
            }
            JSONObject item = new JSONObject();
            for (String key : libraryKeys) {
                item.put(key, issue.get(key));
            }
            item.put("cover", mBase + "/images/" + issue.getString("cover"));
            JSONArray subscriptions = subscriptionsOf(issueId);
            boolean subscribed = false;
            for (int s = 0; s < subscriptions.length(); s++) {
                subscribed |= customer.subscriptions.contains(subscriptions.getJSONObject(s).getString("appstore_identifier"));
            }
            item.put("subscription", subscriptions);
            item.put("hide_abo_button", subscribed ? 1 : 0);
            item.put("hide_single_button", customer.ownedIssues.contains(issueId) || subscribed ? 1 : 0);
            result.put(item);
        }
        return result;
    }

    private JSONArray subscriptionsOf(int issueId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray subscriptions = mCatalogue.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject s = subscriptions.getJSONObject(i);
            JSONArray issues = s.getJSONArray("issues");
            for (int j = 0; j < issues.length(); j++) {
                if (issues.getInt(j) == issueId) {
                    result.put(new JSONObject().put("id", s.getString("id")).put("name", s.getString("name"))
                            .put("price", s.getDouble("price")).put("appstore_identifier", s.getString("appstore_identifier")));
                }
            }
        }
        return result;
    }

    private boolean isSubscribed(Customer customer, int issueId) throws JSONException {
        JSONArray subscriptions = subscriptionsOf(issueId);
        for (int s = 0; s < subscriptions.length(); s++) {
            if (customer.subscriptions.contains(subscriptions.getJSONObject(s).getString("appstore_identifier"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject myDocuments(Customer customer) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject issue : mIssues.values()) {
            int issueId = issue.getInt("issue_id");
            if (mWithdrawn.contains(issueId) || !(customer.ownedIssues.contains(issueId) || isSubscribed(customer, issueId))) {
                continue;
            }
            String titleKey = String.valueOf(issue.getInt("title_id"));
            if (!result.has(titleKey)) {
                result.put(titleKey, new JSONObject().put("issue", new JSONArray()));
            }
            Integer downloaded = customer.downloadedTs.get(issueId);
            int update = downloaded != null && downloaded < issue.getInt("update_ts") ? 1 : 0;
            result.getJSONObject(titleKey).getJSONArray("issue")
                    .put(new JSONObject().put("issue_id", issueId).put("autostart_reading", 0).put("update", update));
        }
        return result;
    }

    private Reply purchaseIssue(Customer customer, int issueId) throws JSONException {
        JSONObject issue = mIssues.get(issueId);
        if (issue == null || mWithdrawn.contains(issueId)) {
            return error(404, "issue does not exist");
        }
        if (customer.ownedIssues.contains(issueId)) {
            return error(409, "issue already purchased");
        }
        if (issue.getDouble("price") > 0 && !customer.credits.contains(issue.getString("appstore_identifier"))) {
            return error(402, "issue is not free");
        }
        customer.ownedIssues.add(issueId);
        return json(200, new JSONObject().put("success", "1"));
    }

    private Reply purchaseSubscription(Customer customer, String identifier) throws JSONException {
        if (!customer.credits.contains(identifier)) {
            return error(402, "no credit for " + identifier);
        }
        customer.subscriptions.add(identifier);
        return json(200, new JSONObject().put("success", "1"));
    }

    /** Records a store receipt for its product. */
    private Reply credits(Customer customer, String receipt, String identifier) throws JSONException {
        if (receipt == null || identifier == null || !identifier.equals(new JSONObject(receipt).optString("productId"))) {
            return error(400, "invalid receipt");
        }
        customer.credits.add(identifier);
        return json(200, new JSONObject().put("success", "1"));
    }

    private Reply voucher(Customer customer, String code) throws JSONException {
        int[] voucher = code == null ? null : mVouchers.get(code);
        if (voucher == null) {
            return error(400, "invalid code");
        }
        if (voucher[1] <= 0) {
            return error(400, "volume code exhausted");
        }
        voucher[1]--;
        customer.ownedIssues.add(voucher[0]);
        return json(200, new JSONObject().put("success", "1").put("issue_id", voucher[0]));
    }

    /** Grants what the posted store purchases name. */
    private Reply restore(Customer customer, String data) throws JSONException {
        JSONArray purchases = new JSONArray(data == null || data.isEmpty() ? "[]" : data);
        int restored = 0;
        for (int i = 0; i < purchases.length(); i++) {
            String sku = purchases.getJSONObject(i).optString("productId");
            for (JSONObject issue : mIssues.values()) {
                if (sku.equals(issue.getString("appstore_identifier"))) {
                    customer.ownedIssues.add(issue.getInt("issue_id"));
                    restored++;
                }
            }
            JSONArray subscriptions = mCatalogue.getJSONArray("subscriptions");
            for (int s = 0; s < subscriptions.length(); s++) {
                if (sku.equals(subscriptions.getJSONObject(s).getString("appstore_identifier"))) {
                    customer.subscriptions.add(sku);
                    restored++;
                }
            }
        }
        return json(200, new JSONObject().put("success", "1").put("restored", restored));
    }

    /** The issue's folder as a zip, its PDF encrypted with the customer's DRM password. */
    private Reply download(Session session, int issueId) throws Exception {
        JSONObject issue = mIssues.get(issueId);
        if (issue == null || mWithdrawn.contains(issueId)) {
            return error(404, "issue does not exist");
        }
        Customer customer = session.customer;
        if (issue.getDouble("price") > 0 && !customer.ownedIssues.contains(issueId) && !isSubscribed(customer, issueId)) {
            return error(403, "issue not purchased");
        }
        File folder = new File(mData, "publications/" + issue.getString("publication"));
        int updateTs = issue.getInt("update_ts");
        JSONObject emagic = new JSONObject(new String(Files.readAllBytes(new File(folder, "emagic.mif").toPath()), StandardCharsets.UTF_8));
        emagic.put("issue_id", issueId).put("title_id", issue.getInt("title_id")).put("issue_name", issue.getString("issue_name"))
                .put("update_ts", updateTs);
        String password = drmPassword(mCatalogue.getString("publisher_id"), String.valueOf(issueId), String.valueOf(updateTs), customer.drmSalt);
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        zip.putNextEntry(new ZipEntry("publication.pdf"));
        zip.write(encrypt(new File(folder, "publication.pdf"), password));
        zip.putNextEntry(new ZipEntry("emagic.mif"));
        zip.write(emagic.toString().getBytes(StandardCharsets.UTF_8));
        File[] media = folder.listFiles();
        for (File dir : media == null ? new File[0] : media) {
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            for (File file : files == null ? new File[0] : files) {
                zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        zip.close();
        customer.downloadedTs.put(issueId, updateTs);
        return new Reply(200, "application/zip", zipBytes.toByteArray());
    }

    /** The app's rule for a publication's password (util.Security). */
    static String drmPassword(String publisherId, String issueId, String updateTs, String drmSalt) throws Exception {
        return md5(publisherId + "|" + issueId + "|" + updateTs + "|" + drmSalt);
    }

    private static byte[] encrypt(File pdf, String password) throws IOException {
        PDDocument document = PDDocument.load(pdf);
        try {
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password + "-owner", password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } finally {
            document.close();
        }
    }

    private Reply uploadAnnotations(Customer customer, Map<String, String> q, byte[] body, String contentType) throws JSONException {
        byte[] xfdf = multipartPart(body, contentType, "body");
        if (xfdf == null) {
            return error(400, "no annotations");
        }
        String key = customer.id + "/" + q.get("issue_id");
        if (!mRevisions.containsKey(key)) {
            mRevisions.put(key, new ArrayList<Revision>());
        }
        Revision revision = new Revision(mNextRevision++, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                q.get("device_name") == null ? "device" : q.get("device_name"), xfdf);
        mRevisions.get(key).add(0, revision);
        return json(200, new JSONObject().put("success", "1").put("revision", revision.number));
    }

    private Reply annotations(Customer customer, Map<String, String> q) throws JSONException {
        List<Revision> revisions = mRevisions.get(customer.id + "/" + q.get("issue_id"));
        if (revisions == null) {
            revisions = new ArrayList<Revision>();
        }
        if ("1".equals(q.get("file"))) {
            for (Revision revision : revisions) {
                if (String.valueOf(revision.number).equals(q.get("revision"))) {
                    return new Reply(200, "application/vnd.adobe.xfdf", revision.xfdf);
                }
            }
            return error(404, "revision does not exist");
        }
        JSONObject result = new JSONObject();
        for (Revision revision : revisions) {
            if (!result.has(revision.deviceName)) {
                result.put(revision.deviceName, new JSONArray());
            }
            result.getJSONArray(revision.deviceName).put(new JSONObject().put("create_date", revision.date)
                    .put("size", String.valueOf(revision.xfdf.length)).put("revision", String.valueOf(revision.number))
                    .put("device_name", revision.deviceName));
        }
        return json(200, result);
    }

    // ---- account pages ----

    private Reply account(String page, String[] parts, String method, Map<String, String> q) throws Exception {
        switch (page) {
            case "register":
                if (method.equals("POST")) {
                    String email = q.get("email");
                    if (email == null || email.isEmpty() || q.get("password") == null || q.get("password").isEmpty()) {
                        return html("Create account", "<p>E-mail and password are needed.</p>" + registerForm(parts));
                    }
                    if (mAccounts.containsKey(email)) {
                        return html("Create account", "<p>This e-mail already has an account.</p>" + registerForm(parts));
                    }
                    mAccounts.put(email, new Customer(mNextUserId++, email, md5(q.get("password")), 3));
                    return html("Account created", "<p>Your account " + escape(email) + " was created. You can log in now.</p>"
                            + "<p><a href=\"ciao://view\">Close</a></p>");
                }
                return html("Create account", registerForm(parts));
            case "forgot":
                return html("Forgot password", "<p>Write to the publisher's support from the e-mail address of your account;"
                        + " a new password is sent to that address.</p><p><a href=\"ciao://view\">Close</a></p>");
            case "profile":
                Session session = parts.length > 7 ? mSessions.get(parts[7]) : null;
                if (session == null || session.customer.email == null) {
                    return html("My account", "<p>Please log in first.</p>");
                }
                return html("My account", "<p>E-mail: " + escape(session.customer.email) + "</p><p>Devices: "
                        + session.customer.devices.size() + " of " + session.customer.deviceLimit + "</p><p>Issues: "
                        + session.customer.ownedIssues.size() + "</p>");
            default:
                return html(page, "<p>" + escape(page) + " of the publisher.</p>");
        }
    }

    private static String registerForm(String[] parts) {
        return "<form method=\"post\"><p><input name=\"email\" type=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Create account</button></p></form>";
    }

    // ---- helpers ----

    static String md5(String text) throws java.security.NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return String.format("%032x", new BigInteger(1, md.digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            result.put(key, value);
        }
        return result;
    }

    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
