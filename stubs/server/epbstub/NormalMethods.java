// Stand-in for the EPB ERP server's "normalMethod" endpoint: one endpoint for many server methods,
// the request's data.method naming the one to run. Each part adds its methods here.
package epbstub;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The first part that adds a method registers "normalMethod" on the server; later parts add their
 * methods to the same table, so no part's registration replaces another's.
 */
public final class NormalMethods implements Action {
    private static final Map<EpbServer, NormalMethods> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, Action> methods = new ConcurrentHashMap<>();

    private NormalMethods() {
    }

    public static void add(EpbServer server, String method, Action action) {
        BY_SERVER.computeIfAbsent(server, s -> {
            NormalMethods table = new NormalMethods();
            s.register("normalMethod", table);
            return table;
        }).methods.put(method, action);
    }

    @Override
    public JSONObject handle(JSONObject data, EpbServer server) throws Exception {
        Action action = methods.get(data.optString("method"));
        return action == null ? EpbServer.fail("unknown method " + data.optString("method")) : action.handle(data, server);
    }
}
