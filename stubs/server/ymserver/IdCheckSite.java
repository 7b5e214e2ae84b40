/*
 * The replacement for the outside registration site that checks a person's identity (part of the
 * replacement server): a session cookie, a key handed out by a redirect, a form with hidden fields,
 * and a check against the people in persons.txt.
 */
package ymserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class IdCheckSite {
    static final Charset BIG5 = Charset.forName("Big5");
    /** The key of each session, and the person found by its check. */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, String> found = new ConcurrentHashMap<>();
    private final Map<String, String[]> people = new HashMap<>();

    IdCheckSite() throws IOException {
        for (String[] p : ReplacementServer.records("persons.txt"))
            people.put(p[0] + ";" + p[1], p);
    }

    boolean handle(HttpExchange ex, String path) throws IOException {
        String sid = ReplacementServer.cookie(ex, "ASPSESSIONID");
        Map<String, String> headers = new HashMap<>();
        switch (path) {
            case "/":
                sid = UUID.randomUUID().toString().replace("-", "");
                headers.put("Set-Cookie", "ASPSESSIONID=" + sid + "; path=/");
                ReplacementServer.send(ex, 200, "<html><body><a href=\"stepA1.asp\">網路掛號</a></body></html>", BIG5, headers);
                return true;
            case "/stepA1.asp":
                String key = UUID.randomUUID().toString().substring(0, 8);
                keys.put(sid, key);
                headers.put("Location", "stepA2.asp?Thekey=" + key);
                ReplacementServer.send(ex, 302, "", BIG5, headers);
                return true;
            case "/stepA2.asp":
                ReplacementServer.send(ex, 200, "<html><body><form method=\"post\" action=\"check.asp\">"
                        + "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" value=\"A1B2C3\" />"
                        + "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\"" + sid + "\" />"
                        + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" value=\"" + keys.get(sid) + "\" />"
                        + "</form></body></html>", BIG5);
                return true;
            case "/check.asp":
                Map<String, String> f = ReplacementServer.form(ex, BIG5);
                String k = keys.get(sid);
                if (k == null || !k.equals(f.get("hid_Thekey")) || !sid.equals(f.get("__VIEWSTATE"))) {
                    ReplacementServer.send(ex, 403, "session expired", BIG5);
                    return true;
                }
                String[] person = people.get(strip(f.get("IDNo"), k) + ";" + strip(f.get("birthdate"), k));
                found.put(sid, person == null ? "" : person[2]);
                headers.put("Location", "stepA3.asp?Thekey=" + k + "&amp;step=3");
                ReplacementServer.send(ex, 302, "", BIG5, headers);
                return true;
            case "/stepA3.asp":
                String name = found.getOrDefault(sid, "");
                String cell = name.isEmpty() ? "目前尚未登入" : name + "<br>先生/女士 您好";
                ReplacementServer.send(ex, 200, "<html><body><table><tr><td style='font-size:9pt;font-family:Arial' align='center'>"
                        + cell + "</td></tr><tr><td class=\"tableline1\" align=\"center\">"
                        + (name.isEmpty() ? "查無此人資料，請確認身分證號與出生日期" : "身分確認完成")
                        + "<input type=\"button\" value=\"返回\"></td></tr></table></body></html>", BIG5);
                return true;
            case "/logout.asp":
                keys.remove(sid);
                found.remove(sid);
                ReplacementServer.send(ex, 200, "<html><body>已登出</body></html>", BIG5);
                return true;
            default:
                return false;
        }
    }

    /** A value sent as "value+key". */
    private static String strip(String value, String key) {
        return value != null && value.endsWith("+" + key) ? value.substring(0, value.length() - key.length() - 1) : "";
    }

}
