// Stand-in for the platform's web client (host program, not rebuilt): a typed-command console that does what a
// user would do in the client, reading commands from a script file or standard input and printing what came of
// each. "help" lists the commands.
package kd.bos.console;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.container.Container;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.QingRun;
import kd.bos.list.BillList;
import kd.bos.schedule.executor.TaskRunner;
import kd.data.disf.task.IDataWorkTaskManager;

public class Console {
    private static final String HELP = String.join("\n",
            "open <formId> [{custom params as JSON}]  open a form",
            "edit <formId> <pk>                      open a stored record",
            "list <entity>                           open the list of an entity",
            "set <field> <value> [row]               set a field (null empties it), in an entry row if given",
            "newrow <entry>                          add a row to an entry",
            "click <key>                             click a button or field",
            "tab <tabKey> <pageKey>                  click a page of a tab",
            "item <key>                              click a toolbar item",
            "op <operation>                          run an operation (save, delete, refresh, ...)",
            "select <entry or billlistap> <i,j,...>  select rows of an entry grid or the list",
            "rowclick <entry> <row>                  click a row of an entry grid",
            "upload <panel> <local file> [...]       upload local files into an attachment panel",
            "removefile <panel> <i>                  remove an attachment from the panel",
            "mark <panel> <description>              write a description on the panel's attachment",
            "answer yes|no|<link value>              answer the open confirm, or click one of its links",
            "return <value>                          return data (JSON or text) to the parent and close",
            "close                                   close the current form",
            "switch <pageId or formId>               go to another open form (the last opened of that form)",
            "tick <progress bar>                     one tick of the client on a running progress bar",
            "sleep <ms>                              let time pass, as a user does while background work runs",
            "filterf7 <field>                        open the F7 of a list filter field",
            "search <key> [text]                     enter text in a search box",
            "f7 <field>                              open the lookup list of a base-data field (pick: select, click btnok)",
            "link <field> [row]                      click a link: an entry field's in a row, a list row's, or (field = the key of a list in the form) that list's row",
            "tree <key> click|select|check <id,...>  click, select or check nodes of a tree",
            "show                                    print the current form",
            "records <entity>                        print an entity's stored records",
            "user <userId>                           act as another user",
            "runtask <schedule number | task class> [{params}]  run a scheduled task as the scheduler would",
            "qing [pageSize]                         run the BI engine on the current form's data provider",
            "wait                                    wait until the background work tasks have ended",
            "# ...                                   a comment");

    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        try (Reader in = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8)) {
            new Console(out).run(new BufferedReader(in));
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            out.println("> " + line);
            if (line.startsWith("#")) {
                continue;
            }
            try {
                execute(line);
            } catch (RuntimeException ex) {
                out.println("  failed: " + ex);
            }
            Host.drain().forEach(s -> out.println("  " + s));
        }
    }

    private void execute(String line) {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : null;
        String rest = w.length > 2 ? w[2] : null;
        HostView view = Host.current();
        switch (w[0].toLowerCase()) {
            case "help":
                out.println(HELP);
                break;
            case "open":
                Map<String, Object> params = rest == null ? null : JSON.parseObject(rest);
                Host.open(arg, params);
                break;
            case "edit":
                Host.edit(arg, parseValue(rest));
                break;
            case "list":
                Host.openList(arg);
                break;
            case "set": {
                String[] vr = rest == null ? new String[]{"null"} : rest.split("\\s+(?=\\d+$)");
                Object value = parseValue(vr[0]);
                DynamicProperty p = value == null ? HostView.property(view.getModel().getDataEntityType(), arg) : null;
                value = p != null && p.isText() ? "" : value; // an emptied text or combo box reaches the server as empty text
                if (vr.length > 1) {
                    view.setValue(arg, value, Integer.parseInt(vr[1]));
                } else {
                    view.setValue(arg, value);
                }
                break;
            }
            case "newrow":
                out.println("  row " + view.newEntryRow(arg));
                break;
            case "click":
                view.click(arg);
                break;
            case "tab":
                view.selectTab(arg, rest);
                break;
            case "item":
                view.itemClick(arg);
                break;
            case "op":
                view.invokeOperation(arg);
                break;
            case "select":
                int[] rows = rest == null ? new int[0] : Arrays.stream(rest.split("[,\\s]+")).mapToInt(Integer::parseInt).toArray();
                view.selectRows(arg, rows);
                break;
            case "rowclick":
                ((EntryGrid) view.getControl(arg)).rowClick(Integer.parseInt(rest));
                break;
            case "upload":
                ((AttachmentPanel) view.getControl(arg)).upload(Arrays.stream(rest.split("\\s+")).map(Paths::get).toArray(Path[]::new));
                break;
            case "removefile":
                ((AttachmentPanel) view.getControl(arg)).remove(Integer.parseInt(rest));
                break;
            case "mark":
                ((AttachmentPanel) view.getControl(arg)).mark(rest);
                break;
            case "answer":
                if ("yes".equalsIgnoreCase(arg) || "no".equalsIgnoreCase(arg)) {
                    view.answer("yes".equalsIgnoreCase(arg) ? MessageBoxResult.Yes : MessageBoxResult.No);
                } else {
                    view.answerLink(arg);
                }
                break;
            case "return":
                view.returnDataToParent(view.fromClient(parseValue(line.substring("return".length()).trim())));
                view.close();
                break;
            case "close":
                view.close();
                break;
            case "switch":
                Host.setCurrent(Host.page(arg) != null ? Host.page(arg) : Host.pages().stream()
                        .filter(v -> v.getFormShowParameter().getFormId().equalsIgnoreCase(arg)).reduce((a, b) -> b).orElseThrow());
                break;
            case "sleep":
                try {
                    Thread.sleep(Long.parseLong(arg));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "tick":
                ProgressBar bar = view.getControl(arg);
                bar.tick();
                out.println("  " + arg + " " + bar.getPercent() + "%" + (bar.isRunning() ? " running" : " stopped"));
                break;
            case "f7":
                view.openF7(arg);
                break;
            case "link":
                view.hyperLink(arg, rest == null ? 0 : Integer.parseInt(rest));
                break;
            case "filterf7":
                view.filterF7(arg).forEach(r -> out.println("  " + record(r)));
                break;
            case "search":
                view.search(arg, rest == null ? "" : rest);
                break;
            case "tree": {
                String[] ai = rest.split("\\s+", 2);
                List<String> ids = ai.length > 1 ? Arrays.asList(ai[1].split("[,\\s]+")) : List.of();
                TreeView tree = view.getControl(arg);
                if ("click".equals(ai[0])) {
                    tree.clickNode(ids.get(0));
                } else if ("check".equals(ai[0])) {
                    tree.checkNodes(ids);
                } else {
                    tree.selectNodes(ids);
                }
                break;
            }
            case "show":
                show(view);
                break;
            case "records":
                List<DynamicObject> records = DataStore.get().query(arg, null);
                records.forEach(r -> out.println("  " + record(r)));
                out.println("  " + records.size() + " record(s)");
                break;
            case "runtask":
                TaskRunner.run(arg, rest == null ? null : JSON.parseObject(rest));
                break;
            case "qing":
                QingRun.run(view, arg == null ? 100 : Integer.parseInt(arg)).forEach(s -> out.println("  " + s));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(arg));
                break;
            case "wait":
                try {
                    out.println(IDataWorkTaskManager.getInstance().awaitIdle(60_000L)
                            ? "  background tasks ended" : "  background tasks still running after 60 s");
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                break;
            default:
                out.println("  unknown command; try help");
        }
    }

    /** JSON where the text parses as JSON (numbers, arrays, objects, quoted text), else the text itself. */
    private static Object parseValue(String text) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (RuntimeException ex) {
            return text;
        }
    }

    private void show(HostView view) {
        if (view == null) {
            out.println("  no form is open");
            return;
        }
        out.println("  form " + view.getFormShowParameter().getFormId() + " (" + view.getPageId() + ")"
                + (view.getParentView() == null ? "" : " opened from " + view.getParentView().getPageId()));
        if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
            out.println("  params " + JSON.toJSONString(view.getFormShowParameter().getCustomParams()));
        }
        if (view.isListView()) {
            BillList list = view.getControl(BillList.KEY);
            List<DynamicObject> rows = list.getRows();
            for (int i = 0; i < rows.size(); i++) {
                out.println("  [" + i + "] " + record(rows.get(i)));
            }
            out.println("  selected " + Arrays.toString(list.getSelectedRows().getPrimaryKeyValues()));
        } else {
            out.println("  " + record(view.getModel().getDataEntity()));
        }
        for (Control c : view.getControls()) {
            if (c instanceof BillList && !view.isListView()) {
                BillList list = (BillList) c;
                List<DynamicObject> rows = list.getRows();
                for (int i = 0; i < rows.size(); i++) {
                    List<String> hidden = list.getHiddenOperations().get(i);
                    out.println("  " + c.getKey() + "[" + i + "] " + record(rows.get(i)) + (hidden == null ? "" : " hidden " + hidden));
                }
                out.println("  " + c.getKey() + " selected " + Arrays.toString(list.getSelectedRows().getPrimaryKeyValues()));
            } else if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                out.println("  " + c.getKey() + " selected " + Arrays.toString(((EntryGrid) c).getSelectRows()));
            } else if (c instanceof Label && ((Label) c).getText() != null) {
                out.println("  " + c.getKey() + ": " + ((Label) c).getText());
            } else if (c instanceof Container && !((Container) c).describe().isEmpty()) {
                out.println("  " + c.getKey() + " " + ((Container) c).describe());
            } else if (c instanceof TreeView) {
                out.println("  " + c.getKey() + " tree");
                ((TreeView) c).describe().forEach(l -> out.println("    " + l));
            } else if (c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty()) {
                StringBuilder sb = new StringBuilder("  " + c.getKey() + " items");
                for (ComboItem item : ((ComboEdit) c).getComboItems()) {
                    sb.append(' ').append(item.getValue()).append('=').append(item.getCaption());
                }
                out.println(sb);
            }
        }
        if (!view.getVisibleChanges().isEmpty()) {
            out.println("  visible " + view.getVisibleChanges());
        }
        if (!view.getEnableChanges().isEmpty()) {
            out.println("  enabled " + view.getEnableChanges());
        }
        view.getReportLines().forEach(l -> out.println("  report " + l));
        view.getClientProxy().getColumns().forEach((k, v) -> out.println("  client columns of " + k + " " + v));
        view.getClientProxy().getEntryProperties().forEach((k, v) -> out.println("  client " + k + " " + JSON.toJSONString(v)));
        if (view.getConfirmMessage() != null) {
            out.println("  confirm open: " + view.getConfirmMessage());
        }
        for (HostView page : Host.pages()) {
            if (page.getParentView() == view) {
                out.println("  child " + page.getFormShowParameter().getFormId() + " (" + page.getPageId() + ")");
            }
        }
    }

    /** A record as the client would list it: its fields, base data by number, entries row by row. */
    static String record(DynamicObject obj) {
        StringBuilder sb = new StringBuilder("{");
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(p.getName()).append('=');
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                sb.append('[');
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(record(rows.get(i)));
                }
                sb.append(']');
            } else {
                sb.append(text(v, (DynamicProperty) p));
            }
        }
        return sb.append('}').toString();
    }

    private static String text(Object v, DynamicProperty p) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return ref.getPkValue() + (ref.getDynamicObjectType().getProperty("number") == null ? "" : "(" + ref.getString("number") + ")");
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }
}
