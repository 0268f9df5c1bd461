package in.org.garnoria.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.org.garnoria.buscom.main.BusCom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * STAND-IN for the SLBus cloud server. A server that commands other machines is not rebuilt: this is
 * a plain stand-in on 127.0.0.1 that lets the app's cloud mode run. It keeps accounts (login and
 * token), the controllers connected to it (SLBus controller stand-ins, reached over their HTTP
 * command endpoint) and who owns which controller; it relays commands to a controller by uuid with the
 * {status, msg, data} wrapper, publishes the node status its controllers send (UDP devsts datagrams)
 * to the MQTT broker on slbus/&lt;bus&gt;/&lt;customerId&gt;/&lt;uuid&gt;/devsts, and answers the
 * registration calls. The endpoint paths are BusCom's.
 */
public class CloudServer {

    static final String BUS = "1";

    static class Account {
        String user, password, cid;
        final List<String> mail = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> controllers = new ConcurrentHashMap<>();
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /** Service requests in the order they came, as sent. */
    public final List<JsonObject> serviceRequests = new ArrayList<>();
    private final String brokerUrl;
    private HttpServer http;
    private DatagramSocket udp;
    private MqttClient mqtt;

    public CloudServer(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public void addAccount(String user, String password) {
        Account account = new Account();
        account.user = user;
        account.password = password;
        account.cid = String.valueOf(100 + accounts.size());
        accounts.put(user, account);
    }

    /** A controller comes online: its uuid is read from it. Returns that uuid. */
    public String connectController(String commandUrl) throws IOException {
        String uuid = dinfo(commandUrl).get("uuid").getAsString();
        controllers.put(uuid, commandUrl);
        return uuid;
    }

    public void assign(String uuid, String user) {
        owners.put(uuid, user);
    }

    public List<String> mailOf(String user) {
        return accounts.get(user).mail;
    }

    /** Starts HTTP and the status listener; returns the HTTP port. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/account/", this::accountPage);
        http.start();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::listen, "cloud-status");
        listener.setDaemon(true);
        listener.start();
        return http.getAddress().getPort();
    }

    /** The UDP port controllers send their devsts datagrams to. */
    public int getStatusPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        try {
            if (mqtt != null) mqtt.disconnect();
        } catch (MqttException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int code = 200;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.equals(BusCom.CLOUD_COMMAND)) {
                Account account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                if (account == null) {
                    code = 401;
                    reply = wrap(false, "Unauthorized", null);
                } else {
                    reply = relay(account, exchange.getRequestURI().getQuery(), body);
                }
            } else {
                reply = answer(path, JsonParser.parseString(body).getAsJsonObject());
            }
        } catch (Exception e) {
            code = 400;
            reply = wrap(false, "Bad Request", null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject req) throws IOException {
        Account account = accounts.get(String.valueOf(text(req, "username")));
        String password = text(req, "password");
        switch (path) {
            case BusCom.CLOUD_LOGIN:
            case BusCom.CLOUD_REGISTER_LOGIN: {
                if (account == null) return wrap(false, "User Not Found", null);
                if (!account.password.equals(password)) return wrap(false, "Wrong Password", null);
                JsonObject reply = wrap(true, "success", null);
                reply.addProperty("cid", account.cid);
                if (path.equals(BusCom.CLOUD_LOGIN)) {
                    JsonObject data = new JsonObject();
                    data.add("dnsListData", controllersOf(account.user));
                    reply.add("data", data);
                }
                return reply;
            }
            case BusCom.CLOUD_TOKEN: {
                if (account == null || !account.password.equals(password)) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "invalid_grant");
                    return error;
                }
                String token = UUID.randomUUID().toString();
                tokens.put("Bearer " + token, account);
                JsonObject reply = new JsonObject();
                reply.addProperty("access_token", token);
                reply.addProperty("token_type", "Bearer");
                reply.addProperty("expires_in", 3600);
                reply.addProperty("refresh_token", UUID.randomUUID().toString());
                return reply;
            }
            case BusCom.CLOUD_REGISTER_PRODUCT: {
                String user = text(req, "email");
                account = accounts.get(String.valueOf(user));
                if (account == null) {
                    addAccount(user, password);
                } else if (!account.password.equals(password)) {
                    return wrap(false, "Wrong Password", null);
                }
                for (JsonElement uuid : req.getAsJsonArray("uuids")) {
                    String owner = owners.get(uuid.getAsString());
                    if (owner != null && !owner.equals(user)) return wrap(false, "Device already registered", null);
                }
                for (JsonElement uuid : req.getAsJsonArray("uuids")) owners.put(uuid.getAsString(), user);
                return wrap(true, "Product registered successfully", null);
            }
            case BusCom.CLOUD_CHECK_UUIDS: {
                JsonArray uuids = new JsonArray();
                for (JsonElement uuid : req.getAsJsonArray("uuids")) {
                    JsonObject entry = new JsonObject();
                    String owner = owners.get(uuid.getAsString());
                    entry.addProperty(uuid.getAsString(), owner == null ? "" : owner);
                    uuids.add(entry);
                }
                JsonObject data = new JsonObject();
                data.add("uuids", uuids);
                return wrap(true, "success", data);
            }
            case BusCom.CLOUD_ASSIGN_DEVICES: {
                if (account == null) return status("fail", "User Not Found");
                if (!account.password.equals(password)) return status("fail", "Wrong Password");
                Account target = accounts.get(String.valueOf(text(req, "target")));
                if (target == null) return status("fail", "User Not Found");
                JsonArray added = new JsonArray(), notAdded = new JsonArray();
                for (JsonElement device : req.getAsJsonArray("devices")) {
                    String uuid = text(device.getAsJsonObject(), "uuid");
                    String owner = owners.get(String.valueOf(uuid));
                    if (owner == null || owner.equals(account.user)) {
                        owners.put(uuid, target.user);
                        added.add(uuid);
                    } else {
                        notAdded.add(uuid);
                    }
                }
                JsonObject reply = status("pass", "success"), data = new JsonObject();
                data.add("added", added);
                data.add("not added", notAdded);
                reply.add("data", data);
                return reply;
            }
            case BusCom.CLOUD_RECOVER_PASSWORD: {
                String owner = null;
                for (JsonElement uuid : req.getAsJsonArray("uuids")) {
                    owner = owners.get(uuid.getAsString());
                    if (owner == null) return wrap(false, "Device not registered", null);
                }
                if (owner == null) return wrap(false, "Device not registered", null);
                accounts.get(owner).mail.add((req.get("isGroupLock").getAsBoolean() ? "Group lock " : "Door lock ")
                        + text(req, "name") + ": " + text(req, "password"));
                return wrap(true, "Password sent to the registered email", null);
            }
            // ---- service requests (the AC's support call) ----
            case BusCom.CLOUD_SERVICE_REQUEST: {
                String owner = owners.get(String.valueOf(text(req, "uuid")));
                if (owner == null) return wrap(false, "Device not registered", null);
                serviceRequests.add(req);
                accounts.get(owner).mail.add("Service request " + serviceRequests.size() + ": " + text(req, "problem"));
                return wrap(true, "Service request " + serviceRequests.size() + " booked", null);
            }
            default:
                return wrap(false, "Not Found", null);
        }
    }

    /** The account's controllers as the login reply lists them, read from each controller now. */
    private JsonArray controllersOf(String user) throws IOException {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> owned : owners.entrySet()) {
            String url = controllers.get(owned.getKey());
            if (!owned.getValue().equals(user) || url == null) continue;
            JsonObject dinfo = dinfo(url), device = new JsonObject();
            String uuid = owned.getKey();
            device.addProperty("bus", BUS);
            device.addProperty("dname", text(dinfo, "sname"));
            device.addProperty("sname", text(dinfo, "sitename"));
            device.addProperty("dtype", text(dinfo, "dtype"));
            device.addProperty("uuid", uuid);
            device.addProperty("rmacid", uuid.length() == 28 ? uuid.substring(16).replaceAll("(..)(?!$)", "$1:") : "");
            device.addProperty("ipAddress", "/" + new URL(url).getAuthority());
            JsonArray groups = new JsonArray();
            JsonElement gsReply = post(url, "{\"groupinfo\":{\"gs\":\"?\"}}");
            for (JsonElement gs : gsReply.getAsJsonObject().getAsJsonObject("groupinfo").getAsJsonArray("gs")) {
                int g = gs.getAsJsonObject().get("gk").getAsInt();
                JsonElement reply = post(url, "{\"groupinfo\":{\"gk\":\"" + BusCom.getStringOfIntegerValue(g) + "\"}}");
                JsonObject info = reply != null && reply.isJsonObject() && reply.getAsJsonObject().has("groupinfo")
                        ? reply.getAsJsonObject().getAsJsonObject("groupinfo") : null;
                if (info == null || !info.has("gn")) continue;
                JsonObject group = new JsonObject();
                group.addProperty("groupId", "G" + g);
                group.addProperty("groupName", text(info, "gn"));
                group.add("gk", info.get("gk"));
                group.add("ss", info.has("ss") ? info.get("ss") : new JsonArray());
                group.add("ns", info.has("ns") ? info.get("ns") : new JsonArray());
                group.add("is", info.has("is") ? info.get("is") : new JsonArray());
                groups.add(group);
            }
            device.add("groupList", groups);
            list.add(device);
        }
        return list;
    }

    private JsonObject relay(Account account, String query, String command) {
        String uuid = query == null ? "" : query.replaceFirst("^.*?\\buuid=([^&]*).*$", "$1");
        String url = controllers.get(uuid);
        if (!account.user.equals(owners.get(uuid)) || url == null) return wrap(false, "Device not registered", null);
        try {
            return wrap(true, "success", post(url, command));
        } catch (IOException e) {
            return wrap(false, "Request Timeout", null);
        }
    }

    private void listen() {
        byte[] buffer = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JsonObject msg = JsonParser.parseString(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject devsts = msg.getAsJsonObject("devsts");
                String uuid = text(devsts, "uuid");
                Account owner = owners.containsKey(uuid) ? accounts.get(owners.get(uuid)) : null;
                if (owner == null) continue;
                if (!devsts.has("status")) devsts.addProperty("status", "pass");
                publish("slbus/" + BUS + "/" + owner.cid + "/" + uuid + "/devsts", msg.toString());
            } catch (Exception e) {
                if (!udp.isClosed()) System.err.println("cloud stand-in: status not published: " + e);
            }
        }
    }

    private synchronized void publish(String topic, String payload) throws MqttException {
        if (mqtt == null || !mqtt.isConnected()) {
            mqtt = new MqttClient(brokerUrl, "slbus-cloud-" + System.nanoTime(), new MemoryPersistence());
            mqtt.connect();
        }
        mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private static JsonObject dinfo(String url) throws IOException {
        JsonElement reply = post(url, "{\"dinfo\":{\"sname\":\"?\",\"uuid\":\"?\",\"dtype\":\"?\",\"sitename\":\"?\"}}");
        return reply.getAsJsonObject().getAsJsonObject("dinfo");
    }

    /** Posts a command to a controller; its reply, or null when it is not JSON. */
    private static JsonElement post(String url, String command) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(command.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(read(in));
        } catch (RuntimeException e) {
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static JsonObject wrap(boolean status, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject status(String status, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        return reply;
    }

    // ---- account pages, which the app's WebViewActivity shows (sign-in service: a plain page each) ----

    private void accountPage(HttpExchange exchange) throws IOException {
        String option = exchange.getRequestURI().getPath().substring("/account/".length());
        String title = option.equals("create") ? "Create Account" : option.equals("change") ? "Change Password"
                : option.equals("forgot") ? "Forgot Password" : null;
        byte[] page = ("<html><body><h1>" + (title == null ? "Not Found" : title) + "</h1><p>SLBus cloud account (stand-in)</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(title == null ? 404 : 200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
