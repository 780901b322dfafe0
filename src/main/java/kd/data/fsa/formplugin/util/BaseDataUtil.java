/*
 * Opens a modal, single-select lookup list for base data whose chosen row is reported back to the
 * plugin under callbackId. It also builds every combination of dimension members by recursion. The
 * Collection overload only wraps its filter in a list and hands it to the List overload.
 */
package kd.data.fsa.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料工具：基础资料列表F7、维度成员组合
 */
public class BaseDataUtil {

    private BaseDataUtil() {
    }

    /**
     * 弹出基础资料列表F7（模态、查找），选中行回调给插件
     *
     * @param filters 过滤条件，未指定属性的条件忽略
     */
    public static void openF7List(AbstractFormPlugin plugin, String entityNumber, String callbackId,
                                  List<QFilter> filters, Map<String, String> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // filters must not be null; null entries and filters without a property are skipped rather
        // than added.
        for (QFilter filter : filters) {
            if (filter != null && filter.getProperty() != null) {
                parameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        // The selection comes back through a close callback that carries callbackId.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 弹出基础资料列表F7，按 filterField in filterValues 过滤；filterField 为空时不过滤
     */
    public static void openF7List(AbstractFormPlugin plugin, String entityNumber, String callbackId,
                                  String filterField, Collection<Long> filterValues, Map<String, String> customParams) {
        List<QFilter> filters = new ArrayList<>(1);
        // With no field or no values the list opens unfiltered, but an empty value collection
        // still builds an "in" filter.
        if (filterField != null && filterValues != null) {
            filters.add(new QFilter(filterField, "in", filterValues));
        }
        openF7List(plugin, entityNumber, callbackId, filters, customParams);
    }

    /**
     * 笛卡尔积：按层递归组合各维度成员，如 [A,B]×[X,Y] 得 [A,X],[A,Y],[B,X],[B,Y]
     *
     * @param dims    各维度成员
     * @param result  组合结果
     * @param layer   当前层
     * @param current 当前已选成员
     */
    public static <T> void descartes(List<List<T>> dims, List<List<T>> result, int layer, List<T> current) {
        // Call with layer 0 and an empty current list. An empty dims list adds nothing, and any
        // empty member list yields no combinations; otherwise result gains one entry per
        // combination, so list sizes of 2 and 3 give 6.
        if (dims.isEmpty()) {
            return;
        }
        for (T member : dims.get(layer)) {
            // Each branch copies current, so sibling combinations never share a list.
            List<T> next = new ArrayList<>(current);
            next.add(member);
            if (layer == dims.size() - 1) {
                result.add(next);
            } else {
                descartes(dims, result, layer + 1, next);
            }
        }
    }
}
