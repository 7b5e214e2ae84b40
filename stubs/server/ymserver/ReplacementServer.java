/*
 * The replacement for the hospital's servers, which cannot be had here: the memo/team file, the
 * weekly clinic table, the live register board, the reminder backend, the push-token server, the
 * booking site (BookingSite), the news site, the health-education RSS, the health-check and drug
 * files, and the identity-check site (IdCheckSite). It runs on 127.0.0.1 and works on the plain
 * data files beside it (memo.txt, schedule.txt, prescriptions.txt, news.txt, health.txt,
 * persons.txt, clinic-a/, clinic-b/) and on in-memory state, reading "now" through a clock that a
 * test can fix. start() points the app's NetworkHelper at it through the system property
 * "ymhospital.server".
 */
package ymserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class ReplacementServer {
    /** The zone of the device the app runs on, so that both agree on the date. */
    public static final ZoneId ZONE = ZoneId.systemDefault();
    static final String[] WEEKDAY = {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    /** Start and end of sessions 1-3. */
    static final LocalTime[][] HOURS = {
            {LocalTime.of(8, 30), LocalTime.of(12, 0)},
            {LocalTime.of(13, 30), LocalTime.of(17, 0)},
            {LocalTime.of(18, 0), LocalTime.of(21, 0)}};
    static final int DAYS_AHEAD = 28;
    static final int MINUTES_PER_PATIENT = 6;

    /** One weekly session of the schedule. */
    static class Session {
        int weekday, session, capacity;
        String deptID, dept, room, doctorID, doctor, title;
    }

    private final HttpServer http;
    private volatile Clock clock = Clock.system(ZONE);
    private volatile String memo;
    public final List<Session> schedule = new ArrayList<>();
    /** The news site's items: date, title, text; the health RSS items: date, title, text, row. */
    final List<String[]> news;
    final List<String[]> health;
    /** Reminders kept by the reminder backend: key + "," + payload. */
    public final Set<String> reminders = ConcurrentHashMap.newKeySet();
    /** Device tokens recorded by the push-token server. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final BookingSite site;
    private final IdCheckSite idCheck;

    private ReplacementServer() throws IOException {
        memo = resource("memo.txt");
        for (String[] f : records("schedule.txt")) {
            Session s = new Session();
            s.weekday = Integer.parseInt(f[0]);
            s.session = Integer.parseInt(f[1]);
            s.deptID = f[2];
            s.dept = f[3];
            s.room = f[4];
            s.doctorID = f[5];
            s.doctor = f[6];
            s.title = f[7];
            s.capacity = Integer.parseInt(f[8]);
            schedule.add(s);
        }
        news = records("news.txt");
        health = records("health.txt");
        site = new BookingSite(this);
        idCheck = new IdCheckSite();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 and points the app at it. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.http.start();
        System.setProperty("ymhospital.server", server.baseUrl());
        return server;
    }

    public void stop() {
        System.clearProperty("ymhospital.server");
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Fixes "now" at the given local time. */
    public void setNow(LocalDateTime now) {
        clock = Clock.fixed(now.atZone(ZONE).toInstant(), ZONE);
    }

    public LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public static String resource(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The ';' records of a data file beside the server; '#' lines and blank lines are skipped. */
    static List<String[]> records(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : resource(name).split("\n"))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                out.add(line.trim().split(";"));
        return out;
    }

    /** The sessions held on a date. */
    List<Session> sessionsOn(LocalDate date) {
        List<Session> out = new ArrayList<>();
        for (Session s : schedule)
            if (s.weekday == date.getDayOfWeek().getValue())
                out.add(s);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/team/clinic-two/memo.txt":
                    send(ex, 200, memo, StandardCharsets.UTF_8);
                    break;
                case "/common/showWeeklyClinicTable":
                    send(ex, 200, gzipBase64(clinicTable()), StandardCharsets.US_ASCII);
                    break;
                case "/clinic/showHistory":
                    send(ex, 200, registerBoard(), StandardCharsets.UTF_8);
                    break;
                case "/clinic/getUserRemindList":
                    remind(ex, form(ex, StandardCharsets.UTF_8));
                    break;
                case "/nym/web_news.php":
                    send(ex, 200, newsList(), StandardCharsets.UTF_8);
                    break;
                case "/nym/web_news_detail.php":
                    String[] item = news.get(Integer.parseInt(form(ex, StandardCharsets.UTF_8).get("id")));
                    send(ex, 200, "<html><head><title>" + item[1] + "</title></head><body><h3>" + item[1]
                            + "</h3><p>" + item[0] + "</p><p>" + item[2] + "</p></body></html>", StandardCharsets.UTF_8);
                    break;
                case "/yzNewsContent.aspx":
                    int r = Integer.parseInt(form(ex, StandardCharsets.UTF_8).get("r"));
                    send(ex, 200, "<html><body><IFRAME width=\"100%\" src=\"http://www.clinic-two.example/nym/web_news_detail.php?id="
                            + r + "\"></IFRAME></body></html>", StandardCharsets.UTF_8);
                    break;
                case "/RssServlet.do":
                    send(ex, 200, healthRss(), StandardCharsets.UTF_8);
                    break;
                case "/ViewData.aspx":
                    Map<String, String> row = form(ex, StandardCharsets.UTF_8);
                    String location = null;
                    for (String[] h : health)
                        if (h[3].equals(row.get("rowid")) && h[4].equals(row.get("rtype")))
                            location = "/yzHealthContent.aspx?r=" + h[3];
                    if (location == null) {
                        send(ex, 404, "not found", StandardCharsets.UTF_8);
                    } else {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Location", location);
                        send(ex, 302, "", StandardCharsets.UTF_8, headers);
                    }
                    break;
                case "/yzHealthContent.aspx":
                    String id = form(ex, StandardCharsets.UTF_8).get("r"), page = null;
                    for (String[] h : health)
                        if (h[3].equals(id))
                            page = "<html><body><h3>" + h[1] + "</h3><p>" + h[2] + "</p></body></html>";
                    send(ex, page == null ? 404 : 200, page == null ? "not found" : page, StandardCharsets.UTF_8);
                    break;
                case "/APNSupporter/GetToken":
                    Map<String, String> f = form(ex, StandardCharsets.UTF_8);
                    if (f.get("token") == null) {
                        send(ex, 400, "no token", StandardCharsets.UTF_8);
                    } else {
                        tokens.add(f.get("token"));
                        send(ex, 200, "OK", StandardCharsets.UTF_8);
                    }
                    break;
                default:
                    if (path.startsWith("/NymWeb/"))
                        site.handle(ex, path);
                    else if (path.startsWith("/team/clinic-a/") || path.startsWith("/team/clinic-b/"))
                        sendFile(ex, path.substring("/team/".length()));
                    else if (!idCheck.handle(ex, path))
                        send(ex, 404, "not found", StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e), StandardCharsets.UTF_8);
        }
    }

    /** One '#' line per session from today to DAYS_AHEAD days on. */
    String clinicTable() {
        StringBuilder sb = new StringBuilder();
        LocalDate today = now().toLocalDate();
        for (int d = 0; d <= DAYS_AHEAD; d++) {
            LocalDate date = today.plusDays(d);
            int w = date.getDayOfWeek().getValue() % 7 + 1;
            for (Session s : sessionsOn(date)) {
                String memoText = site.booked(date, s) >= s.capacity ? "額滿" : "可掛號";
                String url = String.format("act=reg_1&clinic=%s&view_date=%d/%02d/%02d&apn=%d",
                        s.room, date.getYear(), date.getMonthValue(), date.getDayOfMonth(), s.session);
                sb.append(String.join("#", String.valueOf(date.getYear()), String.valueOf(date.getMonthValue()),
                        String.valueOf(date.getDayOfMonth()), String.valueOf(w), WEEKDAY[w], s.dept, s.deptID,
                        String.valueOf(s.session), memoText, s.doctorID, s.room, s.doctor, s.title, url)).append('\n');
            }
        }
        return sb.toString();
    }

    /** The news list page: a link to each item's page, with its date. */
    String newsList() {
        StringBuilder sb = new StringBuilder("<html><body><ul>\n");
        for (int i = 0; i < news.size(); i++)
            sb.append(String.format("<li><a href=\"./web_news_detail.php?id=%d\">%s</a><span class=\"time\">%s</span></li>\n",
                    i, news.get(i)[1], news.get(i)[0]));
        return sb.append("</ul></body></html>").toString();
    }

    /** The health-education items as RSS. */
    String healthRss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel>\n");
        for (String[] h : health)
            sb.append(String.format("<item><title><![CDATA[%s]]></title><description><![CDATA[CreateDate=%s %s]]></description>"
                    + "<link><![CDATA[\"%s\",\"%s\"]]></link></item>\n", h[1], h[0], h[2], h[3], h[4]));
        return sb.append("</channel></rss>").toString();
    }

    /** A data file beside the server, or 404. */
    private static void sendFile(HttpExchange ex, String name) throws IOException {
        if (ReplacementServer.class.getResource(name) == null)
            send(ex, 404, "not found", StandardCharsets.UTF_8);
        else
            send(ex, 200, resource(name), StandardCharsets.UTF_8);
    }

    /** The value of a request cookie, or "". */
    static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String part : header.split(";"))
                if (part.trim().startsWith(name + "="))
                    return part.trim().substring(name.length() + 1);
        return "";
    }

    /** The rooms in session now, with the number being seen. */
    String registerBoard() {
        LocalDateTime now = now();
        StringBuilder sb = new StringBuilder("no;x;room;time;doctor;doctorID;title;dept\n");
        for (Session s : sessionsOn(now.toLocalDate())) {
            LocalTime start = HOURS[s.session - 1][0];
            LocalTime end = HOURS[s.session - 1][1];
            if (now.toLocalTime().isBefore(start) || !now.toLocalTime().isBefore(end))
                continue;
            long minutes = Duration.between(start, now.toLocalTime()).toMinutes();
            long no = Math.min(s.capacity, 1 + minutes / MINUTES_PER_PATIENT);
            sb.append(String.join(";", String.valueOf(no), "x", s.room, String.valueOf(s.session),
                    s.doctor + " " + s.title, s.doctorID, s.title, s.dept)).append('\n');
        }
        return sb.toString();
    }

    private void remind(HttpExchange ex, Map<String, String> f) throws IOException {
        String entry = f.get("key") + "," + f.get("token");
        if ("addRemind".equals(f.get("method"))) {
            reminders.add(entry);
        } else if ("deleteRemind".equals(f.get("method"))) {
            reminders.remove(entry);
        } else {
            send(ex, 400, "unknown method", StandardCharsets.UTF_8);
            return;
        }
        send(ex, 200, "OK", StandardCharsets.UTF_8);
    }

    static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    /** The query and, for a POST, the form body, decoded in the given charset. */
    static Map<String, String> form(HttpExchange ex, Charset charset) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), charset, out);
        if ("POST".equals(ex.getRequestMethod()))
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, out);
        return out;
    }

    private static void parse(String text, Charset charset, Map<String, String> out) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    static void send(HttpExchange ex, int code, String body, Charset charset) throws IOException {
        send(ex, code, body, charset, new HashMap<>());
    }

    static void send(HttpExchange ex, int code, String body, Charset charset, Map<String, String> headers) throws IOException {
        byte[] bytes = body.getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset.name());
        for (Map.Entry<String, String> h : headers.entrySet())
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
