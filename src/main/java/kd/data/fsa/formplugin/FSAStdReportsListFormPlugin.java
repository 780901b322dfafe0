/*
 * Restricts the standard reports list to report types 0, 1 and 2, applying one rpttype filter both
 * to the list query and to F7 selections in the filter container.
 */
package kd.data.fsa.formplugin;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 准则自定报表列表动态表单插件
 */
public class FSAStdReportsListFormPlugin extends AbstractListPlugin {

    /**
     * Shared by both filters, so changing it changes both.
     */
    private static final char[] rptTypeArr = new char[]{'0', '1','2'};

    @Override
    public void initialize() {
        addBillListFilter();
    }

    private void addBillListFilter() {
        BillList billList = this.getView().getControl("billlistap");
        // Registered once at initialize; the listener adds the filter each time the list sets its
        // filter.
        billList.addSetFilterListener(setFilterEvent -> {
            QFilter filter = new QFilter("rpttype","in",rptTypeArr);
            setFilterEvent.addCustomQFilter(filter);
        });
    }

    /**
     * 过滤容器F7选择前，按报表类型过滤
     * @param args F7选择前事件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        QFilter filter = new QFilter("rpttype","in",rptTypeArr);
        args.getQfilters().add(filter);
    }
}
