/*
 * Backs the financial indicator bill form. It locks fields for existing or preset indicators and
 * opens the formula editor modally with a tree of report items for the chosen report types. On
 * return it writes the formula back and rebuilds the referenced-report entry. The rpttype change
 * handler and confirmCallBack cooperate through the userEdit page cache flag, so restoring the old
 * type after a No answer does not prompt a second time. Item numbers travel as tree node ids into
 * the bracketed tokens of calcformular, and createRptEnt parses them back out to look up item ids
 * and report types.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.constants.IDataCommonConstant;
import kd.data.fsa.model.rpt.config.FSABaseStdRptIndicator;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * <p/>
 * 财务指标(单据)表单插件类
 *
 */
public class FSARptIndicatorsFormPlugin extends AbstractFormPlugin {

    /**
     * 注册监听器
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("calcformular_btn");
    }

    /**
     * 绑定数据
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String number = (String)model.getValue("number");
        // Once a number exists it stays fixed on this form.
        if (StringUtils.isNotEmpty(number)) {
            // 如果存在编号，不允许修改
            view.setEnable(false, "number");
        }
        String rptItemSrcType = (String)model.getValue("rptitemsrctype");
        // rptitemsrctype 0 marks a preset indicator, the same value the list plugin checks before
        // deletion; disabling bar_save also stops such a record from being saved here.
        if ("0".equals(rptItemSrcType)) {
            // 预置财务指标的编码、名称、报表类型与公式不可以修改，且不可保存
            view.setEnable(false, "number", "name", "rpttype", "calcformular_btn", "bar_save");
        }
    }

    /**
     * 点击事件
     *
     * @param evt 参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        String actionKey = ctlSource.getKey();
        switch (actionKey) {
            case "calcformular_btn":
                this.showCalculateForm();
                break;
            default:
                // nothing to do
                break;
        }
    }

    /**
     * 属性改变
     *
     * @param e 属性改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a report type change is handled, and only when both formula strings already hold
        // text; if either is empty the type switches without a prompt.
        if ("rpttype".equalsIgnoreCase(e.getProperty().getName())) {
            IDataModel model = this.getModel();
            // 已经输入了公式编辑信息，需要进行弹出框提醒（清除公式编辑）
            String displayFormular = (String)model.getValue("displayformular");
            String calculateFormular = (String)model.getValue("calcformular");
            if (StringUtils.isNotEmpty(displayFormular) && StringUtils.isNotEmpty(calculateFormular)) {
                String userEditFlag = this.getPageCache().get("userEdit");
                // userEdit is 1 only while confirmCallBack restores the old type after a No
                // answer, so that programmatic change skips the prompt. The flag is removed right
                // after in either case, so the next user change prompts again.
                if (!"1".equals(userEditFlag)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("切换报表类型，指标公式定义将被清除，是否确认操作？",
                                    "FSARptIndicatorsFormPlugin_6", "data-fsa-formplugin",
                                    new Object[0])
                            , null,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("callbackRemove", this),
                            null,
                            (String)e.getChangeSet()[0].getOldValue());
                }
                this.getPageCache().remove("userEdit");
            }
        }
    }

    /**
     * 确认回调
     *
     * @param messageBoxClosedEvent 消息框关闭事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("callbackRemove".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            IDataModel model = this.getModel();
            // Yes keeps the new type and clears formula, display text and description together,
            // since the formula's items were picked under the previous types.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                model.setValue("displayformular", "");
                model.setValue("calcformular", "");
                model.setValue("description", "");
            } else {
                // The flag must be set before the setValue below, because that rpttype change
                // re-enters propertyChanged and the flag is what suppresses a second confirm.
                this.getPageCache().put("userEdit", "1");
                // 将原来的值填充
                String oldRptType = messageBoxClosedEvent.getCustomVaule();
                model.setValue("rpttype", oldRptType);
            }
        }
    }

    /**
     * 显示公式定义页面
     */
    private void showCalculateForm() {
        IDataModel model = this.getModel();
        String checkedTypes = (String)model.getValue("rpttype");
        // The editor is not opened until a report type is chosen, since its tree is built from
        // those types.
        if (StringUtils.isEmpty(checkedTypes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写报表类型",
                    "FSARptIndicatorsFormPlugin_0", "data-fsa-formplugin",
                    new Object[0]));
        } else {
            // 组装(装载)公式对象
            FSABaseStdRptIndicator rptIndicator = new FSABaseStdRptIndicator();
            rptIndicator.setDescription((String)model.getValue("description"));
            rptIndicator.setCalcFormular((String)model.getValue("calcformular"));
            rptIndicator.setDisplayFormular((String)model.getValue("displayformular"));
            // 显示公式定义主页
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fsa_rptformula_edit");
            // The editor reads formula_json in afterCreateNewData and treenodes in afterBindData;
            // rpttype is passed along as well.
            showParameter.getCustomParams().put("formula_json", FSAJSONUtils.toJsonString(rptIndicator));
            showParameter.getCustomParams().put("rpttype", model.getValue("rpttype"));
            // The action id close_fsa_rptformula_edit is matched in closedCallBack to apply the
            // editor's result.
            showParameter.setCloseCallBack(new CloseCallBack(this, "close_fsa_rptformula_edit"));
            // The root node has id root, and each type node names root as its parent, so the
            // editor can rebuild the hierarchy from the serialized tree.
            TreeNode root = new TreeNode("", "root",
                    ResManager.loadKDString("财务指标", "FSARptIndicatorsFormPlugin_1",
                            "data-fsa-formplugin",
                            new Object[0]), true);
            root.setIsOpened(true);
            // rpttype is read as a comma-delimited multi-select value with delimiters at both
            // ends. For example, ,0,2, is cut to 0,2 by dropping the first character and
            // everything from the last comma, then split into 0 and 2. A value without any comma
            // sends only the bare root.
            if (checkedTypes.indexOf(',') > -1) {
                // 获取可供选择类型与创建对应的树节点信息
                String typesStr = checkedTypes.substring(1, checkedTypes.lastIndexOf(','));
                String[] typeArray = typesStr.split(",");
                for (String type : typeArray) {
                    TreeNode typeNode = null;
                    // Type codes 0, 1 and 2 map to balance sheet, income statement and cash flow
                    // statement nodes; any other code gets no node.
                    switch (type) {
                        case "0":
                            typeNode = new TreeNode("root", type,
                                    ResManager.loadKDString("资产负债表",
                                            "FSARptIndicatorsFormPlugin_2",
                                            "data-fsa-formplugin", new Object[0]), true);
                            break;
                        case "1":
                            typeNode = new TreeNode("root", type,
                                    ResManager.loadKDString("利润表", "FSARptIndicatorsFormPlugin_3",
                                            "data-fsa-formplugin", new Object[0]),
                                    true);
                            break;
                        case "2":
                            typeNode = new TreeNode("root", type,
                                    ResManager.loadKDString("现金流量表",
                                            "FSARptIndicatorsFormPlugin_4",
                                            "data-fsa-formplugin", new Object[0]),
                                    true);
                            break;
                        default:
                            // nothing to do
                            break;
                    }

                    // Each type node is filled with its items before it is attached to the root.
                    if (typeNode != null) {
                        // 初始化子节点信息
                        this.initChildTreeNode(type, typeNode);

                        root.addChild(typeNode);
                    }
                }
            }
            showParameter.getCustomParams().put("treenodes", FSAJSONUtils.toJsonString(root));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * 对话框关闭回调
     *
     * @param closedCallBackEvent 对话框关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "close_fsa_rptformula_edit":
                // 将关闭对话框的返回值反序列化为 FSABaseStdRptIndicator对象，并设置其字段值到界面
                FSABaseStdRptIndicator rptIndicator = FSAJSONUtils.cast(
                        (String)closedCallBackEvent.getReturnData(),
                        FSABaseStdRptIndicator.class);
                // When the cast yields no indicator, the form is left unchanged.
                if (rptIndicator != null) {
                    IDataModel model = this.getModel();
                    // The three fields are copied back first; the referenced-report entry is then
                    // derived from the new calculation formula.
                    model.setValue("displayformular", rptIndicator.getDisplayFormular());
                    model.setValue("calcformular", rptIndicator.getCalcFormular());
                    model.setValue("description", rptIndicator.getDescription());
                    // 公式编辑器关闭之后，需要将界面’引用指标引用报表数量‘与’引用报表‘显示。
                    this.createRptEnt(rptIndicator.getCalcFormular());
                }
                break;
            default:
                // nothing to do
                break;
        }
    }

    /**
     * "指标引用报表"创建
     * <p>主要包含：指标引用报表数量与“指标引用报表”entity的创建</p>
     *
     * @param calculate 指标引用的公式(包含财务指标)
     */
    private void createRptEnt(String calculate) {
        if (StringUtils.isNotEmpty(calculate)) {
            // [] 里面就是财务指标的编号，这里取出范围内的值，作为财务指标列表
            String pattern = "\\[[^\\]]+\\]";
            Pattern pat = Pattern.compile(pattern);
            Matcher matcher = pat.matcher(calculate);
            Set<String> numberList = new HashSet<>(1);
            while (matcher.find()) {
                String number = matcher.group().replaceAll("\\[", "").replaceAll("\\]", "");
                // 指标编号放入列表
                numberList.add(number);
            }
            // Without any bracketed number nothing is recalculated, so the previous count and
            // entry rows stay as they were.
            if (!numberList.isEmpty()) {
                TableValueSetter tvs = new TableValueSetter();
                tvs.addField("srcstdrpt");

                // 编号以参数方式传入查询语句
                Object[] params = numberList.toArray();
                // One ? placeholder is appended per number, and the numbers are bound as
                // parameters; two numbers give fnumber in (?,?).
                StringBuilder querySql = new StringBuilder("select FID,FRPTTYPE FROM T_FSA_RPTITEMS where fnumber in (");
                for (int i = 0; i < params.length; i++) {
                    querySql.append(i == 0 ? "?" : ",?");
                }
                querySql.append(')');
                Set<Long> idList = new HashSet<>(numberList.size());
                Set<String> typeSet = new HashSet<>(numberList.size());
                // The data set is closed by try-with-resources. Column 0 is the item id and column
                // 1 its report type.
                try (DataSet ds = DB.queryDataSet(this.getClass().getName() + ".createRptEnt", IDataCommonConstant.DBRoute_BDAI, querySql.toString(), params)) {
                    if (ds != null) {
                        while (ds.hasNext()) {
                            Row currentRow = ds.next();
                            idList.add(currentRow.getLong(0));
                            typeSet.add(currentRow.getString(1));
                        }
                    }
                }

                // Each distinct item id becomes one entry row whose srcstdrpt holds that id. When
                // no number matched, no rows are added, so the rebuilt entry ends up empty.
                if (!idList.isEmpty()) {
                    for (Long id : idList) {
                        tvs.addRow(new Object[]{id});
                    }
                }
                // refrptcnt counts distinct report types, not items: two items both of type 0 give
                // 1, and no match gives 0. The entry is then replaced wholesale by deleting all
                // rows and batch-creating the new ones between beginInit and endInit.
                IDataModel model = this.getModel();
                // 指标引用报表数量
                model.setValue("refrptcnt", typeSet.size());
                // “指标引用报表”entity值
                model.deleteEntryData("rptidxrptent");
                ((AbstractFormDataModel)model).beginInit();
                ((AbstractFormDataModel)model).batchCreateNewEntryRow("rptidxrptent", tvs);
                ((AbstractFormDataModel)model).endInit();
                // Refreshes the entry control so the grid shows the rebuilt rows.
                this.getView().updateView("rptidxrptent");
            }
        }
    }

    /**
     * 初始化子节点名称以及内容信息
     *
     * @param typeId     报表类型ID
     * @param parentNode 父TreeNode
     * @return 父TreeNode
     */
    private TreeNode initChildTreeNode(String typeId, TreeNode parentNode) {
        // Only items of the given report type with itemtype 1 become selectable children.
        QFilter typeFilter = new QFilter("rpttype", "=", typeId);
        QFilter itemTypeFilter = new QFilter("itemtype", "=", "1");    // 只包括通用填报项。
        DynamicObjectCollection doc = QueryServiceHelper.query("fsa_rptitems", "number,name",
                new QFilter[]{typeFilter, itemTypeFilter});
        if (doc != null && !doc.isEmpty()) {
            // 对应档案的报表类型下的通用填报项
            for (int i = 0; i < doc.size(); i++) {
                // The item number becomes the child node id, which the editor wraps in brackets
                // and createRptEnt later matches against fnumber.
                String number = (String) (doc.get(i)).get(0);    // number作为src字段值
                String name = (String) (doc.get(i)).get(1);
                // Each child names the type code as its parent id, matching the type node's own
                // id; its last flag is false, unlike the root and type nodes.
                TreeNode childNode = new TreeNode(typeId, number, name, false);
                parentNode.addChild(childNode);
            }
        }
        return parentNode;
    }

}
