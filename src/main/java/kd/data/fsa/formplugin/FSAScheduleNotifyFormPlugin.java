/*
 * Drives a schedule notification form: it fills the "snotifytype" combo with the enabled message
 * channels and keeps the field's comma-separated value within them. setMsgChannelItem rebuilds
 * both the combo items and the shared enableTypes set, and it runs before afterBindData and at the
 * start of afterCreateNewData, because the filtering reads that set. New data is preset from
 * msg_template rows for "sch_schedule". Clicking "smsgcontent" opens a modal editor, and
 * closedCallBack writes the edited text back when the action id is TEMPLATECALLBACK.
 */
package kd.data.fsa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class FSAScheduleNotifyFormPlugin  extends AbstractFormPlugin {
    /**
     * Action id handed to the CloseCallBack in click and compared in closedCallBack; both places
     * must use this same value or the returned content is ignored.
     */
    private static final String TEMPLATECALLBACK = "templateCallBack";
    /**
     * Filled anew by setMsgChannelItem for this form. afterBindData filters against it, so it must
     * be populated first, which beforeBindData does.
     */
    private final Set<String> enableTypes = new HashSet(5);


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the combo items and enableTypes here so that afterBindData, which runs next,
        // filters against the current enabled channels.
        setMsgChannelItem();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置通知方式
        IDataModel model = getModel();

        String notifyType =(String)  model.getValue("snotifytype");
        // An empty or null value is left as is, and the dirty flag is not reset in that case.
        if (StringUtils.isNotEmpty(notifyType)){
            // Keeps only pieces that are enabled channel numbers; for example "sms,,email,wechat"
            // with wechat disabled becomes "sms,email", and the empty piece is dropped.
            String[] types = notifyType.split(",");
            List<String> effectTypes = new ArrayList<>(types.length);
            for (String type :types){
                if (enableTypes.contains(type) && StringUtils.isNotEmpty(type)){
                    effectTypes.add(type);
                }
            }
            model.setValue("snotifytype",String.join(",",effectTypes));
            // The rewrite is not a user edit, so the model's changed flag is cleared again.
            model.setDataChanged(false);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Combo items must exist before the preset value below is set.
        setMsgChannelItem();
        Map<String,String> msgTemplateMap = new HashMap<>(16);
        // Loads the templates registered for the "sch_schedule" entity, ordered by creation date
        // ascending.
        QFilter filter = new QFilter("msgentity", "=","sch_schedule");
        DynamicObjectCollection templateCol = QueryServiceHelper.query("msg_template",
                "msgtype,msgchannel,msgtemplate", filter.toArray(), "createdate asc");
        // With no templates the map stays empty, so below snotifytype is set to null and
        // smsgcontent to "".
        if (templateCol == null || templateCol.isEmpty()){
            //暂无消息模板
        }else {
            Set<String> notifyTypeSets = new HashSet<>(10);
            for (DynamicObject dynamicObject : templateCol) {
                String msgChannel = dynamicObject.getString("msgchannel");
                // Every row overwrites "smsgcontent", so the content of the last row (the most
                // recently created template) is the one kept.
                String msgTemplate = dynamicObject.getLocaleString("msgtemplate").getLocaleValue();
                // The set drops duplicate channels, so the joined value follows HashSet iteration
                // order, not template order.
                notifyTypeSets.add(msgChannel);
                msgTemplateMap.put("smsgcontent",msgTemplate);
            }
            msgTemplateMap.put("snotifytype", String.join(",",notifyTypeSets));
        }
        IDataModel model = getModel();
        String msgContent = msgTemplateMap.get("smsgcontent");
        model.setValue("snotifytype",msgTemplateMap.get("snotifytype"));
        model.setValue("smsgcontent",msgContent == null ? "":msgContent);
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the content field for click events, so click below is reached for it.
        this.addClickListeners(new String[]{"smsgcontent"});
    }

    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The key is lowercased before comparison, so a control key in any case matches
        // "smsgcontent".
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("smsgcontent".equals(key)) {
            //打开消息内容的富文本编辑框
            FormShowParameter parameter = new FormShowParameter();
            // Opens the editor modally, passing the current content as "value" and the fields it
            // may insert as a JSON array string.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            String msgContent = (String) model.getValue("smsgcontent");
            parameter.setFormId("sch_msg_content");
            parameter.setCaption(ResManager.loadKDString("消息内容编辑", "FSAScheduleNotifyFormPlugin_0",
                    "data-fsa-formplugin", new Object[0]));
            parameter.setCustomParam("entityNumber", "sch_schedule");
            parameter.setCustomParam("FROM", "task");
            parameter.setCustomParam("value", msgContent);
            parameter.setCustomParam("isInclude", "true");
            parameter.setCustomParam("includeFields", SerializationUtils.toJsonString(Arrays.asList( new String[]{"number","name", "starttime", "endtime"})));
            parameter.setCloseCallBack(new CloseCallBack(this, TEMPLATECALLBACK));
            view.showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // No returned data, for example when the editor closes without returning, leaves the field
        // unchanged.
        if (TEMPLATECALLBACK.equals(actionId) && returnData != null) {
            //消息内容返回
            Map<String,Object> dataMap = (Map<String, Object>) returnData;
            // The return data is cast to a map, and only its "customSubject" entry is used as the
            // new content.
            String content = (String) dataMap.get("customSubject");
            this.getModel().setValue("smsgcontent",content);
        }

    }

    private void setMsgChannelItem(){
        //系统消息配置
        Map<Object, DynamicObject> channelMap = BusinessDataServiceHelper.loadFromCache(
                "msg_channel",
                "id,number,name,enable",
                null);
        List<ComboItem> comboItemList = new ArrayList<>(5);
        // Cleared on each call so that repeated calls do not keep channels that have since been
        // disabled.
        enableTypes.clear();

        // With no channels the combo ends up with an empty item list and enableTypes stays empty.
        if ((channelMap == null) || (channelMap.isEmpty())) {

        }else {
            Collection<DynamicObject> channels = channelMap.values();
            DynamicObject channelDo;
            OrmLocaleValue name;
            String number;
            boolean enable;
            for (Iterator<DynamicObject> iterator = channels.iterator(); iterator.hasNext(); ) {
                channelDo = iterator.next();
                name = (OrmLocaleValue) channelDo.get("name");
                number = channelDo.getString("number");
                enable = channelDo.getBoolean("enable");
                // Only enabled channels are offered, and "sysnotice" is excluded in any letter
                // case.
                if ((enable) && (!"sysnotice".equalsIgnoreCase(number))) {
                    //系统消息不需要配置给用户
                    enableTypes.add(number);
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(number);
                    // If the channel has no name, the caption falls back to the channel number.
                    comboItem.setCaption(new LocaleString(name != null ? name.getLocaleValue() : number));
                    comboItemList.add(comboItem);
                }
            }
        }
        ComboEdit combo = (ComboEdit) this.getControl("snotifytype");
        combo.setComboItems(comboItemList);
    }
}
