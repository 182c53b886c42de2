// Stand-in for the Captira and OSA servers, which can't be had here: a JDK-only program that serves both
// APIs on 127.0.0.1 from the data file beside it (stubs/server/bailbonds-data.txt), with real state:
// which device registered with which code, the check-ins and the location reports received.
// Captira: POST /captira/<RegisterDevice|UnregisterDevice|AllInfo|CheckIn|Location>, XML answers.
// OSA: POST /osa/<devices/register|devices/unregister|locations>, JSON answers.
// Start it alone: java stubs/server/bailbondsserver/BailBondsServer.java [port] [data file]
package bailbondsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BailBondsServer {
    /** What the bail company knows of the defendant behind one registration code. */
    public static class Defendant {
        public String checkInId;
        public String checkInDate;
        public final List<String[]> courts = new ArrayList<>();
    }

    public final Map<String, Defendant> defendants = new ConcurrentHashMap<>();
    /** Token answered at registration: {registration code, device id}. */
    public final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    public final List<Map<String, String>> checkIns = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer mServer;

    public BailBondsServer(int port, Path data) throws IOException {
        Defendant defendant = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] entry = line.trim().split(" ", 2);
            if (entry[0].equals("code")) {
                defendant = new Defendant();
                defendants.put(entry[1], defendant);
            } else if (entry[0].equals("checkin")) {
                defendant.checkInId = entry[1].split(" ", 2)[0];
                defendant.checkInDate = entry[1].split(" ", 2)[1];
            } else if (entry[0].equals("court")) {
                defendant.courts.add(entry[1].split("\\|"));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        if (path.startsWith("/captira/")) {
            answer = captira(path.substring("/captira/".length()), params);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        } else if (path.startsWith("/osa/")) {
            answer = osa(path.substring("/osa/".length()), params);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        int status = answer != null ? 200 : 404;
        byte[] bytes = (answer != null ? answer : "Not found").getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(String code, String deviceId) {
        String token = UUID.randomUUID().toString();
        registrations.put(token, new String[] {code, deviceId});
        return token;
    }

    private String captira(String resource, Map<String, String> params) {
        if (resource.equals("RegisterDevice")) {
            String code = params.getOrDefault("RegistrationCode", "");
            return defendants.containsKey(code)
                    ? "<Register Token=\"" + register(code, params.get("DeviceId")) + "\"/>"
                    : "<Error Message=\"Unknown registration code\"/>";
        }
        String[] registration = registrations.get(params.getOrDefault("Token", ""));
        if (registration == null) {
            return "<Error Message=\"This device is not registered\"/>";
        }
        Defendant defendant = defendants.get(registration[0]);
        switch (resource) {
            case "UnregisterDevice":
                registrations.remove(params.get("Token"));
                return "<Unregister Result=\"OK\"/>";
            case "AllInfo":
                StringBuilder xml = new StringBuilder("<AllInfo>");
                if (defendant.checkInId != null) {
                    xml.append("<CheckIn ScheduledCheckInId=\"").append(xml(defendant.checkInId))
                            .append("\" NextCheckInDate=\"").append(xml(defendant.checkInDate)).append("\"/>");
                }
                for (String[] court : defendant.courts) {
                    xml.append("<Court Name=\"").append(xml(court[0])).append("\" Date=\"").append(xml(court[1]))
                            .append("\" Address=\"").append(xml(court[2])).append("\" City=\"").append(xml(court[3]))
                            .append("\" State=\"").append(xml(court[4])).append("\"/>");
                }
                return xml.append("</AllInfo>").toString();
            case "CheckIn":
                boolean scheduled = params.getOrDefault("ScheduledCheckInId", "").equals(defendant.checkInId);
                if (scheduled) {
                    checkIns.add(params);
                }
                return "<CheckIn Result=\"" + (scheduled ? "OK" : "Failed") + "\"/>";
            case "Location":
                params.put("Server", "captira");
                locations.add(params);
                return "<Location Result=\"OK\"/>";
            default:
                return null;
        }
    }

    private String osa(String resource, Map<String, String> params) {
        if (resource.equals("devices/register")) {
            String code = params.getOrDefault("code", "");
            return defendants.containsKey(code)
                    ? "{\"success\":true,\"token\":\"" + register(code, params.get("device_id")) + "\"}"
                    : "{\"success\":false,\"message\":\"Unknown registration code\"}";
        }
        if (!registrations.containsKey(params.getOrDefault("token", ""))) {
            return "{\"success\":false,\"message\":\"This device is not registered\"}";
        }
        switch (resource) {
            case "devices/unregister":
                registrations.remove(params.get("token"));
                return "{\"success\":true}";
            case "locations":
                params.put("Server", "osa");
                locations.add(params);
                return "{\"success\":true}";
            default:
                return null;
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/bailbonds-data.txt");
        BailBondsServer server = new BailBondsServer(port, data);
        System.out.println("Captira and OSA stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
