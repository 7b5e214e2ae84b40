/*
 * The replacement for the hospital's web booking site (part of the replacement server): Big5
 * pages, a session cookie, absolute Locations, bookings numbered per session and held in memory,
 * cancellations, and chronic prescriptions read from prescriptions.txt.
 */
package ymserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BookingSite {
    static final Charset BIG5 = Charset.forName("Big5");
    static final String HOST = "https://www.regsite.example:8443";
    static final String REG = HOST + "/NymWeb/ym/reg/";
    static final String[] SESSION_NAME = {"", "早上", "下午", "晚上"};

    /** One booking: the session (date, apn, room), the number, and the person. */
    public static class Booking {
        public LocalDate date;
        public int apn, no;
        public String room, id, birth;
    }

    /** What the site remembers for one cookie. */
    static class Visit {
        String clinic, viewDate, apn, id, birth, page;
    }

    private final ReplacementServer server;
    public final List<Booking> bookings = new ArrayList<>();
    private final Map<String, Visit> visits = new ConcurrentHashMap<>();
    private final List<String[]> prescriptions;

    BookingSite(ReplacementServer server) throws IOException {
        this.server = server;
        prescriptions = ReplacementServer.records("prescriptions.txt");
    }

    synchronized int booked(LocalDate date, ReplacementServer.Session s) {
        int n = 0;
        for (Booking b : bookings)
            if (b.date.equals(date) && b.apn == s.session && b.room.equals(s.room))
                n++;
        return n;
    }

    void handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> f = ReplacementServer.form(ex, BIG5);
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (page.contains(";"))
            page = page.substring(0, page.indexOf(';'));
        Visit visit = visits.get(ReplacementServer.cookie(ex, "JSESSIONID"));
        if (page.equals("Reg") && (f.get("act").equals("div") || f.get("act").equals("query_0")
                || f.get("act").equals("query_ref0"))) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            visits.put(sid, new Visit());
            Map<String, String> headers = new HashMap<>();
            headers.put("Set-Cookie", "JSESSIONID=" + sid + "; Path=/NymWeb");
            String next = f.get("act").equals("div") ? "RegDiv.jsp" : f.get("act").equals("query_0") ? "RegQuery.jsp" : "RefQuery.jsp";
            headers.put("Location", REG + next + ";jsessionid=" + sid);
            ReplacementServer.send(ex, 302, "", BIG5, headers);
            return;
        }
        if (visit == null) {
            send(ex, error("連線逾時，請重新操作"));
            return;
        }
        switch (page) {
            case "RegDiv.jsp":
                send(ex, departments());
                return;
            case "RegQuery.jsp":
            case "RefQuery.jsp":
                send(ex, "<html><body><form method=\"post\" action=\"Reg\">請輸入身分證號與出生日期</form></body></html>");
                return;
            case "RegClinic.jsp":
                send(ex, clinics(f.get("div")));
                return;
            case "RegInput.jsp":
                send(ex, "<html><body><form method=\"post\" action=\"Reg\">請輸入身分證號與出生日期</form></body></html>");
                return;
            case "RegResult.jsp":
                send(ex, visit.page);
                return;
            case "RegList.jsp":
                send(ex, list(visit));
                return;
            case "RefList.jsp":
                send(ex, prescriptions(visit));
                return;
        }
        switch (f.get("act")) {
            case "clinic":
                redirect(ex, REG + "RegClinic.jsp?div=" + f.get("div"));
                return;
            case "reg_1":
                visit.clinic = f.get("clinic");
                visit.viewDate = f.get("view_date");
                visit.apn = f.get("apn");
                redirect(ex, REG + "RegInput.jsp");
                return;
            case "reg_2":
                visit.page = book(visit, f.get("id_no"), f.get("birth_date"));
                redirect(ex, REG + "RegResult.jsp");
                return;
            case "query":
            case "query_ref":
                visit.id = f.get("id_no");
                visit.birth = f.get("birth_date");
                redirect(ex, REG + (f.get("act").equals("query") ? "RegList.jsp" : "RefList.jsp"));
                return;
            case "del":
                cancel(visit, f);
                redirect(ex, REG + "RegList.jsp");
                return;
            default:
                ReplacementServer.send(ex, 404, "not found", BIG5);
        }
    }


    private static void send(HttpExchange ex, String html) throws IOException {
        ReplacementServer.send(ex, 200, html, BIG5);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Location", location);
        ReplacementServer.send(ex, 302, "", BIG5, headers);
    }

    static String error(String message) {
        return "<html><body><h3>網路掛號系統錯誤訊息</h3><div align=\"center\"> <p>錯誤訊息:" + message
                + "</p><input type=\"button\" value=\"返回\"></div></body></html>";
    }

    private String departments() {
        Map<String, String> depts = new LinkedHashMap<>();
        for (ReplacementServer.Session s : server.schedule)
            depts.put(s.deptID, s.dept);
        StringBuilder sb = new StringBuilder("<html><body><h3>網路掛號 請選擇科別</h3>");
        for (Map.Entry<String, String> d : depts.entrySet())
            sb.append("<a href=\"/NymWeb/ym/reg/Reg?act=clinic&div=").append(d.getKey()).append("\">")
                    .append(d.getValue()).append("</a><br>");
        return sb.append("</body></html>").toString();
    }

    /** Every session of a department from today on, each as a link to its input page. */
    private String clinics(String div) {
        StringBuilder sb = new StringBuilder("<html><body><table>");
        LocalDate today = server.now().toLocalDate();
        for (int d = 0; d <= ReplacementServer.DAYS_AHEAD; d++) {
            LocalDate date = today.plusDays(d);
            for (ReplacementServer.Session s : server.sessionsOn(date)) {
                if (!s.deptID.equals(div))
                    continue;
                sb.append(String.format("<tr><td>%s %s</td><td><a href=\"Reg?act=reg_1&clinic=%s&view_date=%d/%02d/%02d&apn=%d\">%s</a></td></tr>",
                        date, SESSION_NAME[s.session], s.room, date.getYear(), date.getMonthValue(),
                        date.getDayOfMonth(), s.session, s.doctor));
            }
        }
        return sb.append("</table></body></html>").toString();
    }

    private synchronized String book(Visit visit, String id, String birth) {
        if (visit.clinic == null)
            return error("請先選擇門診");
        LocalDate date = LocalDate.parse(visit.viewDate.replace('/', '-'));
        int apn = Integer.parseInt(visit.apn);
        ReplacementServer.Session session = null;
        for (ReplacementServer.Session s : server.sessionsOn(date))
            if (s.session == apn && s.room.equals(visit.clinic))
                session = s;
        if (session == null)
            return error("此時段沒有門診");
        int max = 0, count = 0;
        for (Booking b : bookings) {
            if (b.date.equals(date) && b.apn == apn && b.room.equals(visit.clinic)) {
                if (b.id.equals(id))
                    return error("您已預約過此門診，請勿重複掛號");
                max = Math.max(max, b.no);
                count++;
            }
        }
        if (count >= session.capacity)
            return error("此時段已額滿");
        Booking b = new Booking();
        b.date = date;
        b.apn = apn;
        b.room = visit.clinic;
        b.no = max + 1;
        b.id = id;
        b.birth = birth;
        bookings.add(b);
        return String.format("<html><body><h3>網路掛號完成</h3><table><tr><td nowrap>%s %s</td><td nowrap>第 %s 診&nbsp;%d 號</td></tr></table></body></html>",
                visit.viewDate, SESSION_NAME[apn], b.room, b.no);
    }

    /** The person's bookings from today on, or the error page when the birth date does not match. */
    private synchronized String list(Visit visit) {
        StringBuilder sb = new StringBuilder("<html><body><table>\n<tr><td>日期</td><td>時段</td><td>科別</td><td>診間</td><td>醫師</td><td>號碼</td><td></td></tr>\n");
        for (Booking b : bookings) {
            if (!b.id.equals(visit.id) || b.date.isBefore(server.now().toLocalDate()))
                continue;
            if (!b.birth.equals(visit.birth))
                return error("身分證號與出生日期不符");
            ReplacementServer.Session s = sessionOf(b);
            String date = String.format("%d/%02d/%02d", b.date.getYear(), b.date.getMonthValue(), b.date.getDayOfMonth());
            sb.append(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s診</td><td>%s</td><td>%d</td><td><a href=\"javascript:jsCancel('%s','%d','%s','%d')\">取消掛號</a></td></tr>\n",
                    date, SESSION_NAME[b.apn], s.dept, b.room, s.doctor, b.no, date, b.apn, b.room, b.no));
        }
        return sb.append("</table></body></html>").toString();
    }

    private ReplacementServer.Session sessionOf(Booking b) {
        for (ReplacementServer.Session s : server.sessionsOn(b.date))
            if (s.session == b.apn && s.room.equals(b.room))
                return s;
        throw new IllegalStateException("no session for a booking");
    }

    private synchronized void cancel(Visit visit, Map<String, String> f) {
        LocalDate date = LocalDate.parse(f.get("view_date").replace('/', '-'));
        bookings.removeIf(b -> b.id.equals(visit.id) && b.birth.equals(visit.birth) && b.date.equals(date)
                && String.valueOf(b.apn).equals(f.get("apn")) && b.room.equals(f.get("clinic"))
                && String.valueOf(b.no).equals(f.get("view_no")));
    }

    private String prescriptions(Visit visit) {
        StringBuilder sb = new StringBuilder("<html><body><h4 class=\"style4\">慢性處方箋查詢結果</h4><table>\n<tr><td>開立日期</td><td>處方箋號碼</td><td>科別</td><td>醫師</td><td>可領藥日</td><td>領藥地點</td><td>剩餘領藥次數</td></tr>\n");
        for (String[] p : prescriptions) {
            if (!p[0].equals(visit.id))
                continue;
            if (!p[1].equals(visit.birth))
                return error("身分證號與出生日期不符");
            sb.append("<tr>");
            for (int i = 2; i < p.length; i++)
                sb.append("<td>").append(p[i]).append("</td>");
            sb.append("</tr>\n");
        }
        return sb.append("</table></body></html>").toString();
    }
}
