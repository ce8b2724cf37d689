// Stand-in for the EPB ERP server: a part's set of actions, found at start by the class name *Actions.
package epbstub;

public interface Actions {
    void register(EpbServer server);
}
