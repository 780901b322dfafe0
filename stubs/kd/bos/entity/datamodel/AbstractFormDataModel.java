// Stand-in for the platform's form data model (host program, not rebuilt): the record a view edits, with its
// entries and sub-entries, the current row of each entry, type conversion by field, and propertyChanged for every
// changed value outside beginInit/endInit. A field without a row acts on its entry's current row; a sub-entry
// acts on the rows under its parent entry's current row.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        this.dataEntity = new DynamicObject(type);
    }

    /** Starts a new record, or edits a loaded one. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity == null ? new DynamicObject(type) : dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry row type that holds a field, or null for a header field. */
    private static DynamicObjectType owner(DynamicObjectType in, String field) {
        for (IDataEntityProperty p : in.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null) {
                if (item.getProperty(field) != null) {
                    return item;
                }
                DynamicObjectType sub = owner(item, field);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private DynamicObjectType entryType(String entry) {
        DynamicObjectType holder = type.getProperty(entry) != null ? type : owner(type, entry);
        if (holder == null) {
            throw new IllegalArgumentException("no entry " + entry + " on " + type.getName());
        }
        return ((DynamicProperty) holder.getProperty(entry)).getItemType();
    }

    private static String baseField(String key) {
        return key.toLowerCase().endsWith("_id") ? key.substring(0, key.length() - 3) : key;
    }

    private boolean isHeader(String key) {
        return type.getProperty(key) != null || type.getProperty(baseField(key)) != null;
    }

    private DynamicObjectType fieldOwner(String key) {
        DynamicObjectType o = owner(type, key);
        o = o == null ? owner(type, baseField(key)) : o;
        if (o == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        return o;
    }

    private DynamicObjectCollection rows(DynamicObjectType rowType) {
        DynamicObjectType parent = rowType.getParent();
        if (parent == type) {
            return dataEntity.getDynamicObjectCollection(rowType.getName());
        }
        int parentRow = getEntryCurrentRowIndex(parent.getName());
        DynamicObjectCollection parentRows = rows(parent);
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(rowType);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(rowType.getName());
    }

    @Override
    public Object getValue(String key) {
        if (isHeader(key)) {
            return dataEntity.get(key);
        }
        DynamicObjectType rowType = fieldOwner(key);
        return getValue(key, getEntryCurrentRowIndex(rowType.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        if (isHeader(key)) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = rows(fieldOwner(key));
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, isHeader(key) ? -1 : getEntryCurrentRowIndex(fieldOwner(key).getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target;
        DynamicObjectType owner;
        if (isHeader(key)) {
            target = dataEntity;
            owner = type;
            row = -1;
        } else {
            owner = fieldOwner(key);
            DynamicObjectCollection rows = rows(owner);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException(key + " row " + row + " of " + rows.size());
            }
            target = rows.get(row);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        if (initLevel == 0) {
            IDataEntityProperty p = owner.getProperty(key);
            changeListener.accept(new PropertyChangedArgs(p == null ? owner.getProperty(baseField(key)) : p,
                    new ChangeData[]{new ChangeData(row, target, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /**
     * The row is added without any event to the listener, unlike the platform model, which raises
     * add-row events such as afterAddRow to its change listeners; here only setValue ever calls
     * the listener.
     */
    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectType rowType = entryType(entry);
        DynamicObjectCollection rows = rows(rowType);
        rows.add(new DynamicObject(rowType));
        currentRows.put(entry.toLowerCase(), rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entry);
        }
        return created;
    }

    /** Adds one row per row of the setter, its values under the setter's fields, converted by field type. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            DynamicObject created = getEntryRowEntity(entry, createNewEntryRow(entry));
            for (int i = 0; i < values.getFields().size() && i < row.length; i++) {
                created.set(values.getFields().get(i), row[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.put(entry.toLowerCase(), -1);
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    /**
     * Deleting rows raises no event in this stub, unlike the platform model, which notifies its
     * change listeners before and after rows are deleted.
     */
    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
        currentRows.put(entry.toLowerCase(), all.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entry), all.size() - 1));
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry.toLowerCase());
        if (row == null) {
            return rows(entryType(entry)).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }

    /** The client is told of the new current row too; the stand-in keeps no client state for it. */
    public void setEntryCurrentRowIndex(String entry, int row, boolean fireEvent) {
        setEntryCurrentRowIndex(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entryType(entry));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        // the client's unsaved-changes prompt is not part of the stand-in
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
