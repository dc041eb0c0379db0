// Stand-in for the app's servers (GUIDE.md, "Hosts"): one small HTTPS (and HTTP) server that builds each answer
// from its own data and the request: the weather forecast (/weather/coletto/<cityCode>, Base64 of IV + AES/CBC
// under AESCoder's key), the GPS-to-area lookup, the information XMLs, the CPI ad XML and banner images, the push
// platform's device registration, the log beacons, the PowerConnect campaigns, the photo-memories settings and
// the app-promotion feed.
// The code's URLs stay: build/stub-server.sh maps every host name to this build folder's loopback address
// (-Djdk.net.hosts.file) and makes the certificate the tests trust. Bring it up with StubServer.start().
// A new endpoint is one route(...) line in ROUTES plus its method.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer text(String type, String text) {
            return new Answer(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer status(int status) {
            return new Answer(status, "text/plain", new byte[0]);
        }
    }

    public interface Endpoint {
        Answer answer(Request request) throws Exception;
    }

    private static final Map<String, Endpoint> ROUTES = new LinkedHashMap<String, Endpoint>();

    static {
        route("/weather/coletto/", StubServer::weather);
        route("/petacal_fe/public/index.php/weatherarea/weatherarea.xml", StubServer::area);
        route("/information/1.0.0/xml/android/", StubServer::information);
        route("/cpiad/1.0.0/xml/android/", StubServer::cpiAd);
        route(".png", StubServer::image);
        route("/api/message/device", StubServer::pushDevice);
        route("/smartphone/", StubServer::logBeacon);
        route("/index.php/powerconnect/getjson", StubServer::powerConnect);
        route("/index.php/blt/settings.json", StubServer::bltSettings);
        route("/dl/apn/android/", StubServer::apnFeed);
    }

    /** Adds an endpoint: a path prefix, or a suffix when it starts with "." (the longest match wins). */
    public static void route(String path, Endpoint endpoint) {
        synchronized (ROUTES) {
            ROUTES.put(path, endpoint);
        }
    }

    // ---------------------------------------------------------------- the server's own data

    /** The newest version of the app the information XML names. */
    public static volatile String latestVersion = "1.1.0";

    /** The cities the server knows: code, latitude, longitude (the codes of res/raw/code01..47). */
    private static final String[] CITIES = {
        "01001,43.06,141.35", "01002,41.77,140.73", "01003,43.77,142.37", "02001,40.82,140.74",
        "03001,39.70,141.15", "04001,38.27,140.87", "05001,39.72,140.10", "06001,38.24,140.36",
        "07001,37.75,140.47", "08001,36.34,140.45", "09001,36.57,139.88", "10001,36.39,139.06",
        "11001,35.86,139.65", "12001,35.61,140.12", "13001,35.69,139.70", "13002,35.66,139.32",
        "14001,35.44,139.64", "15001,37.90,139.02", "16001,36.70,137.21", "17001,36.59,136.63",
        "18001,36.07,136.22", "19001,35.66,138.57", "20001,36.65,138.18", "21001,35.42,136.76",
        "22001,34.98,138.38", "23001,35.18,136.91", "24001,34.73,136.51", "25001,35.00,135.87",
        "26001,35.02,135.76", "27001,34.69,135.52", "27002,34.57,135.48", "28001,34.69,135.18",
        "29001,34.69,135.83", "30001,34.23,135.17", "31001,35.50,134.24", "32001,35.47,133.05",
        "33001,34.66,133.93", "34001,34.40,132.46", "35001,34.19,131.47", "36001,34.07,134.56",
        "37001,34.34,134.04", "38001,33.84,132.77", "39001,33.56,133.53", "40001,33.61,130.42",
        "41001,33.25,130.30", "42001,32.74,129.87", "43001,32.79,130.74", "44001,33.24,131.61",
        "45001,31.91,131.42", "46001,31.56,130.56", "47001,26.21,127.68", "47002,24.34,124.16",
    };

    private static double[] city(String code) {
        for (String c : CITIES) {
            String[] f = c.split(",");
            if (f[0].equals(code)) {
                return new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])};
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * The forecast for a city from today for seven days, from the city's latitude and the season: mean temperature
     * by latitude, a yearly swing, and a day-to-day part drawn from the city and the date.
     */
    static Answer weather(Request r) throws Exception {
        String code = r.path.substring(r.path.lastIndexOf('/') + 1);
        double[] at = city(code);
        if (at == null) {
            return Answer.status(404);
        }
        StringBuilder xml = new StringBuilder("<Weather><Url>https://weather-api.example/forecast/")
                .append(code).append("</Url>");
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            LocalDate day = today.plusDays(i);
            int h = (code + day).hashCode() & 0x7fffffff;
            double mean = 47 - 0.9 * at[0]
                    - (0.5 * at[0] - 6) * Math.cos(2 * Math.PI * (day.getDayOfYear() - 20) / 365.0);
            int max = (int) Math.round(mean + 4 + h % 5 - 2);
            int min = (int) Math.round(mean - 4 + h / 5 % 5 - 2);
            int precip = h / 25 % 11 * 10;
            int sky = precip < 30 ? 100 : precip < 50 ? 101 : precip < 70 ? 200 : 300;
            if (sky == 300 && max < 3) {
                sky = 400;
            }
            xml.append("<Day><Date>").append(day).append("</Date><Code>").append(sky).append("</Code><Max>")
                    .append(max).append("</Max><Min>").append(min).append("</Min><Precip>").append(precip)
                    .append("</Precip></Day>");
        }
        xml.append("</Weather>");
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cf.android.weather.AESCoder.key.getBytes(), "AES"),
                new IvParameterSpec(iv));
        byte[] secret = cipher.doFinal(xml.toString().getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + secret.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(secret, 0, all, iv.length, secret.length);
        return Answer.text("text/plain", Base64.getEncoder().encodeToString(all));
    }

    /** The city nearest to lat/lon. */
    static Answer area(Request r) {
        String best = "-1";
        try {
            double lat = Double.parseDouble(r.query.get("lat"));
            double lon = Double.parseDouble(r.query.get("lon"));
            double bestDistance = Double.MAX_VALUE;
            for (String c : CITIES) {
                String[] f = c.split(",");
                double dLat = Double.parseDouble(f[1]) - lat;
                double dLon = (Double.parseDouble(f[2]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < bestDistance) {
                    bestDistance = dLat * dLat + dLon * dLon;
                    best = f[0];
                }
            }
        } catch (RuntimeException e) {
            // no usable position: areaCode -1
        }
        return Answer.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><areaCode>" + best
                + "</areaCode><name>" + best + "</name></result>");
    }

    /**
     * The information XML (any file name): the newest version, the server's switches, and the local push of the day
     * (shown tomorrow at noon).
     */
    static Answer information(Request r) {
        LocalDate today = LocalDate.now();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><information>"
                + "<verinfo><vername>" + latestVersion + "</vername><forceverup>0</forceverup></verinfo>"
                + "<quit_dialog_type>1</quit_dialog_type><review_dialog_type>1</review_dialog_type>"
                + "<function_review_dialog_type>1</function_review_dialog_type><request_widget_type>1</request_widget_type>"
                + "<params><confirm_review>0</confirm_review><update_present_box>0</update_present_box>"
                + "<ad_show_dummy_schedule>0</ad_show_dummy_schedule><ad_show_list_banner>1</ad_show_list_banner>"
                + "<ad_show_grid_banner>1</ad_show_grid_banner>"
                + "<local_push_id>" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + "</local_push_id>"
                + "<local_push_time>"
                + today.plusDays(1).atTime(12, 0).format(DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm/ss"))
                + "</local_push_time><local_push_title>Coletto</local_push_title>"
                + "<local_push_message>Look back on this week in your diary.</local_push_message>"
                + "<local_push_activate_type>0</local_push_activate_type>"
                + "<local_push_ver_min>1.0.0</local_push_ver_min><local_push_ver_max>" + latestVersion
                + "</local_push_ver_max></params>"
                + "<powerconnectflg>1</powerconnectflg><question_flg>0</question_flg>"
                + "<dialog_display_interval>7</dialog_display_interval><new_user_dialog_flg>1</new_user_dialog_flg>"
                + "<after_migration_dialog_interval>3</after_migration_dialog_interval></information>";
        return Answer.text("text/xml", xml);
    }

    /** The CPI ad list: clients in the order to show them, stamped with today's date. */
    static Answer cpiAd(Request r) {
        long stamp = LocalDate.now().toEpochDay() * 86400L;
        return Answer.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cpiad><unixtime>" + stamp
                + "</unixtime><order>1,2,3</order><referrer>utm_source%3Dcoletto</referrer>"
                + "<client id=\"1\"><service>homee</service><pkgname>jp.example.homee</pkgname><apilevel>8</apilevel></client>"
                + "<client id=\"2\"><service>decopic</service><pkgname>jp.example.decopic</pkgname><apilevel>8</apilevel></client>"
                + "<client id=\"3\"><service>petapic</service><pkgname>jp.example.petapic</pkgname><apilevel>8</apilevel></client>"
                + "</cpiad>");
    }

    /** A banner: one plain colour drawn from the file name, sized by a "_W_H" in the name (else 600x200). */
    static Answer image(Request r) throws Exception {
        Matcher size = Pattern.compile("_(\\d{2,4})_(\\d{2,4})").matcher(r.path);
        int w = 600;
        int h = 200;
        if (size.find()) {
            w = Integer.parseInt(size.group(1));
            h = Integer.parseInt(size.group(2));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(Color.HSBtoRGB((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Answer(200, "image/png", png.toByteArray());
    }

    /** The push platform's devices: a POSTed form with device_token registers it; the answer is JSON. */
    static Answer pushDevice(Request r) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = form.get("device_token");
        if (!"POST".equals(r.method) || token == null || token.isEmpty()) {
            return Answer.status(400);
        }
        return Answer.text("application/json", "{\"status\":\"ok\",\"device_token\":\"" + token + "\"}");
    }

    /** A log beacon (LogFirUtil, the app-promotion click): the 1x1 GIF the beacon URL stands for. */
    static Answer logBeacon(Request r) {
        return new Answer(200, "image/gif", Base64.getDecoder().decode("R0lGODlhAQABAAAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
    }

    /**
     * The PowerConnect campaigns (PowerConnectService's JSON): one running from yesterday for a month, with a
     * dialog and a notification for an app the phone lacks, and one that ended last month.
     */
    static Answer powerConnect(Request r) {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        return Answer.text("application/json", "{\"items\":["
                + campaign("pc-spring", now.minusDays(1), now.plusMonths(1)) + ","
                + campaign("pc-winter", now.minusMonths(2), now.minusMonths(1)) + "]}");
    }

    private static String campaign(String id, java.time.ZonedDateTime start, java.time.ZonedDateTime end) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        String img = "https://static.example/powerconnect/" + id;
        return "{\"id\":\"" + id + "\",\"start_date\":\"" + start.format(f) + "\",\"end_date\":\"" + end.format(f)
                + "\",\"app_version\":1,\"package_name\":\"jp.example.homee\",\"dialog\":{\"show_timing\":\"notification\","
                + "\"title\":\"Try Homee\",\"message\":\"Dress up your home screen while you charge.\","
                + "\"positive_button\":\"Get it\",\"neutral_button\":\"Don't show again\",\"negative_button\":\"Later\","
                + "\"xh_image_url\":\"" + img + "_600_200.png\",\"xxh_image_url\":\"" + img + "_900_300.png\","
                + "\"icon_url\":\"" + img + "_icon_96_96.png\",\"link_url\":\"market://details?id=jp.example.homee\"},"
                + "\"notification\":{\"title\":\"Charging?\",\"message\":\"Dress up your home screen with Homee.\","
                + "\"ticker\":\"Try Homee\",\"link_url\":\"market://details?id=jp.example.homee\","
                + "\"icon_url\":\"" + img + "_icon_96_96.png\",\"summary_text\":\"Homee\"}}";
    }

    /** The photo-memories settings (NotificationJsonModel): notifying is on, and this app is the one to do it. */
    static Answer bltSettings(Request r) {
        return Answer.text("application/json", "{\"notification-flag\":true,\"package-list\":[\"com.privinex.coletto\"]}");
    }

    /** The apps the promotion feed offers: package, name, store title and text. */
    private static final String[][] PROMOTED = {
        {"jp.example.homee", "Homee", "Try Homee", "Dress up your home screen."},
        {"jp.example.decopic", "DecoPic", "Try DecoPic", "Decorate your photos with stamps."},
    };

    /**
     * The app-promotion feed (YAINModelMapper's JSON, any app's file name): on, the PROMOTED apps weighted alike,
     * each from yesterday for a month, with its icon in the five sizes that image() draws.
     */
    static Answer apnFeed(Request r) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        StringBuilder items = new StringBuilder();
        for (String[] app : PROMOTED) {
            String icon = "http://static.example/dl/apn/img/" + app[1].toLowerCase();
            items.append(items.length() == 0 ? "" : ",").append("{\"name\":\"").append(app[1])
                    .append("\",\"package\":\"").append(app[0]).append("\",\"title\":\"").append(app[2])
                    .append("\",\"content\":\"").append(app[3]).append("\",\"yes_message\":\"Get it\",")
                    .append("\"no_message\":\"Later\",\"probability\":\"50\",\"start_date\":\"")
                    .append(now.minusDays(1).format(f)).append("\",\"end_date\":\"").append(now.plusMonths(1).format(f))
                    .append("\"");
            for (int size : new int[] {48, 72, 96, 144, 192}) {
                items.append(",\"imageurl").append(size).append("\":\"").append(icon).append('_').append(size)
                        .append('_').append(size).append(".png\"");
            }
            items.append('}');
        }
        return Answer.text("application/json", "{\"published_date\":\"" + LocalDate.now() + "\",\"enable\":\"true\","
                + "\"interval_refresh_min\":\"60\",\"interval_peron_min\":\"1440\",\"delay_from_firstboot_min\":\"0\","
                + "\"app_info_items\":[" + items + "]}");
    }

    // ---------------------------------------------------------------- the server

    private static String address;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Brings the server up once per JVM (idempotent) and returns its address. Runs it outside Robolectric's
     * sandboxes (in the system class loader), so every test class of the JVM shares the one server.
     */
    public static String start() {
        return (String) global("start0");
    }

    /** Each request so far as "METHOD host/path?query", oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) global("requests0");
    }

    /** Sets the newest version the information XML names. */
    public static void setLatestVersion(String version) {
        global("setLatestVersion0", version);
    }

    private static Object global(String method, Object... args) {
        try {
            Class<?> server = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i].getClass();
            }
            java.lang.reflect.Method m = server.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String start0() throws Exception {
        if (address != null) {
            return address;
        }
        String config = System.getProperty("stub.server.properties");
        if (config == null) {
            throw new IllegalStateException("stub.server.properties is not set (pom.xml's surefire argLine sets it)");
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            p.load(in);
        }
        char[] password = p.getProperty("password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p.getProperty("keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String host = p.getProperty("address");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(host, 80), 50);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(run -> {
                Thread t = new Thread(run, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        address = host;
        return address;
    }

    private static List<String> requests0() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private static void setLatestVersion0(String version) {
        latestVersion = version;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = new LinkedHashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
            Endpoint endpoint = null;
            int matched = -1;
            synchronized (ROUTES) {
                for (Map.Entry<String, Endpoint> e : ROUTES.entrySet()) {
                    String key = e.getKey();
                    boolean hit = key.startsWith(".") ? path.endsWith(key) : path.startsWith(key);
                    if (hit && key.length() > matched) {
                        endpoint = e.getValue();
                        matched = key.length();
                    }
                }
            }
            Answer answer = endpoint == null ? Answer.status(404)
                    : endpoint.answer(new Request(exchange.getRequestMethod(), host, path, query, body));
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0) {
                exchange.getResponseBody().write(answer.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private StubServer() {
    }
}
