/*
 * Fills the field-mapping grid when a new mapping form opens, using the data collection whose id
 * arrives in the "datacollection" custom parameter. The parent view's "stepconfig" values supply
 * the inputs. Row 0 holds the file step JSON, whose column list becomes the options of the
 * "file_srcfield" combo. Row 1 holds a saved mapping plus time pattern, which, when present, sets
 * "timeformat" and drives the source field and default value for each dimension. Otherwise source
 * fields are guessed by matching column names. One "mapping_entry" row is built per dimension of
 * the collection's "dataentryentity" and inserted in one batch.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.fsa.model.file.FSAFieldMappingModel;
import kd.data.fsa.model.file.FSAFieldMappingWithTimePatternModel;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

public class FSAFieldMappingFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Long collectionId = (Long) view.getFormShowParameter().getCustomParam("datacollection");
        DynamicObject dataCol = BusinessDataServiceHelper.loadSingle(collectionId, "fsa_data_collection");
        // If no collection is found for the id, nothing is filled: no combo options, no time
        // format and no rows.
        if (dataCol != null) {
            IDataModel model = this.getModel();

            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();

            String fileStepConfig = (String) parentModel.getValue("stepconfig", 0);
            FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(fileStepConfig, FSAFileInfoModel.class);
            List<String> nameList = null;
            if (fileInfoModel != null) {
                nameList = fileInfoModel.getColumnList();
                /**
                 * 获取文件下拉列表
                 */
                List<ComboItem> comboItems = new LinkedList<>();
                for (String name : nameList) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(name));
                    item.setValue(name);
                    item.setItemVisible(true);
                    comboItems.add(item);
                }
                // Caption and value are both the column name, so a selected option, and any source
                // field set on a row, is the raw column name.
                ComboEdit cb = this.getControl("file_srcfield");
                cb.setComboItems(comboItems);
            }

            // On a new configuration this value is empty, so modelList stays null and rows fall
            // through to the name-matching branch below.
            String fieldMappingWithTimePatternConfig = (String) parentModel.getValue("stepconfig", 1);
            List<FSAFieldMappingModel> modelList = null;
            if (StringUtils.isNotEmpty(fieldMappingWithTimePatternConfig)) {
                FSAFieldMappingWithTimePatternModel fieldMappingWithTimePatternModel = JSON.parseObject(fieldMappingWithTimePatternConfig,
                        new TypeReference<FSAFieldMappingWithTimePatternModel>() {
                        });
                if (fieldMappingWithTimePatternModel != null) {
                    /**
                     * 设置时间格式
                     */
                    model.setValue("timeformat", fieldMappingWithTimePatternModel.getTimePattern());
                    modelList = fieldMappingWithTimePatternModel.getFieldMappingModelList();
                }
            }

            // The batch insert runs between beginInit and endInit, and the entry is refreshed with
            // updateView only after endInit.
            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
            abstractModel.beginInit();
            /**
             * 设置字段映射
             */
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField("paramfield_name");
            tvs.addField("paramfield_number");
            tvs.addField("dimension_type");
            tvs.addField("data_type");
            tvs.addField("file_srcfield");
            tvs.addField("default_value");

            DynamicObjectCollection dataEntryEntity = dataCol.getDynamicObjectCollection("dataentryentity");
            for (DynamicObject entity : dataEntryEntity) {
                String dimName = entity.getString("dimname");
                String dimNumber = entity.getString("dimnumber");
                String dimType = entity.getString("dimtype");
                String dataType = entity.getString("dimdatatype");
                String fileSrcField = null;
                String defaultValue = null;
                // 如果是编辑页面，则需要回写保存时的字段映射配置
                if (!CollectionUtils.isEmpty(modelList)) {
                    for (FSAFieldMappingModel fmm : modelList) {
                        Object[] objArr = fmm.getV();
                        if (dimNumber.equalsIgnoreCase((String) objArr[0])) {
                            fileSrcField = (String) objArr[1];
                            defaultValue = (String) objArr[2];
                        }
                    }
                } else if (null != nameList && !nameList.isEmpty()) {
                    for (String srcField : nameList) {
                        if (dimName.equalsIgnoreCase(srcField) ||
                                dimNumber.equalsIgnoreCase(srcField)) {
                            fileSrcField = srcField;
                        }
                    }
                }
                tvs.addRow(new Object[] {dimName, dimNumber, dimType, dataType, fileSrcField, defaultValue});
            }
            abstractModel.batchCreateNewEntryRow("mapping_entry", tvs);

            abstractModel.endInit();

            view.updateView("mapping_entry");
        }
    }


}
