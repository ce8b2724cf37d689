// Stand-in for the EPB ERP server: one named action (endpoint) of the handheld service.
package epbstub;

import org.json.JSONObject;

public interface Action {
    /** data is the request's "data" object; the result is the whole answer (see EpbServer.ok/fail). */
    JSONObject handle(JSONObject data, EpbServer server) throws Exception;
}
