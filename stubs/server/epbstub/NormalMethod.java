// Stand-in for the EPB ERP server's normalMethod endpoint: one endpoint whose request names the server method to run in data.method.
package epbstub;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The methods of normalMethod, keyed by the name the app puts in data.method. Any part's *Actions
 * class adds its own methods from its register(server): NormalMethod.register(server, "NAME", fn).
 * An unknown method answers status F.
 */
public final class NormalMethod {
    private static final Map<String, Action> METHODS = new ConcurrentHashMap<>();

    private NormalMethod() {
    }

    /** Adds a method and (again, harmlessly) registers the normalMethod endpoint on the server. */
    public static void register(EpbServer server, String method, Action action) {
        METHODS.put(method, action);
        server.register("normalMethod", NormalMethod::handle);
    }

    private static JSONObject handle(JSONObject data, EpbServer server) throws Exception {
        String method = data.optString("method");
        Action action = METHODS.get(method);
        return action == null ? EpbServer.fail("unknown method " + method) : action.handle(data, server);
    }
}
