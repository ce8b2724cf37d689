// Stand-in for the EPB ERP server's handheld service (/EPB_HANDHELD_EPB/handheld/) and its Oracle database.
package epbstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server the handheld posts {"data":{...}} to, at url() + action name. Each instance has its
 * own in-memory H2 database in Oracle mode, filled at start by every stubs/server/*.sql on the
 * class path in name order. The generic SQL actions live here; each part's named actions are in an
 * epbstub.*Actions class, found on the class path and registered at start.
 *
 * Rows go back the way the app's callers read them: one JSON object per row keyed by the column
 * label (upper case, as Oracle gives it), every value as a string (callers use optString, then
 * new BigDecimal(...) or getInt on numbers), numbers in plain form without trailing zeros (as an
 * Oracle NUMBER prints: 10, 2.5), dates as "yyyy-MM-dd HH:mm:ss", and a NULL column left out (the
 * callers' optString(KEY, "0") / optString(KEY, "") defaults then apply, where "" or "null" would
 * make new BigDecimal(...) throw).
 */
public final class EpbServer {
    public static final String PATH = "/EPB_HANDHELD_EPB/handheld/";
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private final Map<String, FileAction> files = new ConcurrentHashMap<>();
    private final Connection db;
    private HttpServer http;

    private EpbServer() throws SQLException {
        // The driver is called directly, not through DriverManager, which refuses a driver that
        // another class loader (such as a test sandbox's) registered.
        db = new org.h2.Driver().connect("jdbc:h2:mem:epb" + INSTANCES.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1", new Properties());
    }

    /** Loads the SQL files, registers the actions and starts HTTP on 127.0.0.1 (port 0: a free one). */
    public static EpbServer start(int port) throws Exception {
        EpbServer server = new EpbServer();
        for (Map.Entry<String, URL> sql : list("stubs/server/", ".sql").entrySet()) {
            server.runScript(sql.getKey(), sql.getValue());
        }
        server.register("getData", (data, s) -> ok(new JSONObject().put("item", s.rows(data.getString("sql")))));
        server.register("getDatas", EpbServer::getDatas);
        server.register("execute", (data, s) -> {
            s.run(data.getString("sql"));
            return ok(new JSONObject());
        });
        server.register("executes", tx(EpbServer::executes));
        for (String name : list("epbstub/", "Actions.class").keySet()) {
            if (name.contains("$")) continue;
            Class<?> c = Class.forName("epbstub." + name.substring(0, name.length() - ".class".length()));
            if (Actions.class.isAssignableFrom(c) && !c.isInterface()) {
                ((Actions) c.getDeclaredConstructor().newInstance()).register(server);
            }
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext(PATH, server::serve);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public Connection db() {
        return db;
    }

    public void stop() {
        http.stop(0);
        try (Statement st = db.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // the database is gone either way
        }
    }

    public static void main(String[] a) throws Exception {
        EpbServer server = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("EPB server stand-in at " + server.url());
    }

    public static JSONObject ok(JSONObject data) {
        return answer("S", "", data);
    }

    public static JSONObject fail(String message) {
        return answer("F", message == null ? "" : message, new JSONObject());
    }

    private static JSONObject answer(String status, String message, JSONObject data) {
        try {
            return new JSONObject().put("status", status).put("message", message).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The action in one transaction: a refusal (status F) or an error leaves the tables as they were. */
    public static Action tx(Action a) {
        return (data, s) -> {
            s.db.setAutoCommit(false);
            try {
                JSONObject answer = a.handle(data, s);
                if ("S".equals(answer.optString("status"))) s.db.commit();
                else s.db.rollback();
                return answer;
            } catch (Exception e) {
                s.db.rollback();
                throw e;
            } finally {
                s.db.setAutoCommit(true);
            }
        };
    }

    public void register(String endpoint, Action a) {
        actions.put(endpoint, a);
    }

    /** A file the app fetches as it is (not JSON), such as the app package; query: the URL's query string or "". */
    public interface FileAction {
        byte[] get(EpbServer server, String query) throws Exception;
    }

    public void registerFile(String endpoint, FileAction a) {
        files.put(endpoint, a);
    }

    /** Runs the app's SQL as it comes (after the (+) rewrite) and answers its rows. */
    public JSONArray rows(String appSql) throws Exception {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(OracleSql.rewrite(appSql))) {
            return rows(rs);
        }
    }

    /** Runs the app's update/insert/delete as it comes; answers the row count. */
    public int run(String appSql) throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute(OracleSql.rewrite(appSql));
            return Math.max(st.getUpdateCount(), 0);
        }
    }

    /** The stand-in's own queries: values as parameters. */
    public JSONArray query(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rows(rs);
        }
    }

    /** The stand-in's own updates: values as parameters; answers the row count. */
    public int update(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** A new record key (REC_KEY) from the database's SEQ_REC_KEY. */
    public String newKey() throws Exception {
        return query("select SEQ_REC_KEY.nextval as K from dual").getJSONObject(0).getString("K");
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    public static JSONArray rows(ResultSet rs) throws Exception {
        JSONArray items = new JSONArray();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String v = text(rs.getObject(i));
                if (v != null) row.put(md.getColumnLabel(i).toUpperCase(), v);
            }
            items.put(row);
        }
        return items;
    }

    /** A column value as the app reads it (see the class comment); null stays null. */
    public static String text(Object v) throws Exception {
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof java.util.Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        if (v instanceof java.time.LocalDateTime) return ((java.time.LocalDateTime) v).toString().replace('T', ' ');
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringBuilder b = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) b.append(buf, 0, n);
                return b.toString();
            }
        }
        return String.valueOf(v);
    }

    /** data.sqls[i].sql answer as data.item{index}, index from sqls[i].index (else i). */
    private static JSONObject getDatas(JSONObject data, EpbServer s) throws Exception {
        JSONArray sqls = data.getJSONArray("sqls");
        JSONObject out = new JSONObject();
        for (int i = 0; i < sqls.length(); i++) {
            JSONObject one = sqls.getJSONObject(i);
            out.put("item" + one.optInt("index", i), s.rows(one.getString("sql")));
        }
        return ok(out);
    }

    /** Every data.sqls[i].sql (in one transaction, see start: the first error rolls all back). */
    private static JSONObject executes(JSONObject data, EpbServer s) throws Exception {
        JSONArray sqls = data.getJSONArray("sqls");
        for (int i = 0; i < sqls.length(); i++) {
            Object one = sqls.get(i);
            s.run(one instanceof JSONObject ? ((JSONObject) one).getString("sql") : String.valueOf(one));
        }
        return ok(new JSONObject());
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        JSONObject answer;
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (files.containsKey(name)) {
            byte[] file;
            try {
                String query = ex.getRequestURI().getQuery();
                file = files.get(name).get(this, query == null ? "" : query);
            } catch (Exception e) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(file);
            }
            return;
        }
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(raw, StandardCharsets.UTF_8);
            Action action = actions.get(name);
            answer = action == null ? fail("unknown action " + name)
                    : action.handle(type.startsWith("multipart/form-data") ? multipart(raw, type) : data(body), this);
        } catch (Throwable t) {
            answer = fail(t.getMessage() == null ? t.toString() : t.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The request's "data" object; a form-encoded body (name=json) is decoded first. */
    private static JSONObject data(String body) throws Exception {
        String s = body.trim();
        if (!s.startsWith("{") && s.indexOf('=') >= 0) {
            s = URLDecoder.decode(s.substring(s.indexOf('=') + 1), "UTF-8").trim();
        }
        JSONObject data = s.isEmpty() ? null : new JSONObject(s).optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * A multipart/form-data body (an upload) as "data": each text field by its name; a file field
     * by its name as the file's name, with its size under name + "Size".
     */
    private static JSONObject multipart(byte[] raw, String type) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        JSONObject data = new JSONObject();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!n.find()) continue;
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (f.find()) {
                data.put(n.group(1), new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                data.put(n.group(1) + "Size", value.length());
            } else {
                data.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    private void runScript(String name, URL url) throws Exception {
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder statement = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String code = stripComment(line);
            statement.append(code).append('\n');
            if (code.trim().endsWith(";")) {
                String sql = statement.toString().trim();
                statement.setLength(0);
                try (Statement st = db.createStatement()) {
                    st.execute(sql.substring(0, sql.length() - 1));
                } catch (SQLException e) {
                    throw new SQLException(name + ": " + e.getMessage(), e);
                }
            }
        }
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == '-' && line.startsWith("--", i)) return line.substring(0, i);
        }
        return line;
    }

    /** Files directly in a class-path directory (a folder or inside a jar), by name, first one wins. */
    private static Map<String, URL> list(String dir, String suffix) throws Exception {
        Map<String, URL> found = new TreeMap<>();
        Enumeration<URL> roots = EpbServer.class.getClassLoader().getResources(dir);
        for (URL root : Collections.list(roots)) {
            TreeSet<String> names = new TreeSet<>();
            if ("file".equals(root.getProtocol())) {
                String[] files = new File(root.toURI()).list();
                if (files != null) Collections.addAll(names, files);
            } else if ("jar".equals(root.getProtocol())) {
                JarURLConnection c = (JarURLConnection) root.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith(dir) && n.indexOf('/', dir.length()) < 0) names.add(n.substring(dir.length()));
                    }
                }
            }
            for (String n : names) {
                if (n.endsWith(suffix) && !found.containsKey(n)) found.put(n, new URL(root, n));
            }
        }
        return found;
    }
}
