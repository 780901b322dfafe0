// Stand-in for the platform's web client session (host program, not rebuilt): the open pages, the one the user
// is on, and the log of what the client would show (opened and closed pages, notifications, confirms, operation
// results), which the console prints after each command.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.data.disf.cache.DistributeCache;

public class Host {
    private static final Map<String, HostView> PAGES = new LinkedHashMap<>();
    /** Closed pages stay in the session for their opener's getView until a new session. */
    private static final Map<String, HostView> CLOSED = new LinkedHashMap<>();
    private static final List<String> OUT = new ArrayList<>();
    private static HostView current;
    private static HostView home;

    /** The client's main page, the parent of every form opened from the menu. */
    public static HostView home() {
        if (home == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_portal");
            home = new HostView(p, null, false);
            PAGES.put(home.getPageId(), home);
            home.start();
        }
        return home;
    }

    /** Opens a form as the web client would, with custom parameters. */
    public static HostView open(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(p::setCustomParam);
        }
        return show(p, home(), false);
    }

    /** Opens a stored record in its form. */
    public static HostView edit(String formId, Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return show(p, home(), false);
    }

    /** Opens the list of an entity's records, with the list plug-ins of its form. */
    public static HostView openList(String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        return show(p, home(), true);
    }

    static HostView show(FormShowParameter p, HostView parent, boolean list) {
        HostView view = new HostView(p, parent, list);
        PAGES.put(view.getPageId(), view);
        current = view;
        log("opened " + (list ? "list of " : "") + view.getFormShowParameter().getFormId() + " as " + view.getPageId()
                + (parent == home ? "" : " from " + parent.getPageId()));
        view.start();
        return view;
    }

    static void closed(HostView view) {
        PAGES.remove(view.getPageId());
        CLOSED.put(view.getPageId(), view);
        log("closed " + view.getFormShowParameter().getFormId() + " (" + view.getPageId() + ")"
                + (view.getReturnData() == null ? "" : " returning " + shown(view.getReturnData())));
        if (current == view) {
            HostView parent = (HostView) view.getParentView();
            current = parent != null && PAGES.containsValue(parent) ? parent
                    : PAGES.values().stream().reduce((a, b) -> b).orElse(null);
        }
    }

    /** A returned bean without a text of its own is shown as the client would receive it, in JSON. */
    private static String shown(Object data) {
        try {
            boolean plain = data.getClass().getMethod("toString").getDeclaringClass() == Object.class;
            return plain ? JSON.toJSONString(data) : data.toString();
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static HostView page(String pageId) {
        return PAGES.get(pageId);
    }

    static HostView closedPage(String pageId) {
        return CLOSED.get(pageId);
    }

    public static Collection<HostView> pages() {
        return PAGES.values();
    }

    public static HostView current() {
        return current;
    }

    public static void setCurrent(HostView view) {
        current = view;
    }

    public static void log(String line) {
        OUT.add(line);
    }

    /** What happened since the last call. */
    public static List<String> drain() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    /** Closes every page and forgets all records: a new session of a new process. */
    public static void reset() {
        PAGES.clear();
        CLOSED.clear();
        OUT.clear();
        current = null;
        home = null;
        DataStore.reset();
        FormMeta.resetRuntime();
        DistributeCache.clearAll();
        RequestContext.get().setCurrUserId(RequestContext.DEFAULT_USER);
    }
}
