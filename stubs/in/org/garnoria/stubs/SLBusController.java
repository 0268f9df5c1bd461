/*
 * STAND-IN: a plain stand-in for the SLBus home controller (a device), so that the app's code can
 * run on this machine. It is not the controller's firmware. It holds a bus state (groups of nodes,
 * scenes, sensors, schedules, clock, device info) and answers the app's JSON commands from it on
 * 127.0.0.1: POST /slbus/cmd, GET /sys/diag/info and /slbus/irb. DALI frames ("dlpkt") are decoded
 * with the app's SLBusDsc codec and answered per IEC 62386. It announces itself by DNS-SD on
 * 127.0.0.1 and sends node status ({"devsts":...}) as a UDP datagram after a change.
 */
package in.org.garnoria.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.org.garnoria.buscom.main.BusCom;
import in.org.garnoria.slbusdsc.main.DaliphyPkt;
import in.org.garnoria.slbusdsc.main.SLBusDsc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class SLBusController {

    private static final String LOCALHOST = "127.0.0.1";
    public static final String MAC = "a0b1c2d3e4f5";
    public static final String UUID = "SLB0HOME00000001" + MAC;
    private static final String NAME = "SLBus Home";
    static final int DOOR_BANK = 2;

    /** One DALI gear on the bus. */
    public static class Node {
        public final int key;
        final String name, nst;
        final int nt, fade;
        final int[] dts;
        public int level, red, green, blue, tc = 250, coolest = 154, warmest = 370;
        final int[] mem = new int[16];
        final Map<Integer, Integer> scenes = new HashMap<>();
        int next;
        boolean writeEnabled;
        int[] tempRgb;
        int tempTc;

        Node(int key, String name, int nt, String nst, int fade, int... dts) {
            this.key = key;
            this.name = name;
            this.nt = nt;
            this.nst = nst;
            this.fade = fade;
            this.dts = dts;
        }
    }

    static class Group {
        final int gk;
        final String gn;
        String irmac;
        String pw; // the group's lock password
        final List<Node> nodes = new ArrayList<>();
        final Map<Integer, String> scenes = new LinkedHashMap<>();
        final Map<String, String> sensors = new LinkedHashMap<>();

        Group(int gk, String gn) {
            this.gk = gk;
            this.gn = gn;
        }
    }

    public final Map<Integer, Node> nodes = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final JsonObject sensors = new JsonObject();
    public final JsonObject dinfo = new JsonObject();
    public final JsonArray tevents = new JsonArray();
    final JsonArray ir = new JsonArray();
    Duration clockOffset = Duration.ZERO;
    public int tzone; // the time zone, minutes east of UTC
    int dtr0, dtr1, dtr2, enabledType = -1, recv, xmit;

    private final SLBusDsc codec = new SLBusDsc();
    private final HttpServer server;
    private final int udpPort;
    private JmDNS jmdns;

    public SLBusController(int httpPort, int udpPort) throws IOException {
        this.udpPort = udpPort;
        Group living = group(1, "Living Room");
        node(living, 0, "Switch", 100, null, 0, 100);
        node(living, 1, "Dimmer", 101, null, 2, 101);
        node(living, 2, "Fan", 102, null, 4, 102);
        node(living, 3, "Curtain", 103, null, 0, 103);
        node(living, 4, "Plug", 107, null, 1, 107);
        node(living, 5, "LED Strip", 6, null, 2, 6);
        node(living, 6, "RGB Lamp", 8, "rgb", 2, 8);
        node(living, 7, "White Lamp", 8, "tc", 2, 8);
        node(living, 8, "Lamp", -1, null, 2, 0); // no type in groupinfo: the app asks the bus
        node(living, 13, "Colour Strip", 255, null, 2, 6, 8); // multi-function: the app asks the bus its types
        living.scenes.put(0, "All On");
        living.scenes.put(1, "All Off");
        for (Node n : living.nodes) {
            n.scenes.put(0, 254);
            n.scenes.put(1, 0);
        }
        sensor(living, "sa0a", "Motion", 3, "1", "0");
        sensor(living, "sa0b", "Light", 4, "1", "320");
        sensor(living, "sa0c", "Temperature", 6, "1", "24");
        Group utility = group(2, "Utility");
        node(utility, 9, "AC", 106, null, 0, 106);
        node(utility, 10, "IR Blaster", 105, null, 0, 105);
        node(utility, 11, "Water Tank", 108, null, 0, 108);
        utility.irmac = MAC;
        Group door = group(15, "Main Door");
        node(door, 12, "Door Lock", 104, null, 0, 104);
        setDoorPassword(1, 2, 3, 4);
        String[][] info = {{"sname", "Home"}, {"fwver", "6.1.20210315"}, {"uuid", UUID}, {"dtype", "SLBUS-H"},
                {"sitename", "Home"}, {"msghead", ""}, {"msgtext", ""}, {"msgurl", ""}, {"geotag", ""}};
        for (String[] kv : info) dinfo.addProperty(kv[0], kv[1]);
        for (int i = 0; i < 16; i++) tevents.add(event(i, 0, 0, 0, 0, 0));
        tevents.set(0, event(0, 18, 30, 1 * 2 + 1, 5, 0xBE));
        tevents.set(1, event(1, 7, 0, 129 + 2, 16, 0xFF));
        String[] codes = {"Power", "Volume +", "Volume -"};
        for (int i = 0; i < codes.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("ik", String.valueOf(i));
            o.addProperty("ic", codes[i]);
            ir.add(o);
        }
        server = HttpServer.create(new InetSocketAddress(LOCALHOST, httpPort), 0);
        server.createContext("/slbus/cmd", ex -> reply(ex, command(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.createContext("/slbus/irb", ex -> reply(ex, irb()));
        server.createContext("/sys/diag/info", ex -> reply(ex, diag()));
    }

    private Group group(int gk, String gn) {
        Group g = new Group(gk, gn);
        groups.put(gk, g);
        return g;
    }

    private void node(Group g, int key, String name, int nt, String nst, int fade, int... dts) {
        Node n = new Node(key, name, nt, nst, fade, dts);
        nodes.put(key, n);
        g.nodes.add(n);
    }

    private void sensor(Group g, String tag, String name, int type, String state, String status) {
        g.sensors.put(tag, name);
        JsonObject s = JsonParser.parseString("{\"alerts\":{\"min\":{\"sms\":\"0\",\"email\":\"0\",\"notification\":\"1\",\"alarm\":\"0\",\"level\":\"10\"},"
                + "\"max\":{\"sms\":\"0\",\"email\":\"1\",\"notification\":\"1\",\"alarm\":\"1\",\"level\":\"40\"}}}").getAsJsonObject();
        s.addProperty("type", String.valueOf(type));
        s.addProperty("state", state);
        s.addProperty("status", status);
        s.addProperty("Lux", type == 4 ? status : "0");
        sensors.add(tag, s);
    }

    private static JsonObject event(int id, int hr, int min, int byte1, int byte2, int tflg) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("hr", hr);
        e.addProperty("min", min);
        e.addProperty("sec", 0);
        e.addProperty("byte1", byte1);
        e.addProperty("byte2", byte2);
        e.addProperty("tflg", tflg);
        return e;
    }

    /** The four digits as the lock keeps them: two bytes, two digits each, low nibble first. */
    private void setDoorPassword(int thousands, int hundreds, int tens, int ones) {
        Node lock = nodes.get(12);
        lock.mem[3] = hundreds << 4 | thousands;
        lock.mem[4] = ones << 4 | tens;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves HTTP and announces the controller by DNS-SD on 127.0.0.1. */
    public void start() throws IOException {
        server.start();
        jmdns = JmDNS.create(InetAddress.getByName(LOCALHOST), "slbus-controller");
        Map<String, String> txt = new HashMap<>();
        txt.put("mac", MAC);
        jmdns.registerService(ServiceInfo.create(BusCom.SERVICE_TYPE, NAME, getPort(), 0, 0, txt));
    }

    public void stop() {
        server.stop(0);
        if (jmdns != null) {
            JmDNS j = jmdns;
            // Withdrawn now, so that the next controller may take the same name at once.
            j.unregisterAllServices();
            new Thread(() -> {
                try {
                    j.close();
                } catch (IOException ignored) {
                }
            }).start();
        }
    }

    private void reply(HttpExchange ex, String body) throws IOException {
        synchronized (this) {
            recv++;
            xmit++;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    // ---- JSON commands ----

    synchronized String command(String body) {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return "{\"status\":\"fail\",\"reason\":\"bad request\"}";
        }
        if (req.has("dlpkt")) return dali(req.getAsJsonObject("dlpkt").get("req").getAsString());
        JsonObject out = new JsonObject();
        if (req.has("dinfo")) out.add("dinfo", answer(req.getAsJsonObject("dinfo"), dinfo));
        else if (req.has("groupinfo")) out.add("groupinfo", groupinfo(req.getAsJsonObject("groupinfo")));
        else if (req.has("tinfo")) out.add("tinfo", tinfo(req.getAsJsonObject("tinfo")));
        else if (req.has("acinfo")) out.add("acinfo", acinfo(req.getAsJsonObject("acinfo")));
        else if (req.has("ninfo")) out.add("ninfo", nodeSetting(nodeSettings, req.getAsJsonObject("ninfo"), "{\"devcfg\":0}"));
        else if (req.has("irb")) out.addProperty("irb", irSend(req.getAsJsonObject("irb")));
        else for (String tag : req.keySet()) {
            if (sensors.has(tag)) out.add(tag, answer(req.getAsJsonObject(tag), sensors.getAsJsonObject(tag)));
        }
        return out.toString();
    }

    /** "?" reads a field of state, any other value sets it; nested objects likewise. */
    private static JsonObject answer(JsonObject req, JsonObject state) {
        JsonObject out = new JsonObject();
        for (String k : req.keySet()) {
            JsonElement v = req.get(k);
            if (v.isJsonObject()) {
                if (!state.has(k)) state.add(k, new JsonObject());
                out.add(k, answer(v.getAsJsonObject(), state.getAsJsonObject(k)));
                continue;
            }
            if (!"?".equals(v.getAsString())) state.add(k, v);
            if (state.has(k)) out.add(k, state.get(k));
        }
        return out;
    }

    private JsonObject groupinfo(JsonObject req) {
        JsonObject out = new JsonObject();
        if (req.has("gs")) {
            JsonArray gs = new JsonArray();
            for (Group g : groups.values()) gs.add(JsonParser.parseString("{\"gn\":\"" + g.gn + "\",\"gk\":" + g.gk + "}"));
            out.add("gs", gs);
            return out;
        }
        Group g = groups.get(Character.digit(req.get("gk").getAsString().charAt(0), 36));
        if (g == null) {
            out.addProperty("status", "fail");
            out.addProperty("reason", "Group not found");
            return out;
        }
        // {"groupinfo":{"gk":"1","pw":"1234"}} sets the group's lock password
        if (req.has("pw")) {
            g.pw = req.get("pw").getAsString();
            out.addProperty("status", "success");
            return out;
        }
        if (g.pw != null) out.addProperty("pw", g.pw);
        out.addProperty("gn", g.gn);
        out.addProperty("gk", g.gk);
        JsonArray ss = new JsonArray(), is = new JsonArray(), ns = new JsonArray();
        g.scenes.forEach((sk, sn) -> ss.add(JsonParser.parseString("{\"sn\":\"" + sn + "\",\"sk\":" + sk + "}")));
        g.sensors.forEach((tag, name) -> is.add(JsonParser.parseString("{\"" + tag + "\":\"" + name + "\"}")));
        for (Node n : g.nodes) {
            JsonObject o = new JsonObject();
            o.addProperty("nn", n.name);
            o.addProperty("nk", n.key);
            if (n.nt >= 0) o.addProperty("nt", n.nt);
            if (n.nst != null) o.addProperty("nst", n.nst);
            ns.add(o);
        }
        out.add("ss", ss);
        out.add("is", is);
        out.add("ns", ns);
        if (g.irmac != null) out.addProperty("irmac", g.irmac);
        return out;
    }

    /** Clock ("time") and schedules ("tevents"); months are 0-based, as the app sends them. */
    private JsonObject tinfo(JsonObject req) {
        JsonObject out = new JsonObject();
        if (req.has("time")) {
            if ("set".equals(req.get("time").getAsString())) {
                LocalDateTime set = LocalDateTime.of(req.get("yy").getAsInt(), req.get("mm").getAsInt() + 1, req.get("dd").getAsInt(),
                        req.get("hr").getAsInt(), req.get("min").getAsInt(), req.get("sec").getAsInt());
                clockOffset = Duration.between(LocalDateTime.now(), set);
                out.addProperty("time", "success");
            } else {
                LocalDateTime t = LocalDateTime.now().plus(clockOffset);
                out.add("time", JsonParser.parseString("{\"yy\":" + t.getYear() + ",\"mm\":" + (t.getMonthValue() - 1) + ",\"dd\":" + t.getDayOfMonth()
                        + ",\"hr\":" + t.getHour() + ",\"min\":" + t.getMinute() + ",\"sec\":" + t.getSecond() + "}"));
            }
        } else if (req.has("tevents")) {
            if ("set".equals(req.get("tevents").getAsString())) {
                int id = req.get("id").getAsInt();
                tevents.set(id, event(id, req.get("hr").getAsInt(), req.get("min").getAsInt(), req.get("byte1").getAsInt(),
                        req.get("byte2").getAsInt(), req.get("tflg").getAsInt()));
                out.addProperty("tevents", "success");
            } else {
                out.add("tevents", tevents.deepCopy());
            }
        }
        // time zone, "?" or "set" with "offset" in minutes east of UTC
        else if (req.has("tzone")) {
            if ("set".equals(req.get("tzone").getAsString())) tzone = req.get("offset").getAsInt();
            out.addProperty("tzone", tzone);
        }
        return out;
    }

    private String irb() {
        JsonObject o = new JsonObject();
        o.add("ir", ir);
        o.addProperty("mac", MAC);
        return o.toString();
    }

    private synchronized String diag() {
        return "{\"sdk_ver\":\"stand-in\",\"recv\":\"" + recv + "\",\"xmit\":\"" + xmit + "\",\"network_errors\":\"0\","
                + "\"uap_ssid\":\"\",\"rssi\":\"0\",\"sta_conn_state\":\"connected\",\"ssid\":\"loopback\",\"heap_usage\":\"0\","
                + "\"cpu_freq\":\"0\",\"arch\":\"" + System.getProperty("os.arch") + "\",\"mode\":\"station\",\"link_loss\":\"0\"}";
    }

    // ---- node screens: AC state ("acinfo"), node settings ("ninfo", the curtain's devcfg byte), IR keys ("irb") ----

    /** Per node key: an AC's pwr, mode, fan and swing (indexes as in the app's ModeType); other settings such as devcfg. */
    public final Map<Integer, JsonObject> acStates = new HashMap<>(), nodeSettings = new HashMap<>();
    /** The IR keys sent through the blaster, oldest first. */
    public final List<String> irSent = new ArrayList<>();

    /** Reads ("?") or sets the fields of node nk's entry, made from defaults on first use. */
    private static JsonObject nodeSetting(Map<Integer, JsonObject> states, JsonObject req, String defaults) {
        JsonObject state = states.computeIfAbsent(req.get("nk").getAsInt(), k -> JsonParser.parseString(defaults).getAsJsonObject());
        return answer(req, state);
    }

    /** AC power ("pwr" 1/0) is the node's level: 254 when on, 0 when off. */
    private JsonObject acinfo(JsonObject req) {
        Node n = nodes.get(req.get("nk").getAsInt());
        if (n == null) return JsonParser.parseString("{\"status\":\"fail\"}").getAsJsonObject();
        if (req.has("pwr") && !"?".equals(req.get("pwr").getAsString())) {
            int level = req.get("pwr").getAsInt() == 1 ? 254 : 0;
            if (level != n.level) {
                n.level = level;
                sendStatus(Collections.singletonList(n));
            }
        }
        acStates.computeIfAbsent(n.key, k -> JsonParser.parseString("{\"mode\":0,\"fan\":1,\"swing\":0}").getAsJsonObject())
                .addProperty("pwr", n.level > 0 ? 1 : 0);
        acMeterAndFavourite(n, req, acStates.get(n.key));
        return answer(req, acStates.get(n.key));
    }

    /** Sends a learnt key ("ik"); "fail" for a key the blaster doesn't hold. */
    private String irSend(JsonObject req) {
        for (JsonElement e : ir) {
            if (e.getAsJsonObject().get("ik").getAsString().equals(req.get("ik").getAsString())) {
                irSent.add(req.get("ik").getAsString());
                return "success";
            }
        }
        return "fail";
    }

    // ---- AC screens: energy meter ("kwh") and favourite state ("fav") of an AC's "acinfo" ----

    /** kW an AC unit draws while on. */
    static final double AC_KW = 1.5;
    /** Per AC node key: meter reading in kWh, time of that reading (ms), whether on since then (1/0). */
    public final Map<Integer, double[]> acMeters = new HashMap<>();
    /** Per AC node key: the mode, fan and swing that "fav":"go" takes and "fav":"set" keeps. */
    final Map<Integer, JsonObject> acFavourites = new HashMap<>();

    /** Brings the meter up to date into the state's "kwh", then takes or keeps the favourite. */
    private void acMeterAndFavourite(Node n, JsonObject req, JsonObject state) {
        double[] meter = acMeters.computeIfAbsent(n.key, k -> new double[3]);
        long now = System.currentTimeMillis();
        if (meter[2] == 1) meter[0] += AC_KW * (now - meter[1]) / 3600000.0;
        meter[1] = now;
        meter[2] = n.level > 0 ? 1 : 0;
        state.addProperty("kwh", Math.round(meter[0] * 100) / 100.0);
        String fav = req.has("fav") ? req.remove("fav").getAsString() : "";
        JsonObject favourite = acFavourites.computeIfAbsent(n.key, k -> JsonParser.parseString("{\"mode\":2,\"fan\":0,\"swing\":5}").getAsJsonObject());
        for (String k : favourite.keySet()) {
            if (fav.equals("go")) state.add(k, favourite.get(k));
            if (fav.equals("set")) favourite.add(k, state.get(k));
        }
    }

    // ---- DALI ----

    /** Runs each frame; answers go in the same packets (flag 0x40 when answered). */
    String dali(String req) {
        Map<Node, Integer> before = new HashMap<>();
        for (Node n : nodes.values()) before.put(n, n.level);
        List<DaliphyPkt> out = new ArrayList<>();
        for (DaliphyPkt p : codec.decodePkt(req)) {
            int[] d = p.getData(); // bus_id, cnt, byte1, byte2, byte3, ans, flags, time
            int ans = frame(d[2], d[3]);
            DaliphyPkt r = DaliphyPkt.createShort(d[0], d[2], d[3], ans >= 0 && (d[6] & 0x80) != 0 ? d[6] | 0x40 : d[6], d[7]);
            if (ans >= 0) r.setAns(ans);
            out.add(r);
        }
        List<Node> changed = new ArrayList<>();
        for (Node n : nodes.values()) {
            n.writeEnabled = false;
            if (n.level != before.get(n)) changed.add(n);
        }
        if (!changed.isEmpty()) sendStatus(changed);
        // concatenated, not JSON-escaped: the codec already doubles '\'
        return "{\"dlpkt\":{\"ans\":\"" + codec.encodePkt(out) + "\"}}";
    }

    /** One forward frame; the answer, or -1 when none. */
    private int frame(int b1, int b2) {
        switch (b1) {
            case 0xA1: enabledType = -1; return -1; // TERMINATE
            case 0xA3: dtr0 = b2; return -1;
            case 0xC1: enabledType = b2; return -1; // ENABLE DEVICE TYPE
            case 0xC3: dtr1 = b2; return -1;
            case 0xC5: dtr2 = b2; return -1;
            case 0xC7: // WRITE MEMORY LOCATION
                int written = -1;
                for (Node n : nodes.values()) {
                    if (n.writeEnabled && dtr1 == DOOR_BANK) {
                        n.mem[dtr0 & 15] = b2;
                        written = b2;
                    }
                }
                dtr0++;
                return written;
        }
        List<Node> targets;
        if (b1 < 0x80) {
            Node n = nodes.get(b1 >> 1);
            targets = n == null ? Collections.emptyList() : Collections.singletonList(n);
        } else if (b1 < 0xA0) {
            Group g = groups.get((b1 - 0x80) >> 1);
            targets = g == null ? Collections.emptyList() : g.nodes;
        } else if (b1 >= 0xFE) {
            targets = new ArrayList<>(nodes.values());
        } else {
            return -1;
        }
        int type = enabledType;
        enabledType = -1;
        int ans = -1;
        for (Node n : targets) {
            if ((b1 & 1) == 0) {
                if (b2 != 255) n.level = b2; // DIRECT ARC POWER; 255 (MASK) keeps the level, stopping a move
            }
            else ans = type == 8 && b2 >= 224 ? dt8(n, b2) : command(n, b2);
        }
        return ans;
    }

    private int command(Node n, int c) {
        if (c == 0) n.level = 0; // OFF
        else if (c == 5) n.level = 254; // RECALL MAX LEVEL
        else if (c >= 16 && c < 32 && n.scenes.containsKey(c - 16)) n.level = n.scenes.get(c - 16); // GO TO SCENE
        else if (c == 129) n.writeEnabled = true; // ENABLE WRITE MEMORY
        else if (c == 152) return dtr0; // QUERY CONTENT DTR0
        else if (c == 153) { // QUERY DEVICE TYPE: 255 (MASK) for several
            n.next = 0;
            return n.dts.length > 1 ? 255 : n.dts[0];
        } else if (c == 160) return n.level; // QUERY ACTUAL LEVEL
        else if (c == 165) return n.fade; // QUERY FADE TIME/FADE RATE
        else if (c == 167) return n.next < n.dts.length ? n.dts[n.next++] : 254; // QUERY NEXT DEVICE TYPE
        else if (c == 197) return n.mem[dtr0++ & 15]; // READ MEMORY LOCATION
        return -1;
    }

    /** IEC 62386-209 (colour control) commands, after ENABLE DEVICE TYPE 8. */
    private int dt8(Node n, int c) {
        if (Arrays.stream(n.dts).noneMatch(t -> t == 8)) return -1;
        if (c == 226) { // ACTIVATE
            if (n.tempRgb != null) {
                n.red = n.tempRgb[0];
                n.green = n.tempRgb[1];
                n.blue = n.tempRgb[2];
            }
            if (n.tempTc > 0) n.tc = n.tempTc;
            n.tempRgb = null;
            n.tempTc = 0;
        } else if (c == 231) n.tempTc = dtr1 << 8 | dtr0; // SET TEMPORARY COLOUR TEMPERATURE
        else if (c == 235) n.tempRgb = new int[]{dtr0, dtr1, dtr2}; // SET TEMPORARY RGB DIMLEVEL
        else if (c == 249) return "tc".equals(n.nst) ? 0x02 : 0x60; // QUERY COLOUR TYPE FEATURES: Tc, or 3 RGBWAF channels
        else if (c == 250) { // QUERY COLOUR VALUE: 8-bit values whole, 16-bit ones MSB with the LSB in DTR0
            int sel = dtr0;
            if (sel == 9) return n.red;
            if (sel == 10) return n.green;
            if (sel == 11) return n.blue;
            int v = sel == 2 ? n.tc : sel == 128 ? n.coolest : sel == 130 ? n.warmest : -1;
            if (v < 0) return -1;
            dtr0 = v & 0xff;
            return v >> 8;
        }
        return -1;
    }

    /** Sends {"devsts":...} with the changed nodes to 127.0.0.1:udpPort, as UdpService reads it. */
    private void sendStatus(List<Node> changed) {
        StringBuilder sb = new StringBuilder("{\"devsts\":{\"uuid\":\"" + dinfo.get("uuid").getAsString() + "\",\"islands\":[{\"nodes\":[");
        for (int i = 0; i < changed.size(); i++) {
            sb.append(i > 0 ? "," : "").append("{\"ad\":").append(changed.get(i).key).append(",\"vl\":").append(changed.get(i).level).append("}");
        }
        byte[] b = sb.append("]}]}}").toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(LOCALHOST), udpPort));
        } catch (IOException ignored) {
        }
    }
}
