// Stand-in for the EPB ERP server's Oracle database: rewrites Oracle's (+) outer joins, which H2 lacks.
package epbstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app writes outer joins the Oracle way: "from A, B where A.X = B.X(+) and ...". Each select
 * that holds such conditions becomes "from A LEFT JOIN B ON (A.X = B.X) where ...": the tables the
 * (+) conditions name move to LEFT JOINs after the other tables (joined with CROSS JOIN, so their
 * aliases are in scope), their conditions become the ON clause, the rest stays in WHERE. Nested
 * selects (inline views, scalar subqueries) are rewritten the same way.
 */
final class OracleSql {
    private static final char MARK = '\u0001';
    private static final Pattern OUTER = Pattern.compile("\\(\\s*\\+\\s*\\)");
    private static final Pattern MARKED = Pattern.compile("([A-Za-z_][\\w$#]*)\\s*\\.\\s*[A-Za-z_][\\w$#]*\\s*" + MARK);

    private OracleSql() {
    }

    static String rewrite(String sql) {
        if (sql == null || !OUTER.matcher(sql).find()) return sql;
        return level(OUTER.matcher(sql).replaceAll(String.valueOf(MARK)));
    }

    private static String level(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'') {
                int j = endOfString(s, i);
                out.append(s, i, j);
                i = j;
            } else if (c == '(') {
                int j = close(s, i);
                String inner = s.substring(i + 1, j);
                out.append('(').append(inner.indexOf(MARK) >= 0 ? level(inner) : inner).append(')');
                i = j + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        s = out.toString();
        return topLevel(s).indexOf(MARK) >= 0 ? join(s) : s;
    }

    private static String join(String s) {
        int from = keyword(s, "from", 0);
        int where = from < 0 ? -1 : keyword(s, "where", from);
        if (from < 0 || where < 0) return s;
        int end = s.length();
        for (String k : new String[] {"group", "order", "having", "union", "minus", "intersect", "connect", "start"}) {
            int p = keyword(s, k, where);
            if (p >= 0 && p < end) end = p;
        }
        List<String> tables = split(s.substring(from + 4, where), ",");
        Map<String, List<String>> outer = new LinkedHashMap<>();
        List<String> rest = new ArrayList<>();
        for (String cond : split(s.substring(where + 5, end), "and")) {
            Matcher m = MARKED.matcher(cond);
            if (m.find()) {
                String alias = m.group(1).toUpperCase(Locale.ROOT);
                outer.computeIfAbsent(alias, k -> new ArrayList<>()).add(cond.replace(String.valueOf(MARK), "").trim());
            } else {
                rest.add(cond.trim());
            }
        }
        StringBuilder inner = new StringBuilder();
        StringBuilder left = new StringBuilder();
        for (String t : tables) {
            String table = t.trim();
            List<String> on = outer.get(alias(table));
            if (on != null) {
                left.append(" LEFT JOIN ").append(table).append(" ON (").append(String.join(" AND ", on)).append(')');
            } else {
                inner.append(inner.length() == 0 ? "" : " CROSS JOIN ").append(table);
            }
        }
        StringBuilder r = new StringBuilder(s.substring(0, from + 4)).append(' ').append(inner).append(left).append(' ');
        if (!rest.isEmpty()) r.append("where ").append(String.join(" and ", rest)).append(' ');
        return r.append(s.substring(end)).toString();
    }

    private static String alias(String table) {
        String t = table.trim();
        int p = t.length();
        while (p > 0 && (Character.isLetterOrDigit(t.charAt(p - 1)) || "_$#\"".indexOf(t.charAt(p - 1)) >= 0)) p--;
        String last = t.substring(p).replace("\"", "");
        if (p == 0 && last.contains(".")) last = last.substring(last.lastIndexOf('.') + 1);
        return last.toUpperCase(Locale.ROOT);
    }

    /** The text with quoted strings and parenthesised parts blanked out, same length. */
    private static String topLevel(String s) {
        StringBuilder b = new StringBuilder(s);
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' && depth == 0) {
                int j = endOfString(s, i);
                for (int k = i; k < j; k++) b.setCharAt(k, ' ');
                i = j - 1;
                continue;
            }
            if (c == '(') depth++;
            if (depth > 0) b.setCharAt(i, ' ');
            if (c == ')') depth--;
        }
        return b.toString();
    }

    private static int keyword(String s, String word, int start) {
        Matcher m = Pattern.compile("(?i)(?<![\\w$#.])" + word + "(?![\\w$#])").matcher(topLevel(s));
        return m.find(start) ? m.start() : -1;
    }

    private static List<String> split(String s, String separator) {
        List<String> parts = new ArrayList<>();
        String top = topLevel(s);
        Matcher m = Pattern.compile(",".equals(separator) ? "," : "(?i)(?<![\\w$#])" + separator + "(?![\\w$#])").matcher(top);
        int last = 0;
        while (m.find()) {
            parts.add(s.substring(last, m.start()));
            last = m.end();
        }
        parts.add(s.substring(last));
        return parts;
    }

    private static int endOfString(String s, int i) {
        int j = i + 1;
        while (j < s.length()) {
            if (s.charAt(j) == '\'') {
                if (j + 1 < s.length() && s.charAt(j + 1) == '\'') j += 2;
                else return j + 1;
            } else {
                j++;
            }
        }
        return j;
    }

    private static int close(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\'') {
                j = endOfString(s, j) - 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return j;
            }
        }
        return s.length() - 1;
    }
}
