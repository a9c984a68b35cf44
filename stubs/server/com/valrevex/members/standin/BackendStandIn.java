// 会員サインイン・ポイントサービス(ポイント API、会員サイトの API、ストアページ)の代替サーバ。
// テストと README の起動が同じ JVM で 127.0.0.1:443 に HTTPS で立て、アプリの固定アドレスに、アプリが読む形で答える。
// 答えは送られた値と、登録した会員・マスタ・付与・利用の記録から作る。
package com.valrevex.members.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    /** 会員(フィールドは読むだけ) */
    public static final class Member {
        public final String id, mail, password;
        public final String appKey1 = key(), appKey2 = key();
        public String prefName, deviceToken;
        public boolean withdrawn;

        Member(String id, String mail, String password) {
            this.id = id;
            this.mail = mail;
            this.password = password;
        }

        private static String key() {
            return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
    }

    private static final Charset SJIS = Charset.forName("Windows-31J");
    /** ServerUtils が Windows-31J で URL エンコードして送る(署名は生の値で作る)パラメータ */
    private static final Set<String> SJIS_ENCODED = Set.of("customAttribute100", "leaveRemarks", "ItemName1");
    /** データファイルのキー、マスタのテーブル名、アプリが送る更新日時のパラメータ */
    private static final String[][] TABLES = {
            {"shops", "T_TD_SHP_SHOP", "shopUpdateTime"},
            {"shopActions", "T_TD_SHP_SHOP_ACTION", "shopActionUpdateTime"},
            {"beacons", "T_TD_BCN_BEACON", "beaconUpdateTime"},
            {"beaconActions", "T_TD_BCN_BEACON_ACTION", "beaconActionUpdateTime"},
            {"beaconShops", "T_TD_BCN_BEACON_SHOP", "beaconShopUpdateTime"},
            {"news", "T_TD_NWS_NEWS", null},
            {"events", "T_TD_EVT_EVENT", null}};

    /** 受けたリクエスト: "メソッド ホスト/パス?クエリ[ 本文]" */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** ログインで渡すセッションの秒数(SESSION_TIMEOUT_IN_SECONDS) */
    public volatile int sessionTimeoutSeconds = 1800;

    private final HttpsServer server;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> master = new HashMap<>();
    private final List<JSONObject> notificationHis = new ArrayList<>();
    private final Map<String, Integer> itemPoints = new HashMap<>();
    private final Map<String, String> pointIds = new HashMap<>();
    private final Set<String> openSlips = new HashSet<>();
    private final Map<String, String> pendingGrants = new HashMap<>();
    private final Set<String> grantDays = new HashSet<>();
    private final List<String> grants = new ArrayList<>();
    private final Map<String, Integer> couponUses = new LinkedHashMap<>();
    private final Set<String> visits = new LinkedHashSet<>();
    private final SimpleDateFormat rowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat sentTime = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    private boolean beaconFunctionSetting;
    private String appPackage, appVersion, requiredOs;
    private int nextMemberId = 10001, nextNo = 1;

    private BackendStandIn(HttpsServer server) {
        this.server = server;
        for (String[] t : TABLES) {
            master.put(t[0], new ArrayList<>());
        }
    }

    /** 鍵ストア(システムプロパティ test.keystore / test.keystore.password)で 127.0.0.1:443 に立てる。 */
    public static BackendStandIn start() throws Exception {
        char[] password = System.getProperty("test.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        BackendStandIn standIn = new BackendStandIn(server);
        server.createContext("/", ex -> {
            try {
                standIn.handle(ex);
            } catch (Exception e) {
                reply(ex, 400, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- データの登録 ----

    /** メールアドレスとパスワードで会員を登録し、その AppID を返す。 */
    public synchronized String addMember(String mail, String password) {
        Member m = new Member(String.valueOf(nextMemberId++), mail, password);
        members.put(m.id, m);
        return m.id;
    }

    /** マスタの行を足す。name は shops, shopActions, beacons, beaconActions, beaconShops, news, events。 */
    public synchronized void addMasterRow(String name, String rowJson) throws JSONException {
        master.get(name).add(new JSONObject(rowJson));
    }

    public synchronized void setItemPoints(String purchaseItemCd, int points) {
        itemPoints.put(purchaseItemCd, points);
    }

    public synchronized void setBeaconFunctionSetting(boolean on) {
        beaconFunctionSetting = on;
    }

    /** ストアページに載せるアプリのバージョンと必要な OS バージョン */
    public synchronized void setAppVersion(String packageName, String version, String requiredOsVersion) {
        appPackage = packageName;
        appVersion = version;
        requiredOs = requiredOsVersion;
    }

    /** stubs/standin-data.json の形のデータを読み込む。 */
    public synchronized void loadData(File file) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray list = data.optJSONArray("members");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            addMember(m.getString("mail"), m.getString("password"));
        }
        for (String[] t : TABLES) {
            list = data.optJSONArray(t[0]);
            for (int i = 0; list != null && i < list.length(); i++) {
                master.get(t[0]).add(list.getJSONObject(i));
            }
        }
        JSONObject items = data.optJSONObject("itemPoints");
        for (Iterator<String> it = items == null ? null : items.keys(); it != null && it.hasNext(); ) {
            String itemCd = it.next();
            itemPoints.put(itemCd, items.getInt(itemCd));
        }
        beaconFunctionSetting = data.optBoolean("beaconFunctionSetting");
        JSONObject app = data.optJSONObject("app");
        if (app != null) {
            setAppVersion(app.getString("id"), app.getString("version"), app.getString("requiredOs"));
        }
    }

    // ---- テストが読む記録 ----

    public synchronized Member member(String memberId) {
        return members.get(memberId);
    }

    /** アプリが最後に送った会員・イベント・店舗ごとのクーポン利用回数(なければ 0) */
    public synchronized int couponUseCount(String memberId, String eventId, String shopId) {
        return couponUses.getOrDefault(memberId + "/" + eventId + "/" + shopId, 0);
    }

    /** 付与した来店ポイント: "会員ID/店舗ID/日付" */
    public synchronized List<String> visits() {
        return new ArrayList<>(visits);
    }

    /** 確定した購入ポイント: "会員ID/商品コード/ポイント/伝票番号" */
    public synchronized List<String> grants() {
        return new ArrayList<>(grants);
    }

    /** 受けた通知履歴(マスタの T_TT_BCN_BEACON_NOTIFICATION_HIS の行の形) */
    public synchronized List<JSONObject> notificationHistory() {
        return new ArrayList<>(notificationHis);
    }

    // ---- リクエストの処理 ----

    private synchronized void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String raw = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + host + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        if (path.startsWith("/cpapi/")) {
            cpapi(ex, host, path.substring(7), raw);
            return;
        }
        Map<String, String> q = params(raw, StandardCharsets.UTF_8);
        Member session = sessionMember(ex);
        switch (path) {
            case "/myPoint/login/login": {
                Map<String, String> form = params(body, StandardCharsets.UTF_8);
                Member m = null;
                for (Member x : members.values()) {
                    if (!x.withdrawn && x.appKey1.equals(form.get("id")) && x.appKey2.equals(form.get("pw"))) {
                        m = x;
                    }
                }
                if (m == null) {
                    reply(ex, 401, "text/html; charset=UTF-8", "<html><body>login failed</body></html>");
                    return;
                }
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, m.id);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "SESSION_TIMEOUT_IN_SECONDS=" + sessionTimeoutSeconds + "; Path=/");
                reply(ex, 200, "text/html; charset=UTF-8", "<html><body>member " + m.id + "</body></html>");
                return;
            }
            case "/myPoint/coupon/getBeaconFunctionSetting":
                json(ex, 200, new JSONObject().put("beaconFunctionSetting", beaconFunctionSetting ? "1" : "0"));
                return;
            case "/myPoint/coupon/viewGetShopBeaconList": {
                JSONObject out = new JSONObject();
                for (String[] t : TABLES) {
                    JSONArray rows = new JSONArray();
                    for (JSONObject row : master.get(t[0])) {
                        if (t[2] == null || newer(row.getString("UPDATE_DATETIME"), q.get(t[2]))) {
                            rows.put(row);
                        }
                    }
                    out.put(t[1], rows);
                }
                JSONArray his = new JSONArray();
                for (JSONObject row : notificationHis) {
                    if (session != null && session.id.equals(row.getString("MEMBER_ID"))
                            && newer(row.getString("NOTIFICATION_DATETIME"), q.get("beaconNotifHisUpdateTime"))) {
                        his.put(row);
                    }
                }
                out.put("T_TT_BCN_BEACON_NOTIFICATION_HIS", his);
                JSONArray memberId = new JSONArray();
                if (session != null) {
                    memberId.put(new JSONObject().put("memberId", Integer.parseInt(session.id)));
                }
                json(ex, 200, out.put("memberId", memberId));
                return;
            }
            case "/myPoint/coupon/addVisitPoint": {
                // 来店ポイントは会員・店舗・日ごとに一度
                String status = session == null ? "error"
                        : visits.add(session.id + "/" + q.get("shopId") + "/" + LocalDate.now()) ? "success" : "false";
                json(ex, 200, new JSONObject().put("status", status));
                return;
            }
            case "/myPoint/coupon/updateBeaconNotifHisList": {
                JSONArray in = new JSONArray(q.get("json"));
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < in.length(); i++) {
                    JSONObject n = in.getJSONObject(i);
                    if (live(n.optString("memberId")) == null) {
                        json(ex, 400, new JSONObject().put("status", "error"));
                        return;
                    }
                    rows.add(new JSONObject().put("BEACON_NOTIFICATION_ID", nextNo++)
                            .put("BEACON_ID", n.optString("beaconId")).put("SHOP_ID", n.optString("shopId"))
                            .put("CONTROL_ID", n.getString("controlId")).put("ACTION_ID", n.getString("actionId"))
                            .put("MEMBER_ID", n.getString("memberId"))
                            .put("NOTIFICATION_DATETIME", rowTime.format(new Date())).put("DELETE_FLG", 0));
                }
                notificationHis.addAll(rows);
                json(ex, 200, new JSONObject().put("status", "success").put("count", rows.size()));
                return;
            }
            case "/myPoint/couponDetail/insEventCouponUsed": {
                JSONObject in = new JSONObject(q.get("json"));
                Member m = live(in.optString("memberId"));
                JSONArray items = in.getJSONArray("items");
                for (int i = 0; m != null && i < items.length(); i++) {
                    JSONObject c = items.getJSONObject(i);
                    couponUses.put(m.id + "/" + c.getString("eventId") + "/" + c.getString("shopId"), c.getInt("useCount"));
                }
                reply(ex, 200, "text/plain; charset=UTF-8", m != null ? "true" : "false");
                return;
            }
            case "/store/apps/details":
                if (appPackage == null || !appPackage.equals(q.get("id"))) {
                    reply(ex, 404, "text/html; charset=UTF-8", "<html><body>not found</body></html>");
                } else {
                    reply(ex, 200, "text/html; charset=UTF-8", "<html><body>\n"
                            + "<div class=\"content\" itemprop=\"softwareVersion\"> " + appVersion + " </div>\n"
                            + "<div class=\"content\" itemprop=\"operatingSystems\"> " + requiredOs + " and up </div>\n"
                            + "</body></html>");
                }
                return;
            default:
                reply(ex, 404, "text/plain", "not found");
        }
    }

    /** ポイント API: 署名を確かめ、XML の状態タグで答える。 */
    private void cpapi(HttpExchange ex, String host, String api, String raw) throws IOException {
        boolean appKey = api.equals("getAppKey");
        String signingKey = !appKey ? "YOUR_API_PASS"
                : host.equals("pointapi.example") ? "SIGNING_KEY_PLACEHOLDER" : "YOUR_SIGNING_KEY";
        String tag = api.equals("getAppID") ? "InsStatus" : api.startsWith("get") ? "GetStatus"
                : api.equals("delMember") ? "DelStatus" : "UpdStatus";
        if (!signed(raw, signingKey, appKey)) {
            fail(ex, tag, "signing is wrong");
            return;
        }
        Map<String, String> q = params(raw, appKey ? StandardCharsets.UTF_8 : SJIS);
        Member m = live(q.containsKey("memberId") ? q.get("memberId") : q.get("netShopMemberId"));
        String today = LocalDate.now().toString();
        switch (api) {
            case "getAppID":
                m = members.get(addMember(null, null));
                m.prefName = q.get("customAttribute100");
                xml(ex, tag, "success", "AppID", m.id);
                return;
            case "getAppKey":
                if (q.containsKey("mailAddress")) {
                    for (Member x : members.values()) {
                        if (!x.withdrawn && q.get("mailAddress").equals(x.mail) && q.get("password").equals(x.password)) {
                            m = x;
                        }
                    }
                }
                if (m == null) {
                    fail(ex, tag, "member not found");
                } else {
                    xml(ex, tag, "success", "AppLoginKey1", m.appKey1, "AppLoginKey2", m.appKey2);
                }
                return;
            case "getSlipNo":
                String slipNo = String.valueOf(nextNo++);
                openSlips.add(slipNo);
                xml(ex, tag, "success", "SlipNo", slipNo);
                return;
        }
        if (m == null) {
            fail(ex, tag, "member not found");
            return;
        }
        String item = q.get("ItemCd1");
        switch (api) {
            case "updMember":
                m.deviceToken = q.get("customAttribute98");
                xml(ex, tag, "success");
                return;
            case "delMember":
                m.withdrawn = true;
                xml(ex, tag, "success");
                return;
            case "getGrantPointByDetail": {
                if (!itemPoints.containsKey(item)) {
                    fail(ex, tag, "item not found");
                    return;
                }
                // 購入ポイントは会員・商品・日ごとに一度: 付与済みなら特別ポイント 0
                String pointId = String.valueOf(nextNo++);
                pointIds.put(pointId, m.id + "/" + item);
                int special = grantDays.contains(m.id + "/" + item + "/" + today) ? 0 : itemPoints.get(item);
                xml(ex, tag, "success", "PointId", pointId, "BaseGrantPoint", "0", "SpecialGrantPoint", String.valueOf(special));
                return;
            }
            case "updPurchasePointByDetail":
                if (!(m.id + "/" + item).equals(pointIds.remove(q.get("pointId"))) || !openSlips.remove(q.get("slipNo"))
                        || !grantDays.add(m.id + "/" + item + "/" + today)) {
                    fail(ex, tag, "grant refused");
                    return;
                }
                pendingGrants.put(q.get("slipNo"), m.id + "/" + item + "/" + itemPoints.get(item));
                xml(ex, tag, "success");
                return;
            case "fixGrantPoint": {
                String grant = pendingGrants.get(q.get("slipNo"));
                if (grant == null || !grant.startsWith(m.id + "/")) {
                    fail(ex, tag, "slip not found");
                    return;
                }
                pendingGrants.remove(q.get("slipNo"));
                grants.add(grant + "/" + q.get("slipNo"));
                xml(ex, tag, "success");
                return;
            }
            default:
                reply(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * 署名 = md5(署名対象のクエリ + キー)、MS932 のバイトの16進小文字。
     * getAppKey は android.net.Uri#getQuery(デコード済みのクエリ全体)を、
     * ServerUtils は生の値を(Windows-31J でエンコードして送るものはデコードして)署名する。
     */
    private static boolean signed(String raw, String key, boolean uriDecoded) {
        int at = raw == null ? -1 : raw.lastIndexOf("&signing=");
        if (at < 0) {
            return false;
        }
        String text = raw.substring(0, at);
        if (uriDecoded) {
            text = URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } else {
            StringBuilder b = new StringBuilder();
            for (String pair : text.split("&")) {
                String name = pair.substring(0, pair.indexOf('='));
                b.append(b.length() == 0 ? "" : "&").append(!SJIS_ENCODED.contains(name) ? pair
                        : name + "=" + URLDecoder.decode(pair.substring(name.length() + 1), SJIS));
            }
            text = b.toString();
        }
        return md5(text + key).equals(raw.substring(at + "&signing=".length()));
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("MS932"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 退会していない会員 */
    private Member live(String memberId) {
        Member m = memberId == null ? null : members.get(memberId);
        return m == null || m.withdrawn ? null : m;
    }

    /** Cookie の JSESSIONID が示す会員 */
    private Member sessionMember(HttpExchange ex) {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : cookies.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("JSESSIONID")) {
                    return live(sessions.get(nameValue[1]));
                }
            }
        }
        return null;
    }

    /** マスタの行の日時が、アプリが送った最終更新日時より新しいか */
    private boolean newer(String rowDatetime, String sentDatetime) throws Exception {
        return rowTime.parse(rowDatetime).after(sentTime.parse(sentDatetime));
    }

    private static Map<String, String> params(String raw, Charset charset) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return map;
    }

    private static void fail(HttpExchange ex, String tag, String message) throws IOException {
        xml(ex, tag, "error", "Code", "400", "Message", message);
    }

    private static void xml(HttpExchange ex, String... tagsAndValues) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            b.append('<').append(tagsAndValues[i]).append('>').append(tagsAndValues[i + 1])
                    .append("</").append(tagsAndValues[i]).append('>');
        }
        reply(ex, 200, "text/xml; charset=UTF-8", b.append("</Response>").toString());
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        reply(ex, status, "application/json; charset=UTF-8", body.toString());
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
