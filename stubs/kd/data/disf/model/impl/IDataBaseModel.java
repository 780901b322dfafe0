// Stand-in for the sibling framework's three-value model (outside code, not to be had here): a serialisable
// object whose JSON form is the array [v1, v2, v3]; a subclass reads such an array back in updateValueArray.
package kd.data.disf.model.impl;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONAware;

import kd.data.disf.utils.IDataValueUtil;

public abstract class IDataBaseModel<V1, V2, V3> implements Serializable, JSONAware {
    private static final long serialVersionUID = 1L;

    protected V1 v1;
    protected V2 v2;
    protected V3 v3;

    protected IDataBaseModel() {
    }

    protected IDataBaseModel(JSONArray values) {
        updateValueArray(values.toArray());
    }

    /** Reads the values of the JSON array form, as fastjson parsed them. */
    protected abstract void updateValueArray(Object[] values);

    @Override
    public String toJSONString() {
        return JSON.toJSONString(new Object[]{v1, v2, v3});
    }

    /** values[i] as a JSON array (from an array, a list or JSON text), or null. */
    protected JSONArray getJSONArray(Object[] values, int i) {
        Object v = values != null && i < values.length ? values[i] : null;
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        if (v instanceof List) {
            return new JSONArray((List<Object>) v);
        }
        return v == null ? null : JSON.parseArray(v.toString());
    }

    protected Long getLong(Object[] values, int i) {
        return values != null && i < values.length ? IDataValueUtil.getLong(values[i]) : null;
    }
}
