/*
 * A stand-in for the management server, which is not rebuilt. It answers every endpoint that the
 * app calls, on a loopback port, from the data file server-data.json that a user edits, and keeps
 * in memory what devices send (registrations, pushed tables, task statuses, user names)
 * so that a run can read it back (received(endpoint), registration(imei)).
 *
 * The app reaches it only through its own login-URL setting (the stored login url or the app
 * payload's "loginurl"); registerDevice then names this same server as the instance
 * (redirect_url), which ServerAPI uses from then on.
 *
 * Endpoints (POST, JSON body, JSON answer with "statuscode"):
 *   login server: findDevice, registerDevice
 *   instance:     authenticate (gives jwt_token; the others want "Authorization: Bearer <jwt_token>",
 *                 else 401), policy/pull, permission/pull, getGlobalSettings, getDeviceUsers,
 *                 getDeviceTasks, device/pull, getLastLocationTime, updateDeviceLocation,
 *                 updateUsernameandID, updateMobile, updateTaskStatus, updateFirebaseToken,
 *                 checkAppUpdate, and <table>/push for every table (device, device_apps,
 *                 activity_log, action_log, device_location, security_log, ...).
 *   getLastLocationTime answers the newest up_date of the track pushed on device_location/push,
 *   and nothing else: updateDeviceLocation's current position is only kept in received().
 *   GET files/... and apps/... send the file of that name from the data file's folder.
 * In the data file, "{server}" in a link stands for this server's url.
 *
 * Standalone: java -cp <classes>:<org.json> mgmtserver.ManagementServer PORT DATAFILE
 */
package mgmtserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementServer {

    private final HttpServer server;
    private final JSONObject data;
    /** What devices sent, by endpoint, in arrival order. */
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    /** Registered devices by IMEI: company_key, status, lost_status, lock_status, names, task_status, ... */
    private final Map<String, JSONObject> registrations = new HashMap<>();
    /** Issued tokens: token to IMEI. */
    private final Map<String, String> tokens = new HashMap<>();
    private volatile boolean stopped = false;

    /** The data file's folder; GET files/... and apps/... are served from there. */
    private final File folder;

    private ManagementServer(int port, JSONObject data, File folder) throws IOException {
        this.data = data;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static ManagementServer start(int port, File dataFile) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        ManagementServer s = new ManagementServer(port, data, dataFile.getAbsoluteFile().getParentFile());
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    /** The bodies received on an endpoint (e.g. "device/push"), oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> list = received.get(endpoint);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    /** The registration of one device, or null. */
    public synchronized JSONObject registration(String imei) {
        return registrations.get(imei);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ManagementServer PORT DATAFILE");
            System.exit(2);
        }
        ManagementServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("management server stand-in at " + s.url());
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equalsIgnoreCase("GET")) {
            download(exchange);
            return;
        }
        int code = 200;
        JSONObject reply;
        try {
            String endpoint = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = read(exchange.getRequestBody());
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                List<JSONObject> list = received.get(endpoint);
                if (list == null) {
                    list = new ArrayList<>();
                    received.put(endpoint, list);
                }
                list.add(body);
                reply = route(endpoint, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            code = Integer.parseInt(reply.getString("statuscode"));
        } catch (Exception e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("statuscode", "400");
                reply.put("error", "Bad request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject route(String endpoint, JSONObject body, String authorization) throws JSONException {
        if (endpoint.equals("findDevice")) {
            return findDevice(body);
        }
        if (endpoint.equals("registerDevice")) {
            return registerDevice(body);
        }
        if (endpoint.equals("authenticate")) {
            return authenticate(body);
        }

        String imei = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            imei = tokens.get(authorization.substring(7).trim());
        }
        if (imei == null || registrations.get(imei) == null) {
            return reply("401").put("error", "Unauthorized");
        }
        JSONObject device = registrations.get(imei);
        JSONObject company = company(device.getString("company_key"));

        switch (endpoint) {
            case "policy/pull":
                return reply("200").put("result", section(company, "policy", new JSONObject()));
            case "permission/pull":
                return reply("200").put("result", section(company, "permissions", new JSONArray()));
            case "getGlobalSettings":
                return reply("200").put("result", section(company, "globalsettings", new JSONObject()));
            case "getDeviceUsers":
                return reply("200").put("result", section(company, "users", new JSONArray()));
            case "getDeviceTasks":
                JSONArray tasks = (JSONArray) section(company, "tasks", new JSONArray());
                JSONObject statuses = device.optJSONObject("task_status");
                for (int i = 0; statuses != null && i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    task.put("status", statuses.optString(task.optString("task_id"), task.optString("status")));
                }
                return reply("200").put("result", tasks);
            case "device/pull":
                return reply("200").put("result", new JSONObject()
                        .put("status", device.getString("status"))
                        .put("lost_status", device.optString("lost_status", "false"))
                        .put("lock_status", device.optString("lock_status", "false")));
            case "getLastLocationTime":
                return reply("200").put("result", lastLocation());
            case "updateDeviceLocation":
                return reply("200").put("success", "Location updated.");
            case "updateUsernameandID":
                device.put("registered_name", body.optString("registered_name"));
                device.put("registered_id", body.optString("registered_id"));
                // The app sends this when it completes enrollment; device/pull then reports it enrolled.
                device.put("status", "enrolled");
                return reply("200").put("success", "User name and id updated.");
            case "updateMobile":
                device.put("sim" + body.optString("sim") + "_mobile", body.optString("mobile"));
                return reply("200").put("success", "Mobile number updated.");
            case "updateTaskStatus":
                if (!device.has("task_status")) {
                    device.put("task_status", new JSONObject());
                }
                device.getJSONObject("task_status").put(body.optString("task_id"), body.optString("status"));
                return reply("200").put("success", "Task status updated.");
            case "updateFirebaseToken":
                device.put("firebase_token", body.optString("firebase_token"));
                return reply("200").put("success", "Token updated.");
            case "checkAppUpdate":
                return reply("200").put("result", section(data, "app_update", new JSONObject()));
            default:
                if (endpoint.endsWith("/push")) {
                    return push(endpoint, device, body);
                }
                return reply("404").put("error", "Unknown endpoint " + endpoint);
        }
    }

    /** Sends a file under the data file's folder (the links in the data name {server}/files/... and {server}/apps/...). */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        File file = new File(folder, path).getCanonicalFile();
        String files = new File(folder, "files").getCanonicalPath() + File.separator;
        String apps = new File(folder, "apps").getCanonicalPath() + File.separator;
        if (!(file.getPath().startsWith(files) || file.getPath().startsWith(apps)) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Looks the device up among registrations and the data file's assigned devices. */
    private JSONObject findDevice(JSONObject body) throws JSONException {
        String[] imeis = {body.optString("imei"), body.optString("imei2")};
        for (String imei : imeis) {
            if (imei.isEmpty()) {
                continue;
            }
            JSONObject device = registrations.get(imei);
            if (device == null) {
                device = assigned(imei);
            }
            if (device != null && company(device.getString("company_key")) != null) {
                return reply("200").put("success", new JSONObject()
                        .put("company_key", device.getString("company_key"))
                        .put("imei", imei));
            }
        }
        return reply("200").put("success", "Device not found.");
    }

    private JSONObject registerDevice(JSONObject body) throws JSONException {
        String companyKey = body.optString("company_key");
        String imei = body.optString("imei");
        JSONObject company = company(companyKey);
        if (company == null || imei.isEmpty()) {
            return reply("200").put("success", "Device not found.");
        }
        JSONObject assigned = assigned(imei);
        boolean preassigned = assigned != null && companyKey.equals(assigned.getString("company_key"));
        JSONArray keys = company.optJSONArray("enrollment_keys");
        boolean keyOk = false;
        for (int i = 0; keys != null && i < keys.length(); i++) {
            keyOk |= keys.getString(i).equals(body.optString("enrollment_key"));
        }
        if (!preassigned && !keyOk) {
            return reply("200").put("error", "Incorrect enrollment key !!");
        }

        JSONObject device = new JSONObject(body.toString());
        device.remove("enrollment_key");
        device.put("status", company.optString("enrollment_status", "pending"));
        device.put("lost_status", "false");
        device.put("lock_status", "false");
        registrations.put(imei, device);

        JSONObject success = new JSONObject()
                .put("status", device.getString("status"))
                .put("redirect_url", url())
                .put("company_key", companyKey)
                .put("imei", imei)
                .put("license_type", company.optString("license_type", "none"));
        if (company.has("device_password")) {
            success.put("password", company.getString("device_password"));
        }
        if (company.has("licenses")) {
            success.put("licenses", company.get("licenses"));
        }
        return reply("200").put("success", success);
    }

    private JSONObject authenticate(JSONObject body) throws JSONException {
        JSONObject device = null;
        String imei = null;
        for (String candidate : new String[]{body.optString("imei"), body.optString("imei2")}) {
            if (!candidate.isEmpty() && registrations.get(candidate) != null) {
                imei = candidate;
                device = registrations.get(candidate);
                break;
            }
        }
        if (device == null || (body.has("company_key") && !body.getString("company_key").equals(device.getString("company_key")))) {
            return reply("404").put("error", "Device not found.");
        }
        if (device.getString("status").equalsIgnoreCase("unenrolled")) {
            return reply("403").put("error", "unenrolled");
        }
        JSONObject company = company(device.getString("company_key"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, imei);
        return reply("200")
                .put("jwt_token", token)
                .put("status", device.getString("status"))
                .put("policy", section(company, "policy", new JSONObject()))
                .put("permissions", section(company, "permissions", new JSONArray()))
                .put("globalsettings", section(company, "globalsettings", new JSONObject()))
                .put("company", section(company, "company", new JSONObject()));
    }

    /**
     * Keeps the pushed rows (already recorded under the endpoint) and answers each row's id as
     * old_id, which the activity log reads back to delete what was sent. A pushed device row's
     * status, lost_status and lock_status become the registration's.
     */
    private JSONObject push(String endpoint, JSONObject device, JSONObject body) throws JSONException {
        JSONArray rows = rows(body);
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (row.has("id")) {
                result.put(new JSONObject().put("old_id", row.get("id")));
            }
            if (endpoint.equals("device/push")) {
                for (String key : new String[]{"status", "lost_status", "lock_status", "registered_name", "registered_id"}) {
                    if (row.has(key)) {
                        device.put(key, key.equals("status") ? row.getString(key).toLowerCase() : row.getString(key));
                    }
                }
            }
        }
        return reply("200").put("result", result);
    }

    /**
     * The newest up_date among the locations pushed (device_location/push), as getLastLocationTime
     * gives it; the current position that updateDeviceLocation sends is not part of that track.
     */
    private Object lastLocation() throws JSONException {
        String latest = null;
        for (JSONObject body : received("device_location/push")) {
            JSONArray days = rows(body);
            for (int i = 0; i < days.length(); i++) {
                JSONArray locations = days.getJSONObject(i).optJSONArray("locations");
                for (int k = 0; locations != null && k < locations.length(); k++) {
                    String up = locations.getJSONObject(k).optString("up_date", null);
                    if (up != null && (latest == null || up.compareTo(latest) > 0)) {
                        latest = up;
                    }
                }
            }
        }
        if (latest == null) {
            return JSONObject.NULL;
        }
        return new JSONObject().put("locations", new JSONArray().put(new JSONObject().put("up_date", latest)));
    }

    /** The rows of a push: the body's "data" array, or the body itself as one row. */
    private static JSONArray rows(JSONObject body) {
        JSONArray rows = body.optJSONArray("data");
        if (rows == null) {
            rows = new JSONArray();
            if (body.optJSONObject("data") != null) {
                rows.put(body.optJSONObject("data"));
            } else if (body.length() > 0) {
                rows.put(body);
            }
        }
        return rows;
    }

    private JSONObject company(String key) {
        JSONObject companies = data.optJSONObject("companies");
        return companies == null || key == null ? null : companies.optJSONObject(key);
    }

    private JSONObject assigned(String imei) throws JSONException {
        JSONArray devices = data.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (imei.equals(d.optString("imei"))) {
                return d;
            }
        }
        return null;
    }

    /**
     * A copy of a part of the data, with "{server}" in its texts (file and app links) replaced by
     * this server's url.
     */
    private Object section(JSONObject from, String key, Object empty) throws JSONException {
        if (from == null || !from.has(key)) {
            return empty;
        }
        Object value = from.get(key);
        String text = value.toString().replace("{server}", url());
        if (value instanceof JSONObject) {
            return new JSONObject(text);
        }
        if (value instanceof JSONArray) {
            return new JSONArray(text);
        }
        return value;
    }

    private static JSONObject reply(String statuscode) throws JSONException {
        return new JSONObject().put("statuscode", statuscode);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
