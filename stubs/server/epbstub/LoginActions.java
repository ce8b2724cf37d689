// Stand-in for the EPB ERP server's sign-in and menu actions used by the app's start (login package).
package epbstub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public final class LoginActions implements Actions {
    @Override
    public void register(EpbServer server) {
        server.register("getServerVersion", LoginActions::getServerVersion);
        // The server-setting check: the address answers, and with the server's version.
        server.register("validation", LoginActions::getServerVersion);
        server.register("userLogin", LoginActions::userLogin);
        server.register("userLocation", LoginActions::userLocation);
        server.register("getApp", LoginActions::getApp);
        server.register("getSetting", LoginActions::getSetting);
        server.register("checkAppPrivilige", LoginActions::checkAppPrivilige);
        server.register("empLogin", LoginActions::empLogin);
        server.registerFile("downloadApk", (s, query) -> {
            String file = setting(s, "HH_APK_FILE");
            if (file.isEmpty()) throw new IOException("no package to download");
            return Files.readAllBytes(Paths.get(file));
        });
    }

    static String setting(EpbServer s, String id) throws Exception {
        String value = SqlFunctions.getSysStrSetting(s.db(), id);
        return value == null ? "" : value;
    }

    /** The password as the ERP keeps it: SHA-1, in lower-case hex. */
    static String encoded(String password) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA").digest(password.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** The server's version, at the top of the answer where the callers read it. */
    static JSONObject getServerVersion(JSONObject data, EpbServer s) throws Exception {
        return EpbServer.ok(new JSONObject()).put("ver_num", setting(s, "HH_VER_NUM"))
                .put("ver_str", setting(s, "HH_VER_STR")).put("web_ver", setting(s, "WEB_VER"));
    }

    /** The locations a user may sign in at: every one for an admin. */
    static JSONArray locations(EpbServer s, String userId, boolean admin) throws Exception {
        return named(s.query("select L.LOC_ID, L.NAME as LOC_NAME, O.ORG_ID, O.NAME as ORG_NAME"
                + " from EP_LOC L join EP_ORG O on L.ORG_ID = O.ORG_ID"
                + (admin ? "" : " join EP_USER_LOC U on U.LOC_ID = L.LOC_ID and U.USER_ID = ? and U.LOGIN_FLG = 'Y'")
                + " order by O.ORG_ID, L.LOC_ID", admin ? new Object[0] : new Object[]{userId}),
                "LOC_ID", "locId", "LOC_NAME", "locName", "ORG_ID", "orgId", "ORG_NAME", "orgName");
    }

    /** The rows with their columns under the names the app reads (pairs: column, name). */
    static JSONArray named(JSONArray rows, String... names) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = new JSONObject();
            for (int n = 0; n < names.length; n += 2) {
                row.put(names[n + 1], rows.getJSONObject(i).optString(names[n], ""));
            }
            out.put(row);
        }
        return out;
    }

    /** {userId, password}: the user, and the location when there is only one to choose. */
    static JSONObject userLogin(JSONObject data, EpbServer s) throws Exception {
        JSONArray users = s.query("select USER_ID, NAME, USER_PWD, ADMIN_FLG from EP_USER where USER_ID = ? and STATUS_FLG = 'A'",
                data.optString("userId").trim());
        if (users.length() == 0 || !encoded(data.optString("password")).equals(users.getJSONObject(0).optString("USER_PWD"))) {
            return EpbServer.fail("Incorrect user or password");
        }
        JSONObject user = users.getJSONObject(0);
        JSONArray locs = locations(s, user.getString("USER_ID"), "Y".equals(user.optString("ADMIN_FLG")));
        if (locs.length() == 0) return EpbServer.fail("No location for user " + user.getString("USER_ID"));
        JSONObject only = locs.length() == 1 ? locs.getJSONObject(0) : new JSONObject();
        return EpbServer.ok(new JSONObject().put("recKey", user.getString("USER_ID")).put("userId", user.getString("USER_ID"))
                .put("name", user.optString("NAME")).put("locCount", locs.length())
                .put("locId", only.optString("locId")).put("locName", only.optString("locName"))
                .put("orgId", only.optString("orgId")).put("orgName", only.optString("orgName")));
    }

    static JSONObject userLocation(JSONObject data, EpbServer s) throws Exception {
        JSONArray users = s.query("select ADMIN_FLG from EP_USER where USER_ID = ?", data.optString("userId"));
        if (users.length() == 0) return EpbServer.fail("No such user");
        return EpbServer.ok(new JSONObject().put("loc",
                locations(s, data.optString("userId"), "Y".equals(users.getJSONObject(0).optString("ADMIN_FLG")))));
    }

    /**
     * {userId}: the menu: every app for an admin, else the apps the user holds in EP_USER_APP and
     * the groups above them.
     */
    static JSONObject getApp(JSONObject data, EpbServer s) throws Exception {
        JSONArray apps = s.query("select A.APP_ID, A.REF_APP_ID, A.APP_CODE, A.APP_NAME, A.APP_TYPE from EP_APP A"
                + " where exists (select 1 from EP_USER U where U.USER_ID = ? and U.ADMIN_FLG = 'Y')"
                + " or A.APP_CODE in (select P.APP_CODE from EP_USER_APP P where P.USER_ID = ?)"
                + " or A.APP_ID in (select B.REF_APP_ID from EP_APP B, EP_USER_APP P where B.APP_CODE = P.APP_CODE and P.USER_ID = ?)"
                + " order by A.SORT_NO", data.optString("userId"), data.optString("userId"), data.optString("userId"));
        return EpbServer.ok(new JSONObject().put("app", named(apps, "APP_ID", "appId", "REF_APP_ID", "refAppId",
                "APP_CODE", "appCode", "APP_NAME", "appName", "APP_TYPE", "appType")));
    }

    /** picture_url: where the item pictures are, the setting's or else the stand-in's own (stkPicture). */
    static JSONObject getSetting(JSONObject data, EpbServer s) throws Exception {
        String pictures = setting(s, "HH_PICTURE_URL");
        return EpbServer.ok(new JSONObject().put("picture_url", pictures.isEmpty() ? s.url() + "stkPicture?STK_ID=" : pictures));
    }

    /** {appCode, locId, userId}: data.right "Y" when the user may run the app at the location. */
    static JSONObject checkAppPrivilige(JSONObject data, EpbServer s) throws Exception {
        JSONArray rows = s.query("select 1 from EP_USER U where U.USER_ID = ? and (U.ADMIN_FLG = 'Y' or exists"
                + " (select 1 from EP_USER_APP P where P.USER_ID = U.USER_ID and P.APP_CODE = ? and (P.LOC_ID is null or P.LOC_ID = ?)))",
                data.optString("userId"), data.optString("appCode"), data.optString("locId"));
        return EpbServer.ok(new JSONObject().put("right", rows.length() > 0 ? "Y" : "N"));
    }

    /** {loc_id, emp_id, password}: status "C" for a wrong password, F for an unknown employee. */
    static JSONObject empLogin(JSONObject data, EpbServer s) throws Exception {
        JSONArray emps = s.query("select E.EMP_PWD from EP_EMP E, EP_LOC L where E.ORG_ID = L.ORG_ID and L.LOC_ID = ?"
                + " and E.EMP_ID = ? and E.STATUS_FLG = 'A'", data.optString("loc_id"), data.optString("emp_id").trim());
        if (emps.length() == 0) return EpbServer.fail("No such employee: " + data.optString("emp_id"));
        if (!encoded(data.optString("password")).equals(emps.getJSONObject(0).optString("EMP_PWD"))) {
            return EpbServer.fail("").put("status", "C");
        }
        return EpbServer.ok(new JSONObject().put("empId", data.optString("emp_id").trim()));
    }
}
