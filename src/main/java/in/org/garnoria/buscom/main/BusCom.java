package in.org.garnoria.buscom.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garnoria.apps.core.AppSettings;

import in.org.garnoria.buscom.model.CallBack;
import in.org.garnoria.buscom.model.DnssDataDetails;
import in.org.garnoria.buscom.model.GroupData;
import in.org.garnoria.buscom.model.Node;
import in.org.garnoria.buscom.model.Scenes;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to an SLBus controller: JSON commands posted to /slbus/cmd, DALI frames sent as
 * SLBusDsc-encoded DaliphyPkt lists in a "dlpkt" command, and DNS-SD discovery.
 * Sync methods block the calling thread; callbacks of async ones run on the main thread.
 */
public class BusCom {

    private static final String TAG = "BusCom";
    public static final String SERVICE_TYPE = "_slbus._tcp.local.";
    private static final int DISCOVERY_MS = 5000;
    private static final int TIMEOUT_MS = 8000;

    // DALI (IEC 62386-102/209) command numbers; 0-31 as in com.common.instance_constant
    private static final int OFF = 0, RECALL_MAX_LEVEL = 5, GO_TO_SCENE = 16;
    private static final int ENABLE_WRITE_MEMORY = 129, QUERY_CONTENT_DTR0 = 152, QUERY_DEVICE_TYPE = 153;
    private static final int QUERY_ACTUAL_LEVEL = 160, QUERY_FADE = 165, QUERY_NEXT_DEVICE_TYPE = 167;
    private static final int READ_MEMORY_LOCATION = 197;
    private static final int DT8_ACTIVATE = 226, DT8_SET_TEMPORARY_TC = 231, DT8_SET_TEMPORARY_RGB = 235;
    private static final int DT8_QUERY_COLOUR_TYPE_FEATURES = 249, DT8_QUERY_COLOUR_VALUE = 250;
    // special commands (address byte)
    private static final int DTR0 = 0xA3, ENABLE_DEVICE_TYPE = 0xC1, DTR1 = 0xC3, DTR2 = 0xC5, WRITE_MEMORY_LOCATION = 0xC7;
    // DT8 colour value selectors
    private static final int TC = 2, RED = 9, GREEN = 10, BLUE = 11, TC_COOLEST = 128, TC_WARMEST = 130;
    // memory bank and first location holding the door password (two bytes)
    private static final int DOOR_BANK = 2, DOOR_LOCATION = 3;
    private static final int ANS_EXPECTED = 0x80;

    /** The cloud as the code names it; AppSettings.CLOUD_ADDRESS says where its connections go. */
    public static final String CLOUD_URL = "https://control.example";
    /**
     * Cloud endpoints under CLOUD_URL, each a POST of a JSON object answered with JSON. The command
     * relay takes a controller command with ?uuid=<controller> and answers {status, msg, data}.
     * Login and token: username, password (token also grant_type). Product registration: the form's
     * fields, uuids. Registered check: uuids -> data.uuids [{uuid: owner or ""}]. Assignment:
     * username, password, target, devices [{uuid, action}]. Password recovery: uuids, password,
     * isGroupLock, name.
     */
    public static final String CLOUD_COMMAND = "/slbus/cmd", CLOUD_LOGIN = "/api/login", CLOUD_TOKEN = "/oauth/token",
            CLOUD_REGISTER_LOGIN = "/api/product/login", CLOUD_REGISTER_PRODUCT = "/api/product/register",
            CLOUD_CHECK_UUIDS = "/api/device/check", CLOUD_ASSIGN_DEVICES = "/api/device/assign",
            CLOUD_RECOVER_PASSWORD = "/api/device/recover";
    /** Service request for a registered product: uuid, dtype, name, mobile, email, problem. */
    public static final String CLOUD_SERVICE_REQUEST = "/api/service/request";

    public static Dialog dialog;
    public static String mUuid;

    private final String mDeviceUuid;
    private String mJson;
    private String mUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BusCom(Activity activity, String uuid) {
        mDeviceUuid = uuid;
        mUuid = uuid;
    }

    public BusCom(String json, String url, String uuid, Activity activity) {
        this(activity, uuid);
        mJson = json;
        mUrl = url;
    }

    /**
     * Command endpoint of the controller at ip ("/a.b.c.d", as InetAddress.toString() gives it);
     * after a cloud login the cloud's relay, which the uuid a request goes with names the controller to.
     */
    public static String getUrl(String ip) {
        if (AppSettings.isCloudLogin()) return CLOUD_URL + CLOUD_COMMAND;
        return "http://" + (ip != null && ip.startsWith("/") ? ip.substring(1) : ip) + "/slbus/cmd";
    }

    /** Posts the constructor's JSON to its URL; the raw reply, or null when there is none. */
    public String send(String uuid) {
        return request(forDevice(mUrl, uuid), mJson);
    }

    /** A cloud URL names the controller by its uuid. */
    private static String forDevice(String url, String uuid) {
        return url != null && url.startsWith(CLOUD_URL) ? url + "?uuid=" + uuid : url;
    }

    public static String loginRequest(String user, String pass, Activity activity) {
        return cloud(CLOUD_LOGIN, "username", user, "password", pass);
    }

    public static String getAccessTokenInfo(String user, String pass) {
        return cloud(CLOUD_TOKEN, "grant_type", "password", "username", user, "password", pass);
    }

    public static String registerProductLoginRequest(String user, String pass, Activity activity) {
        return cloud(CLOUD_REGISTER_LOGIN, "username", user, "password", pass);
    }

    public static String registerProduct(String name, String adr1, String adr2, String city, String pin, String email,
                                         String mobile, String password, List<String> uuidList, String idu, String odu,
                                         long dop, String deviceType, String state, String country) {
        return cloud(CLOUD_REGISTER_PRODUCT, "name", name, "adr1", adr1, "adr2", adr2, "city", city, "pin", pin,
                "email", email, "mobile", mobile, "password", password, "uuids", new JSONArray(uuidList), "idu", idu,
                "odu", odu, "dop", dop, "deviceType", deviceType, "state", state, "country", country);
    }

    /** POSTs the key-value pairs as a JSON object to a cloud endpoint; the reply, or null. */
    public static String cloud(String path, Object... keyValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
        return request(CLOUD_URL + path, new JSONObject(body).toString());
    }

    /** POSTs body as JSON (GET when body is null); the reply body, or null on any failure. */
    private static String request(String url, String body) {
        HttpURLConnection con = null;
        try {
            boolean cloud = url.startsWith(CLOUD_URL);
            con = (HttpURLConnection) new URL(cloud ? AppSettings.getString(AppSettings.CLOUD_ADDRESS, CLOUD_URL)
                    + url.substring(CLOUD_URL.length()) : url).openConnection();
            if (cloud && AppSettings.getAccessTokenData() != null) {
                con.setRequestProperty("Authorization", AppSettings.getAccessTokenType() + " " + AppSettings.getAccessTokenData());
            }
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, url + ": " + e);
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** A device's reply; through the cloud it comes in the wrapper's "data", as text or object. */
    public static JSONObject deviceReply(String reply) throws JSONException {
        JSONObject o = new JSONObject(reply);
        return o.has("data") ? new JSONObject(o.getString("data")) : o;
    }

    private static JSONObject parse(String reply) {
        try {
            return new JSONObject(reply);
        } catch (Exception e) {
            return null;
        }
    }

    /** GETs fullUrl and parses the body; null on any failure. */
    public JSONObject getJSONFromUrl(String fullUrl, Activity activity) {
        return parse(request(fullUrl, null));
    }

    /**
     * Finds controllers by DNS-SD on the address in AppSettings.DNSSD_ADDRESS (default: the
     * host's own), then asks each for its groups. Never null.
     */
    public List<DnssDataDetails> getDnssDeviceList() {
        List<DnssDataDetails> list = new ArrayList<>();
        try {
            String bind = AppSettings.getString(AppSettings.DNSSD_ADDRESS, null);
            JmDNS jmdns = bind == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(bind));
            ServiceInfo[] infos = jmdns.list(SERVICE_TYPE, DISCOVERY_MS);
            new Thread(() -> {
                try {
                    jmdns.close();
                } catch (Exception ignored) {
                }
            }).start();
            for (ServiceInfo info : infos) {
                if (info.getInet4Addresses().length == 0) continue;
                DnssDataDetails d = new DnssDataDetails();
                d.setIpAddress("/" + info.getInet4Addresses()[0].getHostAddress()
                        + (info.getPort() == 80 ? "" : ":" + info.getPort()));
                d.setDname(info.getName());
                d.setRmacid(info.getPropertyString("mac"));
                JSONObject groups = parse(request(getUrl(d.getIpAddress()), "{\"groupinfo\":{\"gs\":\"?\"}}"));
                if (groups != null && groups.optJSONObject("groupinfo") != null) {
                    JSONArray gs = groups.getJSONObject("groupinfo").optJSONArray("gs");
                    for (int i = 0; gs != null && i < gs.length(); i++) {
                        GroupData g = new GroupData();
                        g.setGroupId("G" + gs.getJSONObject(i).getInt("gk"));
                        g.setGroupName(gs.getJSONObject(i).getString("gn"));
                        d.getGroupList().add(g);
                    }
                }
                list.add(d);
            }
        } catch (Exception e) {
            Log.e(TAG, "getDnssDeviceList: " + e);
        }
        return list;
    }

    /** One group's definition, {"groupinfo":{...}}; an empty object when there is no reply. */
    public JSONObject getGroupInfo(String ip, char groupId, String uuid, String mac, Activity activity) {
        JSONObject o = parse(request(forDevice(getUrl(ip), uuid), "{\"groupinfo\":{\"gk\":\"" + groupId + "\"}}"));
        return o == null ? new JSONObject() : o;
    }

    /** Posts a request keyed by sensor tags and calls back, before returning, with the reply. */
    public void GetControllerInstanceInfo(JSONObject req, String ip, CallBack callBack) {
        JSONObject o;
        try {
            o = deviceReply(request(forDevice(getUrl(ip), mDeviceUuid), req.toString()));
        } catch (Exception e) {
            o = null;
        }
        callBack.onCallback(o == null ? new JSONObject() : o, o == null ? "fail" : "success");
    }

    // ---- DALI frames ----

    private static DaliphyPkt frame(int address, int opcode) {
        return DaliphyPkt.createShort(0, address, opcode, 0, 0);
    }

    private static DaliphyPkt query(int address, int opcode) {
        return DaliphyPkt.createShort(0, address, opcode, ANS_EXPECTED, 0);
    }

    /** Sends the frames in one dlpkt command; the raw reply, or null. The codec escapes '\\' for JSON. */
    private String sendFrames(String ip, List<DaliphyPkt> frames) {
        return sendFrames(ip, mDeviceUuid, frames);
    }

    private static String sendFrames(String ip, String uuid, List<DaliphyPkt> frames) {
        String reply = request(forDevice(getUrl(ip), uuid), "{\"dlpkt\":{\"req\":\"" + new SLBusDsc().encodePkt(frames) + "\"}}");
        return parse(reply) == null ? null : reply;
    }

    /** The answered packets of a reply, in request order; null when there is none. */
    private static List<DaliphyPkt> answers(String reply) {
        try {
            return new SLBusDsc().decodePkt(deviceReply(reply).getJSONObject("dlpkt").getString("ans"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends one query per address; the answers, -1 where a node gave none. */
    private int[] queryEach(String ip, int[] addrs, int opcode) {
        List<DaliphyPkt> frames = new ArrayList<>();
        for (int a : addrs) frames.add(query(a, opcode));
        List<DaliphyPkt> ans = answers(sendFrames(ip, frames));
        int[] result = new int[addrs.length];
        for (int i = 0; i < addrs.length; i++) {
            DaliphyPkt p = ans != null && i < ans.size() ? ans.get(i) : null;
            result[i] = p != null && p.checkFlags_IsAnsReceived() ? p.getAns() : -1;
        }
        return result;
    }

    public int[] getNodeStatus(String ip, Activity activity, int[] addrs) {
        return queryEach(ip, addrs, QUERY_ACTUAL_LEVEL);
    }

    public int[] getNodeType(String ip, Activity activity, int[] addrs) {
        return queryEach(ip, addrs, QUERY_DEVICE_TYPE);
    }

    public int[] getNodeFade(String ip, Activity activity, int[] addrs) {
        return queryEach(ip, addrs, QUERY_FADE);
    }

    /** Sends frames on a worker thread; a reply goes to callBack on the main thread (obj = reply). */
    private void async(String ip, List<DaliphyPkt> frames, CallBack callBack) {
        new Thread(() -> {
            String reply = sendFrames(ip, frames);
            if (reply != null && callBack != null) {
                mHandler.post(() -> callBack.onCallback(parse(reply), reply));
            }
        }).start();
    }

    private static List<DaliphyPkt> frames(DaliphyPkt... p) {
        List<DaliphyPkt> l = new ArrayList<>();
        for (DaliphyPkt x : p) l.add(x);
        return l;
    }

    public void setOnNode(int nodeKey, String ip, CallBack callBack) {
        async(ip, frames(frame(nodeKey * 2 + 1, RECALL_MAX_LEVEL)), callBack);
    }

    public void setOffNode(int nodeKey, String ip, CallBack callBack) {
        async(ip, frames(frame(nodeKey * 2 + 1, OFF)), callBack);
    }

    /** Direct arc power: daliAddr is the even address byte (nodeKey*2). */
    public void setNodeLevel(int daliAddr, int level, String ip, CallBack callBack) {
        async(ip, frames(frame(daliAddr, level)), callBack);
    }

    /** Recalls each entry's scene on its group, on that entry's controller. */
    public void invokeGroupSceneList(ArrayList<Scenes> scenes, CallBack callBack) {
        new Thread(() -> {
            for (Scenes s : scenes) {
                sendFrames(s.getIpAddress(), s.getUuid(), frames(frame(129 + 2 * s.getGroupValue(), GO_TO_SCENE + s.getScenesKeyValue())));
            }
            mHandler.post(() -> callBack.onCallback(null, "Done"));
        }).start();
    }

    /** The lock's two password bytes, PV and NV; null unless both were answered. */
    private int[] doorPass(int addr, String ip) {
        List<DaliphyPkt> ans = answers(sendFrames(ip, frames(frame(DTR1, DOOR_BANK), frame(DTR0, DOOR_LOCATION),
                query(addr, READ_MEMORY_LOCATION), query(addr, READ_MEMORY_LOCATION))));
        return ans != null && ans.size() == 4 && ans.get(2).checkFlags_IsAnsReceived() && ans.get(3).checkFlags_IsAnsReceived()
                ? new int[]{ans.get(2).getAns(), ans.get(3).getAns()} : null;
    }

    /** Reads the door password; message "PV:NV", called back only when both bytes came. */
    public void GetDoorPass(int addr, String ip, CallBack callBack) {
        new Thread(() -> {
            int[] pass = doorPass(addr, ip);
            if (pass != null) mHandler.post(() -> callBack.onCallback(null, pass[0] + ":" + pass[1]));
        }).start();
    }

    /**
     * Checks the four digits against the lock's password; "Done" when they match. The lock's level
     * is left alone: the caller switches it.
     */
    public void OpenDoor(int addr, int tn, int hn, int tnn, int on, String ip, CallBack callBack) {
        new Thread(() -> {
            int[] pass = doorPass(addr, ip);
            String status = pass == null ? "No Reply" : pass[0] == (hn << 4 | tn) && pass[1] == (on << 4 | tnn) ? "Done" : "Access Denied";
            mHandler.post(() -> callBack.onCallback(null, status));
        }).start();
    }

    /** Stores the four digits as the door password; "Done" when both bytes were written. */
    public void SetDoorPass(int addr, int tn, int hn, int tnn, int on, String ip, CallBack callBack) {
        new Thread(() -> {
            int pv = hn << 4 | tn, nv = on << 4 | tnn;
            List<DaliphyPkt> ans = answers(sendFrames(ip, frames(frame(DTR1, DOOR_BANK), frame(DTR0, DOOR_LOCATION),
                    frame(addr, ENABLE_WRITE_MEMORY), query(WRITE_MEMORY_LOCATION, pv), query(WRITE_MEMORY_LOCATION, nv))));
            String status = ans != null && ans.size() == 5 && ans.get(3).checkFlags_IsAnsReceived() && ans.get(3).getAns() == pv
                    && ans.get(4).checkFlags_IsAnsReceived() && ans.get(4).getAns() == nv ? "Done" : "Not Set";
            mHandler.post(() -> callBack.onCallback(null, status));
        }).start();
    }

    /** DT8 colour value: set the selector, enable DT8, query. */
    private static void colourValue(List<DaliphyPkt> l, int addr, int selector) {
        l.add(frame(DTR0, selector));
        l.add(frame(ENABLE_DEVICE_TYPE, 8));
        l.add(query(addr, DT8_QUERY_COLOUR_VALUE));
    }

    /** Level, then red, green and blue at packets 3, 6 and 9. */
    public void getRgbCurrentLevel(Node node, String ip, CallBack callBack) {
        int a = node.getNodeKey() * 2 + 1;
        List<DaliphyPkt> l = frames(query(a, QUERY_ACTUAL_LEVEL));
        colourValue(l, a, RED);
        colourValue(l, a, GREEN);
        colourValue(l, a, BLUE);
        async(ip, l, callBack);
    }

    public void setRgbColorForSmartLiving(Node node, String ip, int red, int green, int blue, CallBack callBack) {
        int a = node.getNodeKey() * 2 + 1;
        async(ip, frames(frame(DTR0, red), frame(DTR1, green), frame(DTR2, blue), frame(ENABLE_DEVICE_TYPE, 8),
                frame(a, DT8_SET_TEMPORARY_RGB), frame(ENABLE_DEVICE_TYPE, 8), frame(a, DT8_ACTIVATE)), callBack);
    }

    /** Packet 1 answers the colour type features: 2 (Tc only) is white-tunable. */
    public void getTypeRgbOrWCT(Node node, String ip, CallBack callBack) {
        async(ip, frames(frame(ENABLE_DEVICE_TYPE, 8), query(node.getNodeKey() * 2 + 1, DT8_QUERY_COLOUR_TYPE_FEATURES)), callBack);
    }

    /** Level at 0; Tc, coolest and warmest (mirek) as high/low bytes at 3/4, 7/8, 11/12. */
    public void getCCTParms(Node node, String ip, CallBack callBack) {
        int a = node.getNodeKey() * 2 + 1;
        List<DaliphyPkt> l = frames(query(a, QUERY_ACTUAL_LEVEL));
        for (int selector : new int[]{TC, TC_COOLEST, TC_WARMEST}) {
            colourValue(l, a, selector);
            l.add(query(a, QUERY_CONTENT_DTR0));
        }
        async(ip, l, callBack);
    }

    /** Sets the colour temperature, given in Kelvin. */
    public void setTCValue(Node node, String ip, int kelvin, CallBack callBack) {
        int a = node.getNodeKey() * 2 + 1, mirek = MIREK_OF_KELVIN(kelvin);
        async(ip, frames(frame(DTR0, mirek & 0xff), frame(DTR1, mirek >> 8), frame(ENABLE_DEVICE_TYPE, 8),
                frame(a, DT8_SET_TEMPORARY_TC), frame(ENABLE_DEVICE_TYPE, 8), frame(a, DT8_ACTIVATE)), callBack);
    }

    /** A multi-function node (type 255): calls back with the answered packets, device type then next types. */
    public void getDeviceTypeFromMultiFuncDevice(Node node, String ip, CallBack callBack) {
        int a = node.getNodeKey() * 2 + 1;
        List<DaliphyPkt> l = frames(query(a, QUERY_DEVICE_TYPE));
        for (int i = 0; i < 4; i++) l.add(query(a, QUERY_NEXT_DEVICE_TYPE));
        new Thread(() -> {
            List<DaliphyPkt> ans = answers(sendFrames(ip, l));
            ArrayList<DaliphyPkt> types = new ArrayList<>();
            if (ans != null) for (DaliphyPkt p : ans) if (p.checkFlags_IsAnsReceived()) types.add(p);
            mHandler.post(() -> callBack.onCallback(types, ans == null ? "fail" : "success"));
        }).start();
    }

    // ---- helpers ----

    /** One-character group id: '0'-'9' are 0-9, 'a'... 10... */
    public static int getIntOfStringValue(char c) {
        return Character.digit(c, 36);
    }

    public static char getStringOfIntegerValue(int n) {
        return Character.forDigit(n, 36);
    }

    /** 1,000,000 / x; works both ways (mirek to Kelvin and back); 0 for x <= 0. */
    public static int KELVIN_OF_MIREK(int x) {
        return x <= 0 ? 0 : 1000000 / x;
    }

    public static int MIREK_OF_KELVIN(int x) {
        return x <= 0 ? 0 : 1000000 / x;
    }
}
