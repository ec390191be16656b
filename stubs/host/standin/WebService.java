// Stand-in for the maker's web service (a server that cannot be had): an HTTP server on this
// machine that answers every path the app calls, with pages the app's HtmlCleaner code reads
// (name="resultAPP" elements and named list fields). Every answer is computed from its state:
// accounts, friends, battery reports, share slots and shares, net-key locks, grants and their log.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.phonekey.triv;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WebService {
    public static class Account {
        public String id, pw, name, ptk;
        public int failures;
    }

    public static class Share {
        public int pk;
        public String lid, ra, order, owner, a, e, logo, type, name, imei;
        public String use = "0", select = "A", acc = "", toName = "", start = "", end = "", ti = "0", downloader;
    }

    public static class NetLock {
        public String lid, owner, keyA, keyB, keyBOld, add, n, type, logo;
        public boolean enabled;
    }

    public static class Grant {
        public int shareid;
        public String lid, acc, competence, kind = "0", start = "00000000000000", end = "99999999999999";
        public String week = "1234567", wstart = "000000", wend = "235959", use = "1", notification = "0";
    }

    public static class NetLog {
        public int pk;
        public String lid, acc, time, t1, imei, state = "requested", keyB;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> friends = new HashMap<>();
    public final Map<String, String[]> battery = new HashMap<>();   // lock id -> power, time
    public final List<Share> shares = new ArrayList<>();
    public final Map<String, NetLock> netLocks = new LinkedHashMap<>();
    public final List<Grant> grants = new ArrayList<>();
    public final List<NetLog> netLog = new ArrayList<>();
    private int nextPk = 1;
    private final HttpServer server;

    private WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            byte[] body;
            synchronized (WebService.this) {
                body = handle(exchange.getRequestURI().getPath(), q).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the service at the address R.string.website names. */
    public static WebService start() {
        try {
            return new WebService(8080);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    // ---- pages -------------------------------------------------------------------------------

    private static String page(StringBuilder fields) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>r</title></head><body>" + fields + "</body></html>";
    }

    private static String result(String... values) {
        StringBuilder sb = new StringBuilder("<div id=\"resultAPP\" name=\"resultAPP\">" + values[0] + "</div>");
        for (int i = 1; i < values.length; i++) sb.append(field("resultAPP", values[i]));
        return page(sb);
    }

    private static String field(String name, String value) {
        return "<div name=\"" + name + "\">" + (value == null ? "" : value.replace("<", "")) + "</div>";
    }

    private static String rows(String code, List<String[]> rows, String... names) {
        StringBuilder sb = new StringBuilder("<div id=\"resultAPP\" name=\"resultAPP\">" + code + "</div>");
        for (String[] row : rows) {
            sb.append("<div>");
            for (int i = 0; i < names.length; i++) sb.append(field(names[i], row[i]));
            sb.append("</div>");
        }
        return page(sb);
    }

    static String now14(TimeZone zone) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        fmt.setTimeZone(zone);
        return fmt.format(new Date());
    }

    // ---- accounts ------------------------------------------------------------------------------

    // 01 ok, 00 wrong password, 02 blocked, 03 no such account
    private String auth(String id, String pw) {
        Account a = id == null ? null : accounts.get(id);
        if (a == null) return "03";
        if (a.failures >= 5) return "02";
        return a.pw.equals(pw) ? "01" : "00";
    }

    private boolean manages(String id, String lid) {
        for (Grant g : grants) if (g.lid.equals(lid) && g.acc.equals(id) && !g.competence.equals("2")) return true;
        return false;
    }

    private Share share(String lid, String ra) {
        for (Share s : shares) if (s.lid.equals(lid) && s.ra.equals(ra)) return s;
        return null;
    }

    private Share share(int pk) {
        for (Share s : shares) if (s.pk == pk) return s;
        return null;
    }

    private Grant grant(int shareid) {
        for (Grant g : grants) if (g.shareid == shareid) return g;
        return null;
    }

    // a grant opens the lock now: always, inside its dates, or on its weekdays between its hours
    private static boolean validNow(Grant g) {
        if (g.kind.equals("0")) return true;
        String now = now14(TimeZone.getDefault());
        if (now.compareTo(g.start) < 0 || now.compareTo(g.end) > 0) return false;
        if (!g.kind.equals("1")) return true;
        int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;   // 1 = Monday
        String hms = now.substring(8);
        return g.week.contains(String.valueOf(day)) && hms.compareTo(g.wstart) >= 0 && hms.compareTo(g.wend) <= 0;
    }

    private String handle(String path, Map<String, String> q) {
        String id = q.get("id"), pw = q.get("pw");
        String file = path.substring(path.lastIndexOf('/') + 1);
        String code = auth(id, pw);
        List<String[]> list = new ArrayList<>();
        switch (file) {
            case "register.jsp": {
                if (accounts.containsKey(id)) return result("02");
                Account a = new Account();
                a.id = id;
                a.pw = pw;
                a.name = q.get("other");
                accounts.put(id, a);
                return result("01");
            }
            case "Login.jsp": {
                Account a = accounts.get(id);
                if (code.equals("00")) a.failures++;
                if (!code.equals("01")) return result(code);
                a.failures = 0;
                a.ptk = q.get("ptk");
                return result("01", a.name);
            }
            case "re_startcod.jsp":
                if (accounts.containsKey(id)) accounts.get(id).failures = 0;
                return result("01");
            case "forget_pw.jsp":
                return result(accounts.containsKey(id) ? "01" : "00");
            case "name_change.jsp":
                if (code.equals("01")) accounts.get(id).name = q.get("other");
                return result(code);
            case "pw_change.jsp":
                code = auth(id, q.get("oldpw"));
                if (code.equals("01")) accounts.get(id).pw = q.get("newpw");
                return result(code);
            case "check_account.jsp":
                return result(code.equals("01") ? "01" : "00");
            case "privact.html":
                return page(new StringBuilder("<h1>Privacy policy</h1><p>Accounts and keys are kept only to open your locks.</p>"));
            case "common_account.jsp":
            case "action_response.jsp": {
                Map<String, String> mine = friends.computeIfAbsent(String.valueOf(id), k -> new LinkedHashMap<>());
                if ("delacc".equals(q.get("action"))) {
                    if (!code.equals("01")) return result(code);
                    mine.remove(q.get("acc"));
                    return result("01");
                }
                for (Map.Entry<String, String> f : mine.entrySet()) list.add(new String[]{f.getKey(), f.getValue()});
                return rows("01", list, "acc", "uname");
            }
            case "add_friend.jsp": {
                if (!code.equals("01")) return result("00");
                Account friend = accounts.get(q.get("acc"));
                if (friend == null) return result("04");
                String name = q.get("name");
                friends.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(friend.id, name == null ? friend.name : name);
                return result("01");
            }
            case "epower_log_update.jsp":
                battery.put(q.get("lid").substring(3, 11), new String[]{q.get("p"), now14(TimeZone.getDefault())});
                return result("01");
            case "epower_log_get.jsp":
                if (!code.equals("01")) return result(code);
                for (String lid : String.valueOf(q.get("lidaar")).split(",")) {
                    String[] b = battery.get(lid);
                    if (b != null) list.add(new String[]{lid, b[0], b[1]});
                }
                return rows("01", list, "lock", "power", "time");
            case "rent_openclose.jsp": {
                if (!code.equals("01")) return result("00");
                Share s = share(q.get("lid"), q.get("ra"));
                if ("00".equals(q.get("open"))) {
                    shares.remove(s);
                    return result("01");
                }
                if (s == null) {
                    s = new Share();
                    s.pk = nextPk++;
                    shares.add(s);
                }
                s.lid = q.get("lid");
                s.ra = q.get("ra");
                s.owner = id;
                s.order = q.get("order");
                s.a = q.get("a");
                s.e = q.get("e");
                s.logo = q.get("logo");
                s.type = q.get("type");
                s.name = q.get("name");
                s.imei = q.get("imei");
                s.use = "0";
                return result("01");
            }
            case "rent_listkey.jsp":
            case "rent_listkey_all.jsp":
                if (!code.equals("01")) return result(code);
                for (Share s : shares) {
                    if (!s.owner.equals(id) || (file.equals("rent_listkey.jsp") && !s.lid.equals(q.get("lid")))) continue;
                    list.add(new String[]{String.valueOf(s.pk), s.name, s.use, s.use.equals("0") ? "99999999999999" : s.end, s.select, s.acc});
                }
                return rows("01", list, "pk", "name", "use", "end", "kind", "acc");
            case "rent_detail.jsp": {
                Share s = share(Integer.parseInt(q.get("pk")));
                if (!code.equals("01") || s == null || !s.owner.equals(id)) return result("00");
                boolean open = s.use.equals("0");
                String start = open ? now14(TimeZone.getTimeZone("UTC")) : s.start;
                String end = open ? now14(TimeZone.getTimeZone("UTC")).substring(0, 8) + "235959" : s.end;
                return result("01", s.toName, s.acc, start, end, s.use, s.order, s.select, s.ti);
            }
            case "rent_savekey.jsp": {
                Share s = share(Integer.parseInt(q.get("pk")));
                if (!code.equals("01") || s == null || !s.owner.equals(id)) return result("02");
                if ("0".equals(q.get("u"))) {
                    s.use = "0";
                    s.acc = s.toName = s.start = s.end = "";
                    s.ti = "0";
                    return result("01");
                }
                s.select = q.get("select");
                s.acc = q.get("acc");
                if (s.select.equals("A") && !accounts.containsKey(s.acc)) return result("05");
                String name = q.get("name");
                s.toName = name == null || name.isEmpty() ? (s.select.equals("A") ? s.acc : "") : name;
                s.start = q.get("start");
                s.end = q.get("end");
                s.ti = q.get("ti");
                s.use = "1";
                return result("01");
            }
            case "get_rent_number_guest.jsp": {
                int count = 0;
                for (Share s : shares) if (available(s) && s.select.equals("A") && s.acc.equals(id)) count++;
                return result(String.valueOf(count));
            }
            case "rent_sharetype2.jsp": {
                Share chosen = null;
                for (int pass = 0; pass < 3 && chosen == null; pass++) {
                    for (Share s : shares) {
                        if (!s.lid.equals(q.get("lid")) || !available(s)) continue;
                        if ((pass == 0 && s.select.equals("A") && s.acc.equals(id)) || (pass == 1 && s.select.equals("P")) || pass == 2) {
                            chosen = s;
                            break;
                        }
                    }
                }
                if (chosen == null) return page(new StringBuilder("<div id=\"resultAPP\" name=\"resultAPP\">0</div>" + field("mem", "")));
                return page(new StringBuilder("<div id=\"resultAPP\" name=\"resultAPP\">" + chosen.select + "</div>" + field("mem", chosen.ra)));
            }
            case "rent_download.jsp": {
                Share s = share(q.get("lid"), q.get("ra"));
                if (s == null || !available(s)) return result("03");
                boolean ok = s.select.equals("A") ? code.equals("01") && s.acc.equals(id) : s.acc.equals(pw);
                if (!ok) return result("02");
                int ti = Integer.parseInt(s.ti);
                String date = s.start + s.end + (ti == 0 ? "FFFFFF" : String.format("%06x", ti));
                s.use = "2";
                s.downloader = id == null ? q.get("imei") : id;
                return result("01", String.valueOf(s.pk), s.ra, s.a, s.e, date, s.type, s.name, s.logo);
            }
            case "netkey_openclose.jsp": {
                if (!code.equals("01")) return result(code);
                String lid = q.get("lid");
                NetLock lock = netLocks.get(lid);
                if ("00".equals(q.get("action"))) {
                    if (lock == null || !lock.owner.equals(id)) return result("00");
                    lock.enabled = false;
                    grants.removeIf(g -> g.lid.equals(lid));
                    return result("01");
                }
                lock = new NetLock();
                lock.lid = lid;
                lock.owner = id;
                lock.keyA = q.get("a");
                lock.keyB = q.get("b");
                lock.add = q.get("add");
                lock.n = q.get("n");
                lock.type = q.get("type");
                lock.logo = q.get("logo");
                lock.enabled = true;
                netLocks.put(lid, lock);
                grants.removeIf(g -> g.lid.equals(lid));
                Grant owner = new Grant();
                owner.shareid = nextPk++;
                owner.lid = lid;
                owner.acc = id;
                owner.competence = "0";
                grants.add(owner);
                return result("01");
            }
            case "netkey_locklist.jsp":
                if (code.equals("01")) {
                    for (NetLock l : netLocks.values()) if (l.enabled && manages(id, l.lid)) list.add(new String[]{l.lid, l.n});
                }
                return rows(code, list, "lockid", "name");
            case "netkey_acclist.jsp":
            case "netkey_acclist_all.jsp":
                if (!code.equals("01")) return result(code);
                for (Grant g : grants) {
                    if (!manages(id, g.lid) || (file.equals("netkey_acclist.jsp") && !g.lid.equals(q.get("lid")))) continue;
                    list.add(new String[]{g.acc, String.valueOf(g.shareid), g.competence, g.end, g.lid, netLocks.get(g.lid).n});
                }
                return rows("01", list, "memid", "shareid", "competence", "end", "lock", "name");
            case "netkey_accdata.jsp": {
                Grant g = grant(Integer.parseInt(q.get("shareid")));
                if (!code.equals("01") || g == null || !manages(id, g.lid)) return result("00", "", "", "", "", "", "", "", "", "", "", "");
                return result("01", g.lid, g.acc, g.competence, g.kind, g.start, g.end, g.week, g.use, g.notification, g.wstart, g.wend);
            }
            case "netkey_modifyacc.jsp": {
                String lid = q.get("lid");
                if (!code.equals("01") || !manages(id, lid)) return result("02");
                if (!accounts.containsKey(q.get("acc"))) return result("05");
                Grant g = null;
                if (q.get("pk") == null || q.get("pk").isEmpty()) {
                    for (Grant x : grants) if (x.lid.equals(lid) && x.acc.equals(q.get("acc"))) g = x;
                    if (g == null) {
                        g = new Grant();
                        g.shareid = nextPk++;
                        g.lid = lid;
                        grants.add(g);
                    }
                } else {
                    g = grant(Integer.parseInt(q.get("pk")));
                    if (g == null) return result("00");
                }
                g.acc = q.get("acc");
                g.competence = q.get("competence");
                g.kind = q.get("kind");
                g.start = q.get("start");
                g.end = q.get("end");
                g.week = q.get("week");
                g.wstart = q.get("wstart");
                g.wend = q.get("wend");
                g.use = q.get("use");
                g.notification = q.get("notification");
                return result("01");
            }
            case "netkey_delacc.jsp": {
                Grant g = grant(Integer.parseInt(q.get("pk")));
                if (!code.equals("01") || g == null || !manages(id, g.lid) || g.competence.equals("0")) return result("00");
                grants.remove(g);
                return result("01");
            }
            case "netkey_iskeylist.jsp":
                for (Grant g : grants) {
                    NetLock l = netLocks.get(g.lid);
                    if (g.acc.equals(id) && l.enabled && validNow(g)) list.add(new String[]{l.lid, l.n, l.logo, "0", l.type});
                }
                return rows("01", list, "lockid", "lockname", "lockgroup", "times", "lockaddr");
            case "netkey_keydata.jsp": {
                NetLock l = netLocks.get(q.get("lid"));
                Grant valid = null;
                if (code.equals("01") && l != null && l.enabled) {
                    for (Grant g : grants) if (g.lid.equals(l.lid) && g.acc.equals(id) && validNow(g)) valid = g;
                }
                if (valid == null) return result("00");
                String t1 = q.get("t1");
                String answer = new triv().get_triv(l.keyA, l.keyB.substring(0, 12), l.keyB.substring(12, 20), t1.substring(0, 12) + "00000000");
                NetLog row = new NetLog();
                row.pk = nextPk++;
                row.lid = l.lid;
                row.acc = id;
                row.time = now14(TimeZone.getDefault());
                row.t1 = t1;
                row.imei = q.get("imei");
                netLog.add(row);
                return result("01", l.lid, answer, String.valueOf(row.pk));
            }
            case "netkey_updatakeyb.jsp": {
                NetLog row = null;
                for (NetLog r : netLog) if (String.valueOf(r.pk).equals(q.get("pk"))) row = r;
                if (!code.equals("01") || row == null || !row.lid.equals(q.get("lid")) || !row.acc.equals(id) || !row.state.equals("requested"))
                    return result("00");
                NetLock l = netLocks.get(row.lid);
                l.keyBOld = l.keyB;
                l.keyB = q.get("b");
                row.keyB = l.keyB;
                row.state = "confirmed";
                return result("01");
            }
            case "netkey_listlog.jsp": {
                String lid = q.get("lid");
                if (!code.equals("01") || !manages(id, lid)) return result("05");
                List<NetLog> mine = new ArrayList<>();
                for (NetLog r : netLog) if (r.lid.equals(lid)) mine.add(0, r);
                int from = (Integer.parseInt(q.get("page")) - 1) * 10;
                for (int i = from; i < Math.min(from + 10, mine.size()); i++) list.add(new String[]{mine.get(i).acc, mine.get(i).time});
                return rows("01", list, "acc", "time");
            }
            case "netkey_summarylog.jsp":
                if (code.equals("01")) {
                    for (NetLog r : netLog) if (manages(id, r.lid)) list.add(0, new String[]{r.lid, r.acc, r.time});
                }
                return rows(code, list, "lid", "acc", "time");
            default:
                return result("00");
        }
    }

    // a share that is waiting for its download and has not ended
    private static boolean available(Share s) {
        return s.use.equals("1") && (s.end.startsWith("FFFF") || s.end.compareTo(now14(TimeZone.getTimeZone("UTC"))) >= 0);
    }
}
