/*
 * Lets the user name and code the data table for one sync parameter, then creates it. init fills
 * the name and number fields from the sync parameter's current table, or else from collection and
 * parameter names. On OK, createTable validates both fields and checks whether the formatted
 * number already exists as an entity; it then asks to overwrite, asks to replace the sync
 * parameter's old table, refuses, or creates directly. Confirmed answers arrive in
 * confirmCallBack. Every path that creates goes through returnData, which builds the table, stores
 * its name and number on the fsa_syncparam record and returns them to the parent.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.utils.FSATableUtil;

/***
 * @Description: 表名称设置
 *
 */
public class FSANumberNameConfigFormPlugin extends AbstractFormPlugin{

    /**
     * Callback ids that tie each confirm dialog raised in createTable to its branch in
     * confirmCallBack.
     */
    private static final String SAVE_CONFIRM = "save confirm";

    private static final String OVERWRITE_CONFIRM = "overwrite confirm";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding, so the defaulted name and number are already in the model when the
        // form first appears.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                createTable();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes does nothing and leaves the form open for new input.
        if (MessageBoxResult.Yes==messageBoxResult) {
            switch (actionId) {
                case SAVE_CONFIRM:
                    IFormView view = getView();
                    // The drop uses the table name and number passed in by the parent, not the
                    // value loaded from fsa_syncparam in createTable, and it is skipped when no
                    // number was passed.
                    Long syncParamId = (Long)view.getFormShowParameter().getCustomParam("syncparam_id");
                    String tableName = (String)view.getFormShowParameter().getCustomParam("tablename");
                    String tableNumber = (String)view.getFormShowParameter().getCustomParam("tablenumber");
                    if (StringUtils.isNotEmpty(tableNumber)) {
                        FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Drop_Table_Task,
                                tableNumber, tableName, false);
                    }
                    // An empty map makes returnData create without overwriting, since a missing
                    // overWriteStr parses as false.
                    this.returnData(new HashMap<>());
                    break;

                case OVERWRITE_CONFIRM:
                    Map<String, String> returnValue = new HashMap<>();
                    // Only this path creates with overwrite set, for the case where the entered
                    // number is the sync parameter's own existing table.
                    returnValue.put("overWriteStr", "true");
                    this.returnData(returnValue);
                    break;
                default:
            }
        }
    }

    /**
     * @Description: 在输入目标表名称后，点击按钮创建表
     *
     */
   private void createTable() {
        IDataModel model = this.getModel();
        IFormView view =getView();

        String inputTableName = (String)model.getValue("name");
        // A name of exactly 19 characters passes; only empty or longer names are rejected.
        if (StringUtils.isEmpty(inputTableName) || inputTableName.length() > 19) {
            view.showTipNotification(ResManager.loadKDString("表名长度需要小于19，请重新输入",
                    "FSANumberNameConfigFormPlugin_1", "data-fsa-formplugin"));
            return;
        }
        String inputTableNumber = (String)model.getValue("number");
        if (this.numVerify(inputTableNumber)==false) {
            return;
        }

        long id = (Long)view.getFormShowParameter().getCustomParam("syncparam_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id , "fsa_syncparam");
        String originTableNumber = dynamicObject.getString("tablenumber");

        // Existence is checked on the lowercased, formatted entity name, not on the raw number.
        if (MetadataDao.checkNumber(this.formatForm(inputTableNumber))) {
            // A case-insensitive match with the stored number means the existing entity is this
            // sync parameter's own table, so overwriting is offered; any other existing entity
            // blocks the save.
            if (inputTableNumber.equalsIgnoreCase(originTableNumber)) {
                view.showConfirm(String.format(ResManager.loadKDString("当前同步参数已有数据表[%s]，保存将会覆盖已有数据表，是否继续？",
                                "FSANumberNameConfigFormPlugin_2", "data-fsa-formplugin"),inputTableNumber),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(OVERWRITE_CONFIRM,
                                this));
            } else {
                view.showTipNotification(ResManager.loadKDString("已存在编码相同的数据表，请重新输入",
                        "FSANumberNameConfigFormPlugin_3", "data-fsa-formplugin"));
           }
        } else {
            // The new number is free, but the sync parameter already owns a table that still
            // exists, so replacing it needs confirmation; SAVE_CONFIRM then drops the old table
            // before creating the new one.
            if (StringUtils.isNotEmpty(originTableNumber) && MetadataDao.checkNumber(this.formatForm(originTableNumber))) {
                view.showConfirm(ResManager.loadKDString("保存将会覆盖已有数据表，是否继续？",
                                "FSANumberNameConfigFormPlugin_4", "data-fsa-formplugin"),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(SAVE_CONFIRM,
                                this));

            } else {
                // No conflict at all, so the table is created straight away without overwrite.
                Map<String, String> returnValue = new HashMap<>();
                this.returnData(returnValue);
            }

        }
   }
   /**
     * @Description: 初始化表名称和表编码
     *
     */
  private void init() {
      IDataModel model = this.getModel();
      IFormView view = getView();
      FormShowParameter originFsp = view.getFormShowParameter();
      String tableName = (String)originFsp.getCustomParam("tablename");
      String tableNumber = (String)originFsp.getCustomParam("tablenumber");
      if (StringUtils.isEmpty(tableName)) {
          // Defaults join the two custom parameters with an underscore; for example,
          // collectionName "sales" and synParamName "daily" give "sales_daily". An over-long
          // result is still set, only with a warning.
          tableName = originFsp.getCustomParam("collectionName") + "_" +
                  originFsp.getCustomParam("synParamName");
          if (tableName.length()>19) {
              view.showTipNotification(ResManager.loadKDString("生成的表名称长度超过19个字符，请手动修改",
                      "FSANumberNameConfigFormPlugin_5", "data-fsa-formplugin"));
          }
      }
      model.setValue("name", tableName);
      if (StringUtils.isEmpty(tableNumber)) {
          tableNumber = originFsp.getCustomParam("collectionNum") + "_" +
                  originFsp.getCustomParam("synParamNum");
          if (tableNumber.length()>19) {
              view.showTipNotification(ResManager.loadKDString("生成的表编码长度超过19个字符，请手动修改",
                      "FSANumberNameConfigFormPlugin_6", "data-fsa-formplugin"));
          }
      }
      model.setValue("number", tableNumber);
  }
    /**
     * @Description: 点击确定后返回父页面输入的表名称
     * @Peremeters: [returnValue]
     *
     */
  private void returnData(Map<String, String> returnValue){
      IDataModel model = this.getModel();
      IFormView view =getView();

      // 根据返回的目标表和表名称生成表
      String tableNumber = (String)model.getValue("number");
      String tableName = (String)model.getValue("name");
      Long syncParamId = (Long)view.getFormShowParameter().getCustomParam("syncparam_id");

      // overWriteStr is read from the map, and a missing key parses as false.
      boolean success = FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task,
              tableNumber, tableName,
              Boolean.parseBoolean(returnValue.get("overWriteStr")));
      // On failure the record is not updated and the form stays open, so the user can retry.
      if (!success) {
          view.showErrorNotification(String.format(ResManager.loadKDString("数据表[%s]创建失败",
                  "FSANumberNameConfigFormPlugin_0", "data-fsa-formplugin"), tableName));
      } else {
          // Reloads the fsa_syncparam record by id and saves the new table name and number on it.
          DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
          syncParam.set("tablename", tableName);
          syncParam.set("tablenumber",tableNumber);
          SaveServiceHelper.update(syncParam);

          // The same map, possibly already holding overWriteStr, goes back to the parent with the
          // table fields added and res set to "true".
          returnValue.put("tablename", tableName);
          returnValue.put("tablenumber", tableNumber);
          returnValue.put("res", "true");
          view.returnDataToParent(returnValue);
          view.close();
      }

  }

    //校验编码
    private boolean numVerify(String inputNumber){

        // Upper case and an empty number are rejected; 19 characters is still accepted.
        if(!inputNumber.matches("[0-9a-z_]+")
                || inputNumber.length() > 19
        ){
            getView().showTipNotification(ResManager.loadKDString("编码只能包含小写字母、数字和下划线，且字符数小于19。请重新输入","FSANumberNameConfigFormPlugin_7","data-fsa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * @Description: 格式化表编码
     * @Peremeters: [tableNumber]
     * @Return: java.lang.String
     *
     */
    private String formatForm(String tableNumber){
        // Lowercases first because the stored origin number passed in from createTable has not
        // gone through the lowercase rule that numVerify applies to input.
        return FSACommonConstant.buildEntityName(tableNumber.toLowerCase());
    }
}
