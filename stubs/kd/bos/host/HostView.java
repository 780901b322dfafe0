// Stand-in for the platform's form view (host program, not rebuilt): one open page with its plug-ins, model,
// controls, page cache and the state the client would show. Its public actions are what a user does in the
// client; each runs the plug-ins' events in the platform's order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.container.Container;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillModel;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;

public class HostView implements IReportView {
    private static final Map<String, String> LIST_ITEMS = Map.of("tblnew", "new", "tbldel", "delete", "tblrefresh", "refresh");

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final HostView parent;
    private final boolean listView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Set<ClickListener>> clickListeners = new HashMap<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private ConfirmCallBackListener confirmListener;
    private String confirmMessage;
    private String confirmCustomValue;
    private Object returnData;
    private final IClientViewProxy clientProxy = new IClientViewProxy();
    private String f7Field;
    private List<String> reportLines = new ArrayList<>();

    HostView(FormShowParameter parameter, HostView parent, boolean listView) {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        this.meta = FormMeta.get(billFormId != null ? billFormId : parameter.getFormId());
        this.parameter = parameter;
        this.parent = parent;
        this.listView = listView;
        parameter.getCustomParams().replaceAll((k, v) -> toClient(v));
        MainEntityType type = listView ? new MainEntityType("bos_list", null) : meta.getEntityType();
        this.model = new BillModel(type, this::firePropertyChanged) {
            /** The client's grid of an emptied entry has no selected rows left. */
            @Override
            public void deleteEntryData(String entry) {
                super.deleteEntryData(entry);
                if (controls.get(entry.toLowerCase()) instanceof EntryGrid) {
                    ((EntryGrid) controls.get(entry.toLowerCase())).clearEntryState();
                }
            }

            /** The client drops deleted rows from the grid's selection; later rows keep theirs at their new index. */
            @Override
            public void deleteEntryRows(String entry, int[] rows) {
                super.deleteEntryRows(entry, rows);
                if (controls.get(entry.toLowerCase()) instanceof EntryGrid) {
                    ((EntryGrid) controls.get(entry.toLowerCase())).rowsDeleted(rows);
                }
            }
        };
        for (String className : listView ? meta.getListPlugins() : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + className, ex);
            }
        }
    }

    /** Custom parameters reach the opened form as the client sends them: maps, collections and enums as JSON. */
    private static Object toClient(Object v) {
        boolean plainArray = v != null && v.getClass().isArray() && !(v instanceof DynamicObject[]);
        return v instanceof Map || v instanceof Collection || v instanceof Enum || plainArray ? JSON.toJSON(v) : v;
    }

    void start() {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (listView) {
            BillList list = getControl(BillList.KEY);
            list.setBillFormId(meta.getId());
            if (parameter instanceof ListShowParameter) {
                ListFilterParameter f = ((ListShowParameter) parameter).getListFilterParameter();
                List<QFilter> filters = new ArrayList<>(f.getQFilters());
                if (f.getFilter() != null) {
                    filters.add(f.getFilter());
                }
                list.setFilters(filters);
            }
            list.setPackager(rows -> plugins.forEach(p -> ((AbstractListPlugin) p).beforePackageData(new BeforePackageDataEvent(list, rows))));
        } else if (pk != null) {
            model.setDataEntity(DataStore.get().load(meta.getId(), pk));
            billPlugins().forEach(p -> p.afterLoadData(e));
        } else {
            newData();
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        if (listView) {
            ((BillList) getControl(BillList.KEY)).refresh();
        }
    }

    private void newData() {
        model.setDataEntity(null);
        parameter.setStatus(OperationStatus.ADDNEW);
        meta.getDefaultRows().forEach((entry, rows) -> model.batchCreateNewEntryRow(entry, rows));
        BizDataEventArgs newData = new BizDataEventArgs(this);
        billPlugins().forEach(p -> p.createNewData(newData));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    private List<IBillPlugin> billPlugins() {
        List<IBillPlugin> bills = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof IBillPlugin).forEach(p -> bills.add((IBillPlugin) p));
        return bills;
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        plugins.forEach(p -> p.propertyChanged(e));
    }

    public void listenHyperLink(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    public void listenClick(ClickListener plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key.toLowerCase(), k -> new LinkedHashSet<>()).add(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isListView() {
        return listView;
    }

    // ---- what the user does ----

    /** A click on a page of a tab. */
    public void selectTab(String tabKey, String pageKey) {
        ((Tab) getControl(tabKey)).selectTab(pageKey);
    }

    /** A click on a button or field that plug-ins listen to. */
    public void click(String key) {
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key.toLowerCase(), Set.of()));
        BeforeClickEvent before = new BeforeClickEvent(getControl(key));
        listeners.forEach(p -> p.beforeClick(before));
        if (before.isCancel()) {
            Host.log(meta.getId() + ": click " + key + " cancelled");
            return;
        }
        EventObject evt = new EventObject(getControl(key));
        listeners.forEach(p -> p.click(evt));
        if (meta.getButtonOperation(key) != null) {
            invokeOperation(meta.getButtonOperation(key));
        }
        if (isLookUp() && "btnok".equalsIgnoreCase(key)) {
            // OK with no row picked closes the lookup as without a pick: the parent gets null.
            ListSelectedRowCollection picked = ((BillList) getControl(BillList.KEY)).getSelectedRows();
            returnDataToParent(picked.isEmpty() ? null : picked);
            close();
        }
    }

    private boolean isLookUp() {
        return listView && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp();
    }

    /**
     * A click on a link: in a list on a row's link, which selects the row (a lookup list then returns it), in a
     * form on an entry field's link, which makes the row the entry's current row, or on a row of a list inside the form.
     */
    public void hyperLink(String field, int row) {
        if (listView) {
            selectRows(BillList.KEY, row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(this, field, row);
            plugins.forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
            if (args.isCancel()) {
                Host.log(meta.getId() + ": link " + field + " cancelled");
            } else if (isLookUp()) {
                returnDataToParent(((BillList) getControl(BillList.KEY)).getSelectedRows());
                close();
            }
            return;
        }
        if (controls.get(field.toLowerCase()) instanceof BillList) {
            ((BillList) controls.get(field.toLowerCase())).clickHyperLink(row, "billno");
            return;
        }
        for (IDataEntityProperty p : meta.getEntityType().getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.getItemType() != null && entry.getItemType().getProperty(field) != null) {
                model.setEntryCurrentRowIndex(entry.getName(), row);
            }
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, field, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(evt));
    }

    /** A click on a toolbar item: beforeItemClick may cancel it; then itemClick and the item's operation. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            Host.log(meta.getId() + ": item " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.itemClick(evt));
        String op = meta.getItemOperation(itemKey);
        op = op == null && listView ? LIST_ITEMS.get(itemKey.toLowerCase()) : op;
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** The user edits a field, in the entry's current row for an entry field. */
    public void setValue(String field, Object value) {
        model.setValue(field, value);
    }

    public void setValue(String field, Object value, int row) {
        String entry = entryOf(meta.getEntityType(), field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(field, value, row);
    }

    /** The entry or sub-entry that holds a field; editing a cell makes its row the current one. */
    private static String entryOf(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null) {
                String inner = item.getProperty(field) != null ? item.getName() : entryOf(item, field);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The user adds a row to an entry. */
    public int newEntryRow(String entry) {
        return model.createNewEntryRow(entry);
    }

    /** The user selects rows of an entry grid or a list; the first becomes the entry's current row. */
    public void selectRows(String key, int... rows) {
        Control c = getControl(key);
        if (c instanceof BillList) {
            ((BillList) c).clickRows(rows);
        } else {
            ((EntryGrid) c).selectRows(rows);
            if (rows.length > 0) {
                model.setEntryCurrentRowIndex(key, rows[0]);
            }
        }
    }

    /** The user clicks a link of the open confirm: it closes with the link's value. */
    public void answerLink(String value) {
        confirmCustomValue = value;
        answer(MessageBoxResult.Yes);
    }

    /** The user answers the open confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListener;
        if (l == null) {
            throw new IllegalStateException("no confirm is open");
        }
        confirmListener = null;
        confirmMessage = null;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, l.getCallBackId(), result, confirmCustomValue);
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(evt);
    }

    /**
     * The user opens the lookup list of a base-data field (of the form or of an entry's current row): the field's
     * before-F7 listeners may filter or cancel it; the row picked there becomes the field's value.
     */
    public void openF7(String field) {
        relisten();
        Control c = getControl(field);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            Host.log(meta.getId() + ": F7 of " + field + " cancelled");
            return;
        }
        ListShowParameter p = (ListShowParameter) evt.getFormShowParameter();
        if (c instanceof BasedataEdit && ((BasedataEdit) c).getQFilter() != null) {
            p.getListFilterParameter().getQFilters().add(((BasedataEdit) c).getQFilter());
        }
        p.setFormId("bos_listf7");
        p.setBillFormId(property(meta.getEntityType(), field).getRefEntity());
        p.setLookUp(true);
        Host.show(p, this, true).f7Field = field;
    }

    /** Data the user returns from this form, as the form's own result type when its metadata names one. */
    public Object fromClient(Object data) {
        if (meta.getReturns() == null || !(data instanceof JSON)) {
            return data;
        }
        try {
            Class<?> type = Class.forName(meta.getReturns());
            return data instanceof JSONArray ? JSON.parseArray(data.toString(), type) : JSON.parseObject(data.toString(), type);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The user opens the F7 of a list's filter field: its rows after the plug-ins' filters. */
    public List<DynamicObject> filterF7(String field) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, field);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt));
        DynamicProperty p = (DynamicProperty) meta.getEntityType().getProperty(field);
        String entity = p != null && p.isBasedata() ? p.getRefEntity() : meta.getId();
        return DataStore.get().query(entity, evt.getQfilters().toArray(new QFilter[0]));
    }

    /** The user types text into a search box and presses Enter. */
    public void search(String key, String text) {
        relisten();
        ((Search) getControl(key)).enter(text);
    }

    /**
     * The platform builds the plug-ins on each request and runs registerListener with the model as it is then, so
     * the search and before-F7 listeners see the current values: they replace those of the earlier request. What
     * the run adds to other controls is dropped; their listeners stay as registered when the form opened.
     */
    private void relisten() {
        Map<String, Control> kept = new HashMap<>(controls);
        controls.clear();
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        controls.forEach((k, fresh) -> {
            Control old = kept.putIfAbsent(k, fresh);
            if (old instanceof Search && fresh instanceof Search) {
                ((Search) old).listenAs((Search) fresh);
            } else if (old instanceof BasedataEdit && fresh instanceof BasedataEdit) {
                ((BasedataEdit) old).listenAs((BasedataEdit) fresh);
            }
        });
        controls.clear();
        controls.putAll(kept);
    }

    /** A field of the form or of one of its entries. */
    public static DynamicProperty property(DynamicObjectType type, String field) {
        DynamicProperty found = (DynamicProperty) type.getProperty(field);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty d = (DynamicProperty) p;
            found = found == null && d.getItemType() != null ? property(d.getItemType(), field) : found;
        }
        return found;
    }

    // ---- what the client shows ----

    public List<String> getMessages() {
        return messages;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public Map<String, Boolean> getVisibleChanges() {
        return visible;
    }

    public Map<String, Boolean> getEnableChanges() {
        return enabled;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** A report's last query: the column line, then one line per row. */
    public List<String> getReportLines() {
        return reportLines;
    }

    void setReportLines(List<String> lines) {
        reportLines = lines;
    }

    public Collection<Control> getControls() {
        return controls.values();
    }

    private void notify(String kind, String message) {
        messages.add(kind + ": " + message);
        Host.log(meta.getId() + " " + kind + ": " + message);
    }

    // ---- IFormView ----

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Host.log(meta.getId() + ": close cancelled");
            return;
        }
        Host.closed(this);
        if (f7Field != null && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            parent.model.setValue(f7Field, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent == null || cb == null) {
            return;
        }
        AbstractFormPlugin target = (AbstractFormPlugin) cb.getPlugin();
        if (target == null) {
            target = parent.plugins.stream().filter(p -> p.getClass().getName().equals(cb.getClassName()))
                    .findFirst().orElseThrow();
        }
        target.closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            String type = meta.getControlType(k);
            DynamicProperty p = listView ? null : (DynamicProperty) meta.getEntityType().getProperty(k);
            Control c;
            if (type != null && type.startsWith("billlist:")) {
                c = new BillList();
                ((BillList) c).setBillFormId(type.substring("billlist:".length()));
            } else if (BillList.KEY.equals(k) || "billlist".equals(type)) {
                c = new BillList();
            } else if ("treeentrygrid".equals(type)) {
                c = new TreeEntryGrid();
            } else if ("progressbar".equals(type)) {
                c = new ProgressBar();
            } else if ("entrygrid".equals(type)) {
                c = new EntryGrid();
            } else if ("container".equals(type)) {
                c = new Container();
            } else if ("tab".equals(type)) {
                c = new Tab();
            } else if ("tree".equals(type)) {
                c = new TreeView();
            } else if ("tabpage".equals(type)) {
                c = new TabPage();
            } else if ("combo".equals(type) || p != null && "combo".equals(p.getType())) {
                c = new ComboEdit();
            } else if ("button".equals(type)) {
                c = new Button();
            } else if ("textedit".equals(type)) {
                c = new TextEdit();
            } else if ("search".equals(type)) {
                c = new Search();
            } else if ("label".equals(type)) {
                c = new Label();
            } else if ("basedata".equals(type) || p != null && p.isBasedata()) {
                c = new BasedataEdit();
            } else if ("attachmentpanel".equals(type)) {
                c = new AttachmentPanel();
            } else {
                c = new Control();
            }
            c.setKey(key);
            c.setView(this);
            return c;
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId) != null ? Host.page(pageId) : Host.closedPage(pageId);
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.show(p, this, p instanceof ListShowParameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the given view's pending client
     * actions, such as changes made to a parent page, to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return type.cast(new FormViewPluginProxy(plugins));
        }
        return type == IClientViewProxy.class ? type.cast(clientProxy) : null;
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public Object invokeOperation(String operateKey) {
        FormOperate op = operation(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.log(meta.getId() + ": operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = perform(operateKey.toLowerCase());
        Host.log(meta.getId() + ": operation " + operateKey + (result.isSuccess() ? " done " + result.getSuccessPkIds() : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        if (listView && List.of("delete", "enable", "disable").contains(operateKey.toLowerCase())) {
            ((BillList) getControl(BillList.KEY)).refresh();
        }
        return result;
    }

    private FormOperate operation(String key) {
        switch (key.toLowerCase()) {
            case "save":
                return new Save(key, this);
            case "saveandnew":
                return new SaveAndNew(key, this);
            case "new":
                return new New(key, this);
            default:
                String type = meta.getOperationType(key);
                return "donothing".equals(type) ? new Donothing(key, this) : "save".equals(type) ? new Save(key, this) : new FormOperate(key, this);
        }
    }

    /** The messages of the validators that the operation's service plug-ins add. */
    private List<String> validate(String key) {
        List<String> errors = new ArrayList<>();
        for (String className : listView ? List.<String>of() : meta.getOpPlugins(key)) {
            AddValidatorsEventArgs e = new AddValidatorsEventArgs();
            try {
                ((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance()).onAddValidators(e);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create operation plug-in " + className, ex);
            }
            for (AbstractValidator v : e.getValidators()) {
                v.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(model.getDataEntity())});
                v.validate();
                errors.addAll(v.getMessages());
            }
        }
        return errors;
    }

    private OperationResult perform(String key) {
        BillList list = listView ? getControl(BillList.KEY) : null;
        List<String> errors = validate(key);
        if (!errors.isEmpty()) {
            errors.forEach(m -> notify("error", m));
            return new OperationResult(false, List.of());
        }
        String entry = meta.getOperationType(key);
        if (entry != null && entry.startsWith("moveentry")) {
            moveEntryRows(entry.substring(entry.indexOf(':') + 1), entry.startsWith("moveentryup") ? -1 : 1);
            return new OperationResult(true, List.of());
        }
        if (entry != null && !"donothing".equals(entry) && !"save".equals(entry)) {
            model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            return new OperationResult(true, List.of());
        }
        switch ("save".equals(entry) ? "save" : key) {
            case "save":
            case "submit":
            case "saveandnew":
                DataStore.get().save(new DynamicObject[]{model.getDataEntity()});
                Object pk = model.getDataEntity().getPkValue();
                parameter.setStatus(OperationStatus.EDIT);
                if ("saveandnew".equals(key)) {
                    invokeOperation("new");
                }
                return new OperationResult(true, List.of(pk));
            case "delete":
                List<Object> pks = list != null ? List.of(list.getSelectedRows().getPrimaryKeyValues())
                        : List.of(model.getDataEntity().getPkValue());
                DataStore.get().delete(meta.getId(), new QFilter("id", "in", pks).toArray());
                if (list == null) {
                    model.setDataEntity(null);
                }
                return new OperationResult(true, pks);
            case "enable":
            case "disable":
                List<Object> ids = list != null ? List.of(list.getSelectedRows().getPrimaryKeyValues())
                        : List.of(model.getDataEntity().getPkValue());
                for (DynamicObject obj : DataStore.get().query(meta.getId(), new QFilter("id", "in", ids).toArray())) {
                    obj.set("enable", "enable".equals(key) ? "1" : "0");
                    DataStore.get().save(new DynamicObject[]{obj});
                }
                return new OperationResult(true, ids);
            case "refresh":
                if (ReportRun.isReport(this)) {
                    ReportRun.query(this, meta);
                } else if (list != null) {
                    list.refresh();
                } else if (parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null) {
                    model.setDataEntity(DataStore.get().load(meta.getId(), ((BaseShowParameter) parameter).getPkId()));
                    controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
                    EventObject e = new EventObject(this);
                    billPlugins().forEach(p -> p.afterLoadData(e));
                    plugins.forEach(p -> p.beforeBindData(e));
                    plugins.forEach(p -> p.afterBindData(e));
                }
                return new OperationResult(true, List.of());
            case "new":
                if (list != null) {
                    BaseShowParameter p = new BaseShowParameter();
                    p.setFormId(meta.getId());
                    showForm(p);
                } else {
                    newData();
                }
                return new OperationResult(true, List.of());
            case "close":
                close();
                return new OperationResult(true, List.of());
            default:
                return new OperationResult(true, List.of());
        }
    }

    /** The selected rows of an entry move one row up (step -1) or down where there is room; they stay selected. */
    private void moveEntryRows(String entry, int step) {
        EntryGrid grid = getControl(entry);
        List<DynamicObject> rows = model.getEntryEntity(entry);
        int[] selected = IntStream.of(grid.getSelectRows()).sorted().toArray();
        int[] moved = new int[selected.length];
        for (int k = 0; k < selected.length; k++) {
            int i = step < 0 ? k : selected.length - 1 - k;
            int to = selected[i] + step;
            boolean free = to >= 0 && to < rows.size() && (k == 0 || moved[i + step] != to);
            moved[i] = free ? to : selected[i];
            if (free) {
                rows.add(to, rows.remove(selected[i]));
            }
        }
        grid.selectRows(moved);
        if (moved.length > 0) {
            model.setEntryCurrentRowIndex(entry, moved[0]);
        }
    }

    @Override
    public void openUrl(String url) {
        notify("url", url);
    }

    /** Styles the client would apply (font colours and the like) are not part of the stand-in. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /**
     * Does nothing in this stub, unlike the platform, which pushes the model's current values to
     * the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub, unlike the platform, which refreshes that one control on the
     * client from the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notify("message", message + " / " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
        confirmCustomValue = null;
        Host.log(meta.getId() + " confirm: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
        showConfirm(message, options, listener);
        confirmCustomValue = customValue;
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        for (int i = 0; i < links.size(); i++) {
            message = message.replace("#{" + i + "}", "[" + links.get(i).getText() + ": " + links.get(i).getValue() + "]");
        }
        showConfirm(message, options, listener);
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey().toLowerCase(), c);
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }
}
