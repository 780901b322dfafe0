/*
 * Reads the rows selected in an entry grid of a form plugin's view and gives them back in one of
 * four forms: as indexes, row by row through a callback, as one list, or as an array. select and
 * selectToBatchDo both go through selectToDo, select with no callback and selectToBatchDo with one
 * that fills a list. selectGrid reads rows through the view's model rather than the grid's, and
 * clearSelect resets the grid's entry state.
 */
package kd.data.fsa.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分录工具类
 */
public class EntryUtil {

    /**
     * 选中行处理
     */
    public static int[] selectToDo(AbstractFormPlugin abstractFormPlugin, String entityName, Consumer<DynamicObject> consumer) {
        // The same key names both the grid control and the entry whose rows are read, so the two
        // keys must match.
        EntryGrid entryGrid =  abstractFormPlugin.getView().getControl(entityName);
        int[] selectedRow = entryGrid.getSelectRows();
        // With no callback, no rows are loaded and only the indexes come back.
        if(consumer == null) {
            return selectedRow;
        }
        IDataModel model =  entryGrid.getModel();
        for (int i = 0; i < selectedRow.length; i++) {
            // Rows reach the callback in selection order, and with nothing selected the callback
            // is never called.
            DynamicObject row = model.getEntryRowEntity(entityName, selectedRow[i]);
            consumer.accept(row);
        }
        return selectedRow;
    }
    /**
     * 选中行处理
     */
    public static  int[] selectToBatchDo(AbstractFormPlugin abstractFormPlugin, String entityName, Consumer<List<DynamicObject>> consumer) {
        List<DynamicObject> list = new ArrayList<>(16);
        // The callback runs once with the gathered list, even when the list is empty.
        int[] selectedRows = selectToDo(abstractFormPlugin, entityName,p ->  list.add(p));
        consumer.accept(list);
        return selectedRows;
    }


    /**
     * 清除选中行
     * @param abstractFormPlugin 视图对象
     * @param entityName 分录KEY
     */
    public static void clearSelect(AbstractFormPlugin abstractFormPlugin, String entityName) {
        EntryGrid entryGrid =  abstractFormPlugin.getView().getControl(entityName);
        entryGrid.clearEntryState();
    }

    /**
     * 获取表格分录当前选中行的索引数组
     * @param abstractFormPlugin 视图对象
     * @param entityName 分录键
     * @return 选择行索引数组
     */
    public static int[] select(AbstractFormPlugin abstractFormPlugin, String entityName) {
        return selectToDo(abstractFormPlugin, entityName,null);
    }


    /**
     * 获取表格当前选中行的数据行
     * @param abstractFormPlugin 视图对象
     * @param entityName 分录键
     * @return 选择行DynamicObject数组
     */
    public static DynamicObject[] selectGrid(AbstractFormPlugin abstractFormPlugin, String entityName) {
        EntryGrid entryGrid =  abstractFormPlugin.getView().getControl(entityName);
        int[] selectedRow = entryGrid.getSelectRows();
        // Slot i holds the row at selectedRow[i], so a selection of {2, 5} gives the rows at
        // indexes 2 and 5 in that order.
        DynamicObject[] returnArray = new DynamicObject[selectedRow.length];
        for (int i = 0; i < selectedRow.length; i++) {
            DynamicObject entryRowEntity = abstractFormPlugin.getView().getModel().getEntryRowEntity(entityName, selectedRow[i]);
            returnArray[i] = entryRowEntity;
        }
        return returnArray;
    }
}
