// Stand-in for the firm's REST backend (shared/api.md), which can't be had: state in memory, HTTPS on 127.0.0.1:443.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cleaning firm's REST backend, which can't be had here (see shared/api.md). It
 * keeps accounts, price lists, availability and orders in memory, starting from a small seed, and
 * computes every answer from that state. It serves HTTPS on 127.0.0.1:443 for the five host names
 * the app calls; the JVM running the app maps those names to 127.0.0.1 and trusts this server's
 * certificate through system properties. Start it alone with
 * {@code java stubs/backend/backend/Backend.java target/backend/server.p12} (as root, after a build).
 */
public class Backend {

    static class User {
        int id, car, employee;
        String name, email, password, number, address, phoneId;
        double lat, lng;
        final TreeSet<String> available = new TreeSet<>();   // "YYYY-MM-DD HH" hours the employee works
    }

    static class Order {
        int id, userId, employeeId, hour, hours, removal;
        LocalDate date;
        String price, address, name, email, number, additional, services;
        double lat, lng;
        boolean canceled, reviewed;
    }

    private final List<User> users = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Map<String, String>> contactRequests = new ArrayList<>();
    private final List<Map<String, String>> comments = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "target/backend/server.p12");
    }

    /** Serves a freshly seeded backend on 127.0.0.1:443 with the key in the given PKCS12 file. */
    public static HttpsServer start(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Backend backend = new Backend();
        backend.seed();
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    // ---- seed ----

    private User user(String name, String email, String password, String number, String address,
                      double lat, double lng, int employee) {
        User u = new User();
        u.id = users.size() + 1;
        u.name = name;
        u.email = email;
        u.password = password;
        u.number = number;
        u.address = address;
        u.lat = lat;
        u.lng = lng;
        u.employee = employee;
        users.add(u);
        return u;
    }

    private Order order(User customer, User employee, LocalDate date, int hour, int hours, int removal, String price) {
        Order o = new Order();
        o.id = orders.size() + 1;
        o.userId = customer.id;
        o.employeeId = employee.id;
        o.date = date;
        o.hour = hour;
        o.hours = hours;
        o.removal = removal;
        o.price = price;
        o.address = customer.address;
        o.lat = customer.lat;
        o.lng = customer.lng;
        o.name = customer.name;
        o.email = customer.email;
        o.number = customer.number;
        o.additional = "";
        o.services = "[]";
        orders.add(o);
        return o;
    }

    void seed() {
        User kari = user("Kari Nordmann", "kari@example.no", "kari123", "+4791234567",
                "Karl Johans gate 1, 0154 Oslo", 59.9127, 10.7461, 0);
        User ola = user("Ola Hansen", "ola@example.no", "ola123", "+4792222222",
                "Storgata 10, 0184 Oslo", 59.9170, 10.7520, 1);
        User ingrid = user("Ingrid Berg", "ingrid@example.no", "ingrid123", null, null, 59.9280, 10.7180, 1);
        ingrid.address = "Bogstadveien 50, 0366 Oslo";
        ola.car = 1;
        LocalDate today = LocalDate.now();
        for (int d = 0; d <= 14; d++) {
            for (int h = 8; h <= 15 && d % 7 != 3; h++) {
                ola.available.add(slot(today.plusDays(d), h));
            }
            for (int h = 10; h <= 17 && d % 2 == 0; h++) {
                ingrid.available.add(slot(today.plusDays(d), h));
            }
        }
        order(kari, ola, today.minusDays(10), 10, 3, 0, "1200.0").reviewed = true;
        order(kari, ingrid, today.minusDays(5), 12, 4, 1, "3900.0");
        order(kari, ola, today.minusDays(3), 8, 2, 0, "800.0");
        order(kari, ola, today.plusDays(4), 9, 2, 0, "800.0").canceled = true;
        order(kari, ingrid, today, 17, 1, 0, "400.0");
    }

    private static String slot(LocalDate date, int hour) {
        return date + " " + String.format("%02d", hour);
    }

    private static Map<String, Object> area(int area, double min, double price) {
        return obj("area", area, "min", min, "price", price);
    }

    private Map<String, Object> service(int id, String name, String information, int price, int time, Object ifZero) {
        return obj("id", id, "name", name, "information", information, "description", information + ".",
                "price", price, "time", time, "photo", "https://service.example/AP/photo/" + id + ".png", "if_zero", ifZero);
    }

    private final List<Object> flatAreas = Arrays.asList(area(50, 2, 400), area(100, 3, 400), area(150, 4, 450), area(301, 5, 450));
    private final List<Object> removalAreas = Arrays.asList(area(50, 4, 2900), area(100, 6, 3900), area(200, 8, 5500), area(301, 10, 7000));
    private final List<Object> services = Arrays.asList(service(1, "Vindusvask", "Alle vinduer innvendig", 200, 30, 1),
            service(2, "Rengjøring av ovn", "Ovn og stekeplater", 150, 30, 0),
            service(3, "Stryking", "En kurv med klær", 250, 60, 1));
    private final List<Object> removalServices = Arrays.asList(service(4, "Vask av balkong", "Balkong eller terrasse", 300, 30, null),
            service(5, "Vask av bod", "Bod eller kjeller", 250, 30, null));
    private final List<Object> removalIncluded = Arrays.asList(service(6, "Kjøkken", "Skap, benker og hvitevarer", 0, 0, null),
            service(7, "Bad", "Fliser, sanitær og sluk", 0, 0, null),
            service(8, "Alle rom", "Gulv, lister, dører og vinduer", 0, 0, null));

    // ---- HTTP ----

    static class Reply extends RuntimeException {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/AP/photo/")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        img.setRGB(x, y, new Color(30, 136, 229).getRGB());
                    }
                }
                ImageIO.write(img, "png", png);
                body = png.toByteArray();
                type = "image/png";
            } else {
                Map<String, String> p = params(ex);
                Object out = route(path.replaceFirst("^/AP/api/", ""), p, ex.getRequestHeaders().getFirst("Authorization"));
                if (out instanceof String) {
                    type = "text/plain";
                    body = ((String) out).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = json(out).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Reply r) {
            status = r.status;
            body = r.body.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = json(obj("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String form = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (!part.isEmpty()) {
                String[] kv = part.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static Reply error(int status, String message) {
        return new Reply(status, json(obj("error", message)));
    }

    private User caller(String authorization) {
        User u = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (u == null) {
            throw error(401, "Unauthenticated.");
        }
        return u;
    }

    private Object route(String call, Map<String, String> p, String authorization) {
        if (call.equals("information/get")) {
            return obj("information", "<p><b>Slik fungerer det</b></p><p>Velg boligens areal, antall timer og tillegg. "
                    + "Renholderen tar med utstyr og rengjøringsmidler.</p>");
        }
        if (call.equals("login")) {
            for (User u : users) {
                if (u.email.equalsIgnoreCase(p.getOrDefault("email", "").trim()) && u.password.equals(p.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, u);
                    return obj("token", token, "employee", u.employee);
                }
            }
            throw error(401, "Feil e-post eller passord");
        }
        User me = caller(authorization);
        LocalDate today = LocalDate.now();
        switch (call) {
            case "index":
                return obj("user", obj("name", me.name, "email", me.email, "number", me.number, "address", me.address,
                        "lat", me.lat, "lng", me.lng, "car", me.car, "employee", me.employee));
            case "edit_user":
                me.name = p.get("name");
                me.email = p.get("email");
                me.number = p.get("number");
                me.address = p.get("address");
                me.car = Integer.parseInt(p.get("car"));
                me.lat = Double.parseDouble(p.get("lat"));
                me.lng = Double.parseDouble(p.get("lng"));
                return "true";
            case "change_password":
                if (!me.password.equals(p.get("old_password")) || p.getOrDefault("password", "").isEmpty()) {
                    throw error(403, "Feil passord");
                }
                me.password = p.get("password");
                return obj();
            case "notification/save":
                me.phoneId = p.get("phone_id");
                return obj();
            case "notification/over":
                contactRequests.add(p);
                return "ok";
            case "flat/get":
                return obj("flat_areas", flatAreas);
            case "flat/get_removal":
                return obj("flat_areas", removalAreas);
            case "get_all_additional_services":
                return obj("additional_services", services);
            case "service/get_removal":
                return obj("additional_services", removalServices);
            case "service/get_rest":
                return obj("additional_services", removalIncluded);
            case "order/get_available_service":
            case "order/get_available_service_removal": {
                List<Object> dates = new ArrayList<>();
                for (int d = 1; d <= 14; d++) {
                    LocalDate date = today.plusDays(d);
                    dates.add(day(date, !freeHours(date, p).isEmpty()));
                }
                return obj("dates", dates);
            }
            case "order/get_service":
            case "order/get_service_removal": {
                LocalDate date = LocalDate.parse(p.get("date"));
                List<Object> hours = new ArrayList<>();
                for (Map.Entry<Integer, User> e : freeHours(date, p).entrySet()) {
                    hours.add(obj("hour_start", hour(e.getKey()), "employee_id", e.getValue().id, "date_start", date.toString()));
                }
                return obj("dates", hours);
            }
            case "order/store":
                return store(me, p);
            case "get_employee": {
                User e = byId(Integer.parseInt(p.get("employee_id")));
                double km = distance(e, Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")));
                return obj("Employee", obj("name", e.name, "photo", "https://service.example/AP/photo/e" + e.id + ".png",
                        "distance", String.format(java.util.Locale.ROOT, "%.1f km", km)));
            }
            case "order/count_orders": {
                int active = 0, over = 0, canceled = 0;
                for (Order o : mine(me)) {
                    if (o.canceled) {
                        canceled++;
                    } else if (o.date.isBefore(today)) {
                        over++;
                    } else {
                        active++;
                    }
                }
                return obj("get_today", active, "get_over", over, "get_canceled", canceled);
            }
            case "order/get_today":
                return obj("order_today", rows(me, "active"));
            case "order/get_over":
                return obj("Order", rows(me, "over"));
            case "order/get_canceled":
                return obj("order", rows(me, "canceled"));
            case "comments/get":
                return obj("orders", rows(me, "unreviewed"));
            case "order_show":
                return show(me, Integer.parseInt(p.get("id")));
            case "order/set_canceled": {
                Order o = find(Integer.parseInt(p.get("id")));
                if (o == null || o.userId != me.id || o.canceled
                        || Duration.between(LocalDateTime.now(), o.date.atTime(o.hour, 0)).compareTo(Duration.ofHours(24)) <= 0) {
                    return "false";
                }
                o.canceled = true;
                return "true";
            }
            case "comment/store": {
                Order o = find(Integer.parseInt(p.get("order_id")));
                int rating = Integer.parseInt(p.get("rating"));
                if (o == null || o.userId != me.id || o.canceled || !o.date.isBefore(today) || rating < 1 || rating > 5) {
                    throw error(403, "Denne bestillingen kan ikke vurderes");
                }
                if (o.reviewed) {
                    throw new Reply(204, "");
                }
                o.reviewed = true;
                comments.add(p);
                throw new Reply(201, "{}");
            }
            case "get_availabilty_dates_time":
            case "get_availabilty_dates_selected": {
                List<Object> dates = new ArrayList<>();
                for (int d = 0; d < 14; d++) {
                    LocalDate date = today.plusDays(d);
                    boolean selected = call.endsWith("time") ? !availableHours(me, date).isEmpty() : !jobs(me, date).isEmpty();
                    dates.add(day(date, selected));
                }
                return obj("dates", dates);
            }
            case "get_availabilty_dates_hour": {
                List<Object> times = new ArrayList<>();
                for (int h : availableHours(me, LocalDate.parse(p.get("date")))) {
                    times.add(obj("time", hour(h)));
                }
                return obj("times", times);
            }
            case "create_availabilty_dates": {
                String key = slot(LocalDate.parse(p.get("date")), Integer.parseInt(p.get("time").substring(0, 2)));
                boolean on = !me.available.remove(key);
                if (on) {
                    me.available.add(key);
                }
                return obj("available", on);
            }
            case "get_availabilty_dates_hour_selected": {
                List<Object> list = new ArrayList<>();
                for (Order o : jobs(me, LocalDate.parse(p.get("date")))) {
                    list.add(obj("hour", hour(o.hour), "name", o.name, "id", o.id));
                }
                return obj("orders_list", list);
            }
            default:
                throw error(404, "Unknown call " + call);
        }
    }

    // ---- rules ----

    private User byId(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        throw error(404, "No such user");
    }

    private Order find(int id) {
        for (Order o : orders) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    private static Map<String, Object> day(LocalDate date, boolean selected) {
        return obj("date", date.toString(), "selected", selected, "day", date.getDayOfWeek().getValue() % 7);
    }

    private static String hour(int h) {
        return String.format("%02d:00:00", h);
    }

    /** Hours an order of the given minutes takes: whole hours, at least one. */
    private static int hoursFor(String minutes) {
        return Math.max(1, (int) Math.ceil(Double.parseDouble(minutes) / 60));
    }

    private List<Integer> availableHours(User employee, LocalDate date) {
        List<Integer> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            if (employee.available.contains(slot(date, h))) {
                hours.add(h);
            }
        }
        return hours;
    }

    /** True when the employee works every hour from start for the given hours and has no order then. */
    private boolean free(User employee, LocalDate date, int start, int hours) {
        for (int h = start; h < start + hours; h++) {
            if (!employee.available.contains(slot(date, h))) {
                return false;
            }
        }
        for (Order o : orders) {
            if (o.employeeId == employee.id && !o.canceled && o.date.equals(date)
                    && o.hour < start + hours && start < o.hour + o.hours) {
                return false;
            }
        }
        return true;
    }

    private static double distance(User e, double lat, double lng) {
        double dLat = Math.toRadians(lat - e.lat), dLng = Math.toRadians(lng - e.lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(e.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Free start hours of a date, each with the nearest employee who can take the whole order. */
    private Map<Integer, User> freeHours(LocalDate date, Map<String, String> p) {
        int hours = hoursFor(p.get("time"));
        double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
        Map<Integer, User> free = new LinkedHashMap<>();
        for (int h = 0; h < 24; h++) {
            for (User e : users) {
                if (e.employee == 1 && free(e, date, h, hours)
                        && (!free.containsKey(h) || distance(e, lat, lng) < distance(free.get(h), lat, lng))) {
                    free.put(h, e);
                }
            }
        }
        return free;
    }

    private Object store(User me, Map<String, String> p) {
        LocalDate date = LocalDate.parse(p.get("date"));
        int start = Integer.parseInt(p.get("hour").substring(0, 2));
        int hours = hoursFor(p.get("time"));
        User employee = byId(Integer.parseInt(p.get("employee_id")));
        if (employee.employee != 1 || !date.isAfter(LocalDate.now()) || !free(employee, date, start, hours)) {
            throw error(409, "Tiden er ikke lenger ledig");
        }
        Order o = order(me, employee, date, start, hours, Integer.parseInt(p.getOrDefault("removal", "0")), p.get("price"));
        o.lat = Double.parseDouble(p.get("lat"));
        o.lng = Double.parseDouble(p.get("lng"));
        o.address = p.get("address");
        o.name = p.get("name");
        o.email = p.get("email");
        o.number = p.get("number");
        o.additional = p.getOrDefault("additional", "");
        o.services = p.getOrDefault("additional_services", "[]");
        throw new Reply(201, json(obj("order", obj("id", o.id))));
    }

    private List<Order> mine(User me) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.userId == me.id) {
                list.add(o);
            }
        }
        return list;
    }

    private List<Order> jobs(User employee, LocalDate date) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.employeeId == employee.id && !o.canceled && o.date.equals(date) && !date.isBefore(LocalDate.now())) {
                list.add(o);
            }
        }
        list.sort((a, b) -> a.hour - b.hour);
        return list;
    }

    private List<Object> rows(User me, String which) {
        List<Object> rows = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (Order o : mine(me)) {
            boolean over = !o.canceled && o.date.isBefore(today);
            if (which.equals("canceled") ? o.canceled : which.equals("over") ? over
                    : which.equals("unreviewed") ? over && !o.reviewed : !o.canceled && !over) {
                rows.add(obj("id", o.id, "date", o.date.toString(), "hour", hour(o.hour), "hour_end", hour(o.hour + o.hours),
                        "employee_name", byId(o.employeeId).name, "removal", o.removal));
            }
        }
        return rows;
    }

    private Object show(User me, int id) {
        Order o = find(id);
        if (o == null || (o.userId != me.id && o.employeeId != me.id)) {
            throw error(403, "Ingen tilgang");
        }
        // the app sends one address line; the street, postcode and town are told apart here
        Matcher m = Pattern.compile("^(.*?),?\\s*(\\d{4})\\s+([^,]+)$").matcher(o.address == null ? "" : o.address);
        boolean place = m.find();
        List<Object> list = new ArrayList<>();
        Matcher s = Pattern.compile("\\{[^}]*\\}").matcher(o.services);
        while (s.find()) {
            String item = s.group();
            list.add(obj("name", field(item, "name"), "photo", field(item, "url"), "count", Integer.parseInt(field(item, "count"))));
        }
        return obj("order", obj("id", o.id, "date", o.date.toString(), "hour", hour(o.hour), "hour_end", hour(o.hour + o.hours),
                "name", o.name, "email", o.email, "number", o.number, "address", place ? m.group(1) : o.address,
                "city", place ? m.group(3).trim() : "", "zip_code", place ? m.group(2) : "", "lat", o.lat, "lng", o.lng,
                "price", o.price, "home", 0, "additional", o.additional, "user_id", o.employeeId),
                "additional_service_list", list);
    }

    /** A plain value of one key in a flat JSON object's text, as the app writes its service list. */
    private static String field(String object, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]+)").matcher(object);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(1).trim();
    }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
