// Stand-in for the app's backend (service_v1), a server that can't be had: a small working server on
// the JDK's HttpServer. Users, OTPs and bookings live in memory; cities, pickup points and buses come
// from seed.txt beside this file. The SMS gateway is the console, and payment is a billing stand-in
// that answers unpaid until a test's own call sets it to pay. Start it from the project's root.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BackendServer {
    public static final String BASE = "/beta/index.php/service/service_v1/";

    final Map<String, String> cities = new LinkedHashMap<>();
    final List<String[]> pickups = new ArrayList<>(), buses = new ArrayList<>();
    final List<Map<String, String>> users = new ArrayList<>(), bookings = new ArrayList<>();
    // the latest OTP of each number, and the numbers that checkOtp verified, by otpid
    final Map<String, String> otps = new HashMap<>(), verified = new HashMap<>();
    final Random random = new Random();
    boolean paying;
    int nextId = 1;
    HttpServer server;

    public BackendServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/backend/seed.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("city")) {
                cities.put(f[1], f[2]);
            } else if (f[0].equals("pickup")) {
                pickups.add(f);
            } else if (f[0].equals("bus")) {
                buses.add(f);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend at " + new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    /** Listens on this machine's loopback at port (0 takes a free one); answers the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** The OTP last "sent" to mobile. */
    public synchronized String otp(String mobile) {
        return otps.get(mobile);
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (query == null ? "" : query + "&").concat(body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String name = exchange.getRequestURI().getPath().substring(BASE.length());
        Object answer;
        try {
            answer = answer(name, p, "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE);
        } catch (RuntimeException e) {
            answer = fail("Bad request: " + e);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean page = answer instanceof String;
        byte[] bytes = (page ? (String) answer : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON answer as a Map, a page as a String, or null for an unknown name. */
    Object answer(String name, Map<String, String> p, String base) {
        Map<String, String> user;
        List<Map<String, String>> rows = new ArrayList<>();
        switch (name) {
            case "sendOtp":
                return sendOtp(p.get("mobile"));
            case "checkOtp":
                if (!p.get("otp").equals(otps.get(p.get("mobile")))) {
                    return fail("Invalid OTP.");
                }
                otps.remove(p.get("mobile"));
                String otpid = "" + nextId++;
                verified.put(otpid, p.get("mobile"));
                return ok("OTP verified.", row("otpid", otpid));
            case "registerUser":
                if (!p.get("mobile").equals(verified.get(p.get("otpid")))) {
                    return fail("Mobile number is not verified.");
                }
                if (find(users, "number", p.get("mobile")) != null) {
                    return fail("Mobile number is already registered.");
                }
                verified.remove(p.get("otpid"));
                user = row("id", "" + nextId++, "name", p.get("name"), "email", p.get("email"),
                        "number", p.get("mobile"), "password", p.get("password"));
                users.add(user);
                return ok("Successfully registered.", row("id", user.get("id")));
            case "userLogin":
                user = find(users, "number", p.get("mobile"));
                if (user == null || !user.get("password").equals(p.get("password"))) {
                    return fail("Invalid mobile number or password.");
                }
                return ok("Successfully logged in.", row("id", user.get("id"), "name", user.get("name"),
                        "email", user.get("email"), "number", user.get("number")));
            case "forgotPassword":
                return find(users, "number", p.get("phone")) == null ? fail("Mobile number is not registered.") : sendOtp(p.get("phone"));
            case "setNewPassword":
                user = find(users, "number", p.get("phone"));
                if (user == null) {
                    return fail("Mobile number is not registered.");
                }
                user.put("password", p.get("password"));
                return ok("Password set successfully.");
            case "changePassword":
                user = find(users, "id", p.get("userId"));
                if (user == null || !user.get("password").equals(p.get("oldPassword"))) {
                    return fail("Old password is wrong.");
                }
                user.put("password", p.get("newPassword"));
                return ok("Password changed successfully.");
            case "editProfile":
                user = find(users, "id", p.get("userId"));
                if (user == null) {
                    return fail("No such user.");
                }
                user.putAll(row("name", p.get("name"), "email", p.get("email"), "number", p.get("phone")));
                return ok("Profile updated successfully.");
            case "getFromCity":
                for (String id : cities.keySet()) {
                    rows.add(row("id", id, "name", cities.get(id)));
                }
                return ok("Cities.", rows.toArray(new Map[0]));
            case "getToCity":
                for (String[] bus : buses) {
                    Map<String, String> city = row("id", bus[3], "name", cities.get(bus[3]));
                    if (bus[2].equals(p.get("id")) && !rows.contains(city)) {
                        rows.add(city);
                    }
                }
                return rows.isEmpty() ? fail("No route from this city.") : ok("Destinations.", rows.toArray(new Map[0]));
            case "getPickupPoints":
                for (String[] pickup : pickups) {
                    if (pickup[2].equals(p.get("id"))) {
                        rows.add(row("id", pickup[1], "name", pickup[3]));
                    }
                }
                return rows.isEmpty() ? fail("No pickup point in this city.") : ok("Pickup points.", rows.toArray(new Map[0]));
            case "getAvailableBus":
                for (String[] bus : buses) {
                    if (bus[2].equals(p.get("from")) && bus[3].equals(p.get("to"))) {
                        rows.add(row("id", bus[1], "car_name", bus[4], "pickup_time", bus[5], "trip_time", bus[6],
                                "total_seat", "" + seatsLeft(bus, p.get("date")), "description", bus[8], "price", bus[9]));
                    }
                }
                return rows.isEmpty() ? fail("No bus on this route.") : ok("Buses.", rows.toArray(new Map[0]));
            case "getBookedSheetWebview":
                String[] bus = bus(p.get("time"));
                StringBuilder form = new StringBuilder("<form method=\"post\" action=\"bookSeats\">");
                for (String key : new String[]{"from", "to", "date", "pickup", "time", "cid"}) {
                    form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(escape(p.get(key))).append("\">");
                }
                return page(bus[4] + ", " + cities.get(bus[2]) + " to " + cities.get(bus[3]) + " on " + escape(p.get("date"))
                        + ": " + seatsLeft(bus, p.get("date")) + " seats left at INR " + bus[9] + form
                        + "Seats <input name=\"seats\" type=\"number\" min=\"1\" value=\"1\"><input type=\"submit\" value=\"Pay\"></form>");
            case "bookSeats":
                bus = bus(p.get("time"));
                int seats = Integer.parseInt(p.get("seats"));
                if (find(users, "id", p.get("cid")) == null || seats < 1 || seats > seatsLeft(bus, p.get("date"))
                        || LocalDate.parse(p.get("date")).isBefore(LocalDate.now())) {
                    return page("These seats can't be booked.<script>Android.fail();</script>");
                }
                if (!paying) {
                    return page("The payment was declined.<script>Android.fail();</script>");
                }
                bookings.add(row("id", "" + nextId++, "cid", p.get("cid"), "bus", bus[1], "pickup", p.get("pickup"),
                        "date", p.get("date"), "seats", "" + seats, "cancelled", "0"));
                return page("Booked.<script>Android.success();</script>");
            case "myBookingList":
            case "myCancelBookingList":
                String cancelled = name.equals("myBookingList") ? "0" : "1";
                for (Map<String, String> booking : bookings) {
                    if (booking.get("cid").equals(p.get("cid")) && booking.get("cancelled").equals(cancelled)) {
                        bus = bus(booking.get("bus"));
                        rows.add(row("id", booking.get("id"), "transaction_status", cancelled.equals("0") ? "SUCCESS" : "CANCELLED",
                                "scity_name", cities.get(bus[2]), "dcity_name", cities.get(bus[3]),
                                "pickup_point", find(pickups, booking.get("pickup"))[3], "booking_date", booking.get("date"),
                                "bus_name", bus[4], "invoice", base + "invoice?id=" + booking.get("id"), "start_time", bus[5],
                                "cancel_available", cancellable(booking) ? "1" : "0"));
                    }
                }
                return ok(rows.size() + " bookings.", rows.toArray(new Map[0]));
            case "cancelBooking":
                Map<String, String> booking = find(bookings, "id", p.get("id"));
                if (booking == null || !cancellable(booking)) {
                    return fail("This booking can't be cancelled.");
                }
                booking.put("cancelled", "1");
                return ok("Booking cancelled.");
            case "invoice":
                booking = find(bookings, "id", p.get("id"));
                bus = bus(booking.get("bus"));
                return page("Invoice " + booking.get("id") + ": " + bus[4] + ", " + cities.get(bus[2]) + " to " + cities.get(bus[3])
                        + " on " + booking.get("date") + ", " + booking.get("seats") + " seats, INR "
                        + Integer.parseInt(booking.get("seats")) * Integer.parseInt(bus[9]));
            case "termCondition":
                return page("Terms and Conditions: a seat is booked once it is paid, and a booking can be cancelled until its journey date.");
            default:
                return null;
        }
    }

    Map<String, Object> sendOtp(String mobile) {
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": your OTP is " + otp);
        return ok("OTP sent to " + mobile + ".");
    }

    String[] bus(String id) {
        return find(buses, id);
    }

    int seatsLeft(String[] bus, String date) {
        int left = Integer.parseInt(bus[7]);
        for (Map<String, String> booking : bookings) {
            if (booking.get("bus").equals(bus[1]) && booking.get("date").equals(date) && booking.get("cancelled").equals("0")) {
                left -= Integer.parseInt(booking.get("seats"));
            }
        }
        return left;
    }

    static boolean cancellable(Map<String, String> booking) {
        return booking.get("cancelled").equals("0") && !LocalDate.parse(booking.get("date")).isBefore(LocalDate.now());
    }

    static String[] find(List<String[]> records, String id) {
        for (String[] record : records) {
            if (record[1].equals(id)) {
                return record;
            }
        }
        throw new IllegalArgumentException("unknown id " + id);
    }

    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @SafeVarargs
    static Map<String, Object> ok(String message, Map<String, String>... data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "1");
        answer.put("error_msg", message);
        answer.put("data", Arrays.asList(data));
        return answer;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> answer = ok(message);
        answer.put("status", "0");
        return answer;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static String page(String body) {
        return "<html><body>" + body + "</body></html>";
    }
}
