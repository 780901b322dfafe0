/*
 * Runs a five-step wizard whose steps are tabs of "wizard_tabap". Each step is a plugin
 * implementing TabStep, found on this form at initialize and keyed by tab name. Button clicks go
 * to the plugin of the current tab: a TabStepFalseMessage result stops the move and shows its
 * text, and any other result becomes the EasyModel passed to the next or previous tab. The shared
 * state is that EasyModel, kept as JSON in the page cache under "easyModel". It is created in
 * afterCreateNewData and rewritten as steps advance. Closing is blocked until the cache holds
 * "forceClose", so closing the window runs the same logic as the cancel button.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;
import kd.data.fsa.olap.Template;
import kd.data.fsa.utils.FSAJSONUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FSAEasyModelBusFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Maps a tab name to its step plugin. It is filled in initialize and read by click, nextStep
     * and showStepPage. A tab with no entry makes click show a tip and do nothing else.
     */
    Map<String, FSAEasyModelBusFormPlugin.TabStep> plugInMap;

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first step's init receives null, because the new EasyModel is only put in the cache
        // on the next line.
        showStepPage(0, null);
        EasyModel easyModel = new EasyModel();
        getPageCache().put("easyModel", FSAJSONUtils.toJsonString(easyModel));
    }

    /**
     * The position in this array is the step index used throughout. Index 4 is the tab whose init
     * also receives the view. These keys must match the tab keys of "wizard_tabap", because
     * getCurrentStep looks the selected tab up here.
     */
    private static final String[] STEP_FORM_ID = {"choose_data_source", "data_dimension_config", "table_confirm", "data_fetch", "table_preview"};

    /**
     * Called by the wizard on each step plugin. setFSAEasyModelBusFormPlugin is called once from
     * initialize, and init is called when showStepPage moves to the step's tab.
     */
    public interface BusOpera {

        void init(EasyModelMessage object);

        default void setFSAEasyModelBusFormPlugin(FSAEasyModelBusFormPlugin fsaEasyModelBusFormPlugin) {
        }

        default void clear(EasyModelMessage easyModelMessage) {
        }

    }

    /**
     * click treats any result that is not a TabStepFalseMessage as the EasyModel to carry on with.
     * A null from cancelOrRunBackstage means "ask before closing" on every step but the first.
     */
    public interface TabStep extends BusOpera {

        default EasyModelMessage previousStep(EasyModel easyModel) {
            return null;
        }

        default EasyModelMessage nextStep(EasyModel easyModel) {
            return null;
        }

        default EasyModelMessage cancelOrRunBackstage() {
            return null;
        }


        default void init(EasyModelMessage object) {

        }

        /**
         * showStepPage uses this overload only for step index 4; all other steps get the
         * one-argument init.
         */
        default void init(EasyModelMessage object, IFormView iFormView) {

        }

        default void clear(EasyModelMessage easyModelMessage) {
        }

    }

    /**
     * Flags read by the wizard. clear makes nextStep call clear on every later step and then reset
     * both flags. exitData makes previousStep write the model back to the page cache.
     */
    public static class EasyModelMessage {
        boolean exitData;
        boolean clear;

        public boolean isExitData() {
            return exitData;
        }

        public void setExitData(boolean exitData) {
            this.exitData = exitData;
        }

        public boolean isClear() {
            return clear;
        }

        public void setClear(boolean clear) {
            this.clear = clear;
        }
    }

    /**
     * A step returns this to refuse a move. For previous, next and ok, the text is shown as a tip.
     * For cancel, it is shown as a Yes/No confirm whose callback, with id "cancelConfirm", goes to
     * the step plugin rather than to this class.
     */
    public static class TabStepFalseMessage extends EasyModelMessage {
        String message;

        public TabStepFalseMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Links a step plugin's class name, matched case-insensitively, to its tab key and to the
     * buttons that tabSelected shows on that tab.
     */
    public static enum TabNameEnum {
        KEY_CHOOSE_DATA_SOURCE("FSAEasyModelDataSource", "choose_data_source", Arrays.asList(new String[]{"btncancel", "btn_next"})),
        KEY_DATA_DIMENSION_CONFIG("FSAEasyModeDimConfigFormPlugin", "data_dimension_config", Arrays.asList(new String[]{"btn_previous", "btn_next"})),
        KEY_TABLE_CONFIRM("FSAEasyModeTableConfirmFormPlugin", "table_confirm", Arrays.asList(new String[]{"btn_previous", "btnok"})),
        KEY_DATA_FETCH("FSAEasyModeQueryDataFormPlugin", "data_fetch", Collections.singletonList("enter_scheme")),
        KEY_TABLE_PREVIEW("FSAEasyModeReportFormPlugin", "table_preview", Collections.singletonList("btncancel"));

        String pluginName;
        String tabName;
        List<String> showButtonName;

        TabNameEnum(String pluginName, String tabName, List<String> showButtonName) {
            this.pluginName = pluginName;
            this.tabName = tabName;
            this.showButtonName = showButtonName;
        }

        /**
         * An unknown tab key yields an empty list, so every wizard button stays hidden.
         */
        static List<String> getList(String tabName) {
            switch (tabName) {
                case "choose_data_source":
                    return KEY_CHOOSE_DATA_SOURCE.showButtonName;
                case "data_dimension_config":
                    return KEY_DATA_DIMENSION_CONFIG.showButtonName;
                case "table_confirm":
                    return KEY_TABLE_CONFIRM.showButtonName;
                case "data_fetch":
                    return KEY_DATA_FETCH.showButtonName;
                case "table_preview":
                    return KEY_TABLE_PREVIEW.showButtonName;
                default:
                    return Collections.emptyList();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Without the "forceClose" marker the close is cancelled and a synthetic btncancel click
        // runs the cancel flow instead. That flow sets the marker before calling close again, so
        // the second close passes here.
        super.beforeClosed(e);
        String forceClose = getPageCache().get("forceClose");
        if (StringUtils.isEmpty(forceClose)) {
            e.setCancel(true);
            Control control = new Control();
            control.setKey("btncancel");
            click(new EventObject(control));
        }
    }

    @Override
    public void initialize() {
        // fsaEasyModelBusFormPlugin is the instance of this class registered on the view, looked
        // up by class name. Every step plugin receives it as a back-reference.
        FormViewPluginProxy service = this.getView().getService(FormViewPluginProxy.class);
        FSAEasyModelBusFormPlugin fsaEasyModelBusFormPlugin = (FSAEasyModelBusFormPlugin) service.getPlugin(this.getClass().getName());
        List<FSAEasyModelBusFormPlugin.TabStep> plugIns = service.getPlugIns().stream().filter(p -> p instanceof FSAEasyModelBusFormPlugin.TabStep).map(p -> (FSAEasyModelBusFormPlugin.TabStep) p).collect(Collectors.toList());
        this.plugInMap = new HashMap(plugIns.size());
        for (FSAEasyModelBusFormPlugin.TabStep plugIn : plugIns) {
            // For example, a plugin class named FSAEasyModeDimConfigFormPlugin lowercases to
            // "fsaeasymodedimconfigformplugin". That equals the lowercased pluginName of
            // KEY_DATA_DIMENSION_CONFIG, so the plugin is mapped to "data_dimension_config". A
            // plugin matching no constant gets the back-reference but no tab.
            String pluginName = plugIn.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
            plugIn.setFSAEasyModelBusFormPlugin(fsaEasyModelBusFormPlugin);
            FSAEasyModelBusFormPlugin.TabNameEnum[] values = FSAEasyModelBusFormPlugin.TabNameEnum.values();
            for (FSAEasyModelBusFormPlugin.TabNameEnum value : values) {
                if (pluginName.equals(value.pluginName.toLowerCase(Locale.ENGLISH))) {
                    this.plugInMap.put(value.tabName, plugIn);
                }
            }
        }
        // "table_preview" is always mapped to a fresh FSAEasyModeReportFormPlugin, replacing any
        // plugin found above. setFSAEasyModelBusFormPlugin is not called on this instance here.
        this.plugInMap.put("table_preview", new FSAEasyModeReportFormPlugin());
    }

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("wizard_tabap");
        tab.addTabSelectListener(this);
        // These five keys are exactly the ones handled by the switch in click.
        this.addClickListeners(new String[]{"btncancel", "btn_previous", "btn_next", "btnok", "enter_scheme"});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();

        // Only the wizard's own "busCancelConfirm" answered Yes closes the form. It sets
        // "forceClose" first so that beforeClosed lets the close through.
        if ("busCancelConfirm".equals(actionId) && MessageBoxResult.Yes == messageBoxResult) {
            this.getView().getPageCache().put("forceClose", "1");
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The step index comes from the key of the tab currently selected in "wizard_tabap".
        int currentStep = getCurrentStep();
        IFormView view = getView();
        TabStep tabStep = plugInMap.get(STEP_FORM_ID[currentStep]);
        if (tabStep == null) {
            view.showTipNotification(ResManager.loadKDString("向导无法正常显示，请联系管理员。", "FSAEasyModelBusFormPlugin_0", "data-fsa-formplugin", new Object[0]));
            return;
        }
        String easyModelJson = getPageCache().get("easyModel");
        // If no model is cached, previous, next, ok and enter_scheme return at once, but cancel
        // still runs.
        EasyModel easyModel = easyModelJson == null ? null : FSAJSONUtils.cast(easyModelJson, EasyModel.class);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_previous": {
                if (easyModel == null) {
                    return;
                }
                EasyModelMessage data = tabStep.previousStep(easyModel);
                if (data instanceof TabStepFalseMessage) {
                    showFalseMessage((TabStepFalseMessage) data);
                } else {
                    // The step's result, cast to EasyModel, becomes the model given to the
                    // previous tab.
                    previousStep(currentStep, (EasyModel) data);
                }
            }
            break;
            case "btnok":
            // btnok (shown on "table_confirm") and btn_next both advance one step through the
            // current plugin's nextStep.
            case "btn_next": {
                if (easyModel == null) {
                    return;
                }
                EasyModelMessage data = tabStep.nextStep(easyModel);
                if (data instanceof TabStepFalseMessage) {
                    showFalseMessage((TabStepFalseMessage) data);
                } else {
                    nextStep(currentStep, (EasyModel) data);
                }
            }
            break;
            case "btncancel": {
                // Cancel has three outcomes. A TabStepFalseMessage lets the step plugin handle a
                // confirm. A null result on any step after the first asks the wizard's own
                // confirm. Anything else closes immediately.
                EasyModelMessage data = tabStep.cancelOrRunBackstage();
                if (data instanceof TabStepFalseMessage) {
                    TabStepFalseMessage message = (TabStepFalseMessage) data;
                    view.showConfirm(message.getMessage(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("cancelConfirm", (IFormPlugin) tabStep));
                } else {
                    // For example, cancelling on step 0 closes without asking, and so does a
                    // non-null, non-false result on step 3.
                    if (currentStep > 0 && data == null) {
                        view.showConfirm(ResManager.loadKDString("检测到您有更改的内容，是否直接退出，若退出，将丢失这些更改。", "FSAEasyModelBusFormPlugin_1", "data-fsa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener("busCancelConfirm", this));
                    } else {
                        view.getPageCache().put("forceClose", "1");
                        view.close();
                    }
                }

            }
            break;
            case "enter_scheme": {
                if (easyModel == null) {
                    return;
                }
                // Opens the data scheme form for the model's dataSchemeId in a new main tab,
                // flagged as coming from the easy mode. Its right flag comes from the permission
                // check.
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setPkId(easyModel.getDataSchemeId());
                baseShowParameter.setFormId("fsa_data_scheme");
                baseShowParameter.setCustomParam("easyModeSource", Boolean.TRUE);
                baseShowParameter.setHasRight(FSAPermissionUtil.hasSpecificPerm("fsa_easy_mode", "23TJUJAFMP3U"));
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(baseShowParameter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances to the next tab. When the model's clear flag is set, every later step clears its
     * data first, and both flags are reset so the cached model does not trigger this again.
     */
    private void nextStep(int currentStep, EasyModel easyModel) {
        if (easyModel.isClear()) {
            // followUpProcess reads the tab that is still selected, that is, the step being left,
            // because showStepPage runs only afterwards. For example, from step 1 it clears
            // "table_confirm", "data_fetch" and "table_preview".
            String[] tabNames = followUpProcess();
            for (String tabName : tabNames) {
                TabStep tabStep = plugInMap.get(tabName);
                if (tabStep != null) {
                    tabStep.clear(easyModel);
                }
            }
            easyModel.setExitData(false);
            easyModel.setClear(false);

        }
        int lastIndex = STEP_FORM_ID.length - 1;
        // The index is clamped at the last step, so advancing from step 4 re-shows step 4.
        int step = currentStep < lastIndex ? currentStep + 1 : lastIndex;
        getPageCache().put("easyModel", JSON.toJSONString(easyModel));
        showStepPage(step, easyModel);
    }

    /**
     * Moves back one tab, clamped at 0. The cache is updated only when exitData is set. Otherwise
     * the cache keeps the model from the last forward move, while the returned model is still
     * passed to the previous step's init.
     */
    private void previousStep(int currentStep, EasyModel easyModel) {
        if (easyModel.isExitData()) {
            getPageCache().put("easyModel", JSON.toJSONString(easyModel));
        }
        int step = currentStep > 0 ? currentStep - 1 : 0;
        showStepPage(step, easyModel);
    }

    private void showFalseMessage(TabStepFalseMessage tabStepFalseMessage) {
        getView().showTipNotification(tabStepFalseMessage.getMessage());
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        IFormView view = getView();
        String subTabKey = tabSelectEvent.getTabKey();

        // Every wizard button is hidden first, then only the tab's own buttons are shown. For
        // example, "data_fetch" shows only enter_scheme.
        view.setVisible(Boolean.FALSE, new String[]{"btn_next", "btncancel", "btn_previous", "btnok", "enter_scheme"});
        List<String> showButtonList = TabNameEnum.getList(subTabKey);
        showButtonList.forEach(p -> view.setVisible(Boolean.TRUE, new String[]{p}));
    }

    private int getCurrentStep() {
        Tab tab = this.getControl("wizard_tabap");
        String currentTab = tab.getCurrentTab();
        // Gives -1 when the selected tab key is not in STEP_FORM_ID.
        return ArrayUtils.indexOf(STEP_FORM_ID, currentTab);
    }

    /**
     * Lists the tab names after the current step. For example, step 2 gives "data_fetch" and
     * "table_preview", and the last step gives an empty array.
     */
    private String[] followUpProcess() {
        int currentStep = getCurrentStep();
        if (currentStep == STEP_FORM_ID.length - 1) {
            return new String[0];
        }
        return Arrays.copyOfRange(STEP_FORM_ID, currentStep + 1, STEP_FORM_ID.length);
    }

    /**
     * Selects and activates the tab for stepIndex, which must be within 0 to 4, and then
     * initialises its plugin, if one is mapped, with the given model.
     */
    private void showStepPage(int stepIndex, EasyModel data) {
        String stepName = STEP_FORM_ID[stepIndex];
        Tab tab = this.getControl("wizard_tabap");
        tab.selectTab(stepName);
        tab.activeTab(stepName);
        FSAEasyModelBusFormPlugin.TabStep tabStep = this.plugInMap.get(stepName);
        if (tabStep != null) {
            if (stepIndex == 4) {
                tabStep.init(data, this.getView());
            } else {
                tabStep.init(data);
            }
        }
    }


    /**
     * The wizard's shared state. It passes between requests only as JSON in the page cache, and
     * carries the clear and exitData flags inherited from EasyModelMessage.
     */
    public static class EasyModel extends EasyModelMessage {
        Long moduleId;
        String moduleName;
        Long scenarioMemberId;
        Long cslScheme;
        String cslSchemeName;
        Long templateId;
        String templateName;
        String templateNumber;
        List<FSAEasyModelBusFormPlugin.DimFilter> dimFilters;
        Long dataCollectionId;
        Long syncParamId;
        Long dataSchemeId;

        String tableName;
        String tableNumber;
        Boolean ignoreDimNull;
        Boolean superLongData;
        String timeFormatString;
        Template template;

        public Template getTemplate() {
            return template;
        }

        public void setTemplate(Template template) {
            this.template = template;
        }

        public Long getModuleId() {
            return moduleId;
        }

        public void setModuleId(Long moduleId) {
            this.moduleId = moduleId;
        }


        public Long getScenarioMemberId() {
            return scenarioMemberId;
        }

        public void setScenarioMemberId(Long scenarioMemberId) {
            this.scenarioMemberId = scenarioMemberId;
        }

        public Long getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(Long cslScheme) {
            this.cslScheme = cslScheme;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }

        public String getTemplateNumber() {
            return templateNumber;
        }

        public void setTemplateNumber(String templateNumber) {
            this.templateNumber = templateNumber;
        }

        public List<FSAEasyModelBusFormPlugin.DimFilter> getDimFilters() {
            return dimFilters;
        }

        public void setDimFilters(List<FSAEasyModelBusFormPlugin.DimFilter> dimFilters) {
            this.dimFilters = dimFilters;
        }

        public Long getDataCollectionId() {
            return dataCollectionId;
        }

        public void setDataCollectionId(Long dataCollectionId) {
            this.dataCollectionId = dataCollectionId;
        }

        public Long getSyncParamId() {
            return syncParamId;
        }

        public void setSyncParamId(Long syncParamId) {
            this.syncParamId = syncParamId;
        }

        public Long getDataSchemeId() {
            return dataSchemeId;
        }

        public void setDataSchemeId(Long dataSchemeId) {
            this.dataSchemeId = dataSchemeId;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getTableNumber() {
            return tableNumber;
        }

        public void setTableNumber(String tableNumber) {
            this.tableNumber = tableNumber;
        }

        public Boolean getIgnoreDimNull() {
            return ignoreDimNull;
        }

        public void setIgnoreDimNull(Boolean ignoreDimNull) {
            this.ignoreDimNull = ignoreDimNull;
        }

        public Boolean getSuperLongData() {
            return superLongData;
        }

        public void setSuperLongData(Boolean superLongData) {
            this.superLongData = superLongData;
        }

        public String getTimeFormatString() {
            return timeFormatString;
        }

        public void setTimeFormatString(String timeFormatString) {
            this.timeFormatString = timeFormatString;
        }

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getCslSchemeName() {
            return cslSchemeName;
        }

        public void setCslSchemeName(String cslSchemeName) {
            this.cslSchemeName = cslSchemeName;
        }
    }


    /**
     * One dimension's filter within EasyModel: the dimension's id, name and number, its filterMode
     * text, and the members it selects.
     */
    public static class DimFilter {
        Long id;
        String name;
        String number;
        String filterMode;
        List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilters;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getFilterMode() {
            return filterMode;
        }

        public void setFilterMode(String filterMode) {
            this.filterMode = filterMode;
        }

        public List<FSAEasyModelBusFormPlugin.MemberFilter> getMemberFilters() {
            return memberFilters;
        }

        public void setMemberFilters(List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilters) {
            this.memberFilters = memberFilters;
        }
    }


    /**
     * One selected dimension member, identified by id, name, number and longNumber.
     */
    public static class MemberFilter {
        Long id;
        String name;
        String number;
        String longNumber;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getLongNumber() {
            return longNumber;
        }

        public void setLongNumber(String longNumber) {
            this.longNumber = longNumber;
        }
    }

}
