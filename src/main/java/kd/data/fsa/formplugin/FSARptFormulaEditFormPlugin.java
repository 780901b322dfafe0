/*
 * Drives a modal editor that builds a report indicator formula as two parallel strings:
 * calcformular holds bracketed item tokens and operators, and displayformular holds the matching
 * node texts. The opening form passes the current indicator as formula_json and the selectable
 * items as a treenodes JSON tree. afterCreateNewData loads the formula fields and afterBindData
 * fills the tree. Tree clicks and operator buttons append one space-separated token to each
 * string, and backspace removes the last one. btnok writes the three fields back into the
 * deserialized indicator and returns its JSON to the parent form.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.IDataJsonUtil;
import kd.data.fsa.model.rpt.config.FSABaseStdRptIndicator;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * <p/>
 * 公式编辑前端插件类
 *
 */
public class FSARptFormulaEditFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 注册监听器
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnleft", "btnright",
                "btnok", "btncancel", "clr", "backspace");
        // The tree control must exist on the form as tv_fields; both this listener registration
        // and fillTreeNodes use that key.
        TreeView tv = this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
    }

    /**
     * 新建数据后
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 1.将表单界面的JSON转为FSABaseStdRptIndicator对象。
        String calculateJson = (String) this.getView().getFormShowParameter().getCustomParam("formula_json");
        // An absent or empty formula_json yields a blank indicator, so a new formula starts with
        // empty fields.
        FSABaseStdRptIndicator rptIndicator = deserialize(calculateJson);
        // 2.将rptIndicator的对象值“填入界面”
        setFormulaObj(rptIndicator);
    }

    /**
     * 绑定数据后
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        // Missing or malformed treenodes JSON leaves the tree empty instead of failing during
        // deserialization.
        if (IDataJsonUtil.isJSonFormat(json)) {
            this.fillTreeNodes(json);
        }
    }

    /**
     * 点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (ctlSource.getKey()) {
            case "btnok":
                // The indicator is rebuilt from the original formula_json, so any of its
                // properties not shown on this form survive the round trip; only the three edited
                // fields are overwritten.
                String calculateJson = (String) this.getView().getFormShowParameter().getCustomParam("formula_json");
                FSABaseStdRptIndicator rptIndicator = deserialize(calculateJson);
                // 1.将界面的值“读入”到rptIndicator对象中。
                this.getFormulaObj(rptIndicator);
                // 2.将json传回给父页面。
                view.returnDataToParent(FSAJSONUtils.toJsonString(rptIndicator));
                // Closing after returnDataToParent hands the JSON to the parent's close callback,
                // whereas btncancel closes without return data.
                view.close();
                break;
            case "btncancel":
                view.close();
                break;
            case "clr":
                model.setValue("calcformular", "");
                model.setValue("displayformular", "");
                break;
            case "backspace":
                contentBackSpace((String) model.getValue("calcformular"), (String) model.getValue("displayformular"));
                break;
            // Only the six operator and bracket keys registered above fall through to here, since
            // each other registered key has its own case.
            default:
                // 四则运算以及括号按钮
                clickCompareButton(ctlSource.getKey());
                break;
        }
    }

    /**
     * 退格键触发
     *
     * @param oldCalculate	        原公式
     * @param oldDisplayFormular    原描述
     */
    private void contentBackSpace(String oldCalculate, String oldDisplayFormular) {
        IDataModel model = this.getModel();
        // Each string loses its last space-separated token independently: [1001] + [1002] becomes
        // [1001] +, and a lone token such as [1001] becomes empty. Because tokens are joined with
        // a single space, one press undoes one click.
        if (StringUtils.isNotEmpty(oldCalculate)) {
            if (oldCalculate.indexOf(' ') > -1) {
                String newCalculate = oldCalculate.substring(0, oldCalculate.lastIndexOf(' '));
                model.setValue("calcformular", newCalculate);
            } else {
                model.setValue("calcformular", "");
            }
        }
        if (StringUtils.isNotEmpty(oldDisplayFormular)) {
            if (oldDisplayFormular.indexOf(' ') > -1) {
                String newDisplayFormular = oldDisplayFormular.substring(0, oldDisplayFormular.lastIndexOf(' '));
                model.setValue("displayformular", newDisplayFormular);
            } else {
                model.setValue("displayformular", "");
            }
        }
    }

    /**
     * tree click 事件
     *
     * @param e 参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        // The focused node's text feeds the display string, while the event's node id feeds the
        // calculation string.
        String currentNodeText = (String) treeView.getTreeState().getFocusNode().get("text");
        IDataModel model = this.getModel();
        String oldCalculate = (String) model.getValue("calcformular");
        if (StringUtils.isNotEmpty(oldCalculate)) {
            // The id is wrapped in brackets, which is the form the indicator form later parses for
            // item numbers. For example, clicking node 1001 after [1000] + gives [1000] + [1001].
            model.setValue("calcformular", oldCalculate + " [" + e.getNodeId() + ']');
        } else {
            // The char literal plus the String operand concatenates to a String, so an empty
            // formula becomes just [id] with no leading space.
            model.setValue("calcformular", '[' + e.getNodeId().toString() + ']');
        }
        String oldDisplayFormular = (String) model.getValue("displayformular");
        if (StringUtils.isNotEmpty(oldDisplayFormular)) {
            model.setValue("displayformular", oldDisplayFormular + " " +  currentNodeText);
        } else {
            model.setValue("displayformular", currentNodeText);
        }
    }

    /**
     * 将JSON串反序列化为FSABaseStdRptIndicator对象
     *
     * @param json 公式JSON
     */
    private FSABaseStdRptIndicator deserialize(String json) {
        return StringUtils.isEmpty(json) ? new FSABaseStdRptIndicator() :
                FSAJSONUtils.cast(json, FSABaseStdRptIndicator.class);
    }

    /**
     * 将FSABaseStdRptIndicator对象值填入界面
     *
     * @param rptIndicator FSABaseStdRptIndicator对象
     */
    private void setFormulaObj(FSABaseStdRptIndicator rptIndicator) {
        // A null indicator leaves the form fields at their defaults.
        if (rptIndicator == null) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("calcformular", rptIndicator.getCalcFormular());
        model.setValue("description", rptIndicator.getDescription());
        model.setValue("displayformular", rptIndicator.getDisplayFormular());
    }

    /**
     * 将界面值读入FSABaseStdRptIndicator对象
     *
     * @param rptIndicator FSABaseStdRptIndicator对象
     */
    private void getFormulaObj(FSABaseStdRptIndicator rptIndicator) {
        IDataModel model = this.getModel();
        rptIndicator.setCalcFormular((String) model.getValue("calcformular"));
        rptIndicator.setDescription((String) model.getValue("description"));
        rptIndicator.setDisplayFormular((String) model.getValue("displayformular"));
    }

    /**
     * 填充Tree节点
     *
     * @param strJson 填充用JSON
     */
    private void fillTreeNodes(String strJson) {
        TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(node);
    }

    /**
     * 公式比较按钮点击事件
     *
     * @param compareKey 比较按钮key
     */
    private void clickCompareButton(String compareKey) {
        // A key outside the six cases leaves compareValue null, and the isNotEmpty check below
        // then appends nothing.
        String compareValue = null;
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            default:
                // nothing to do
                break;
        }

        if (StringUtils.isNotEmpty(compareValue)) {
            IDataModel model = this.getModel();
            String oldCalculate = (String)model.getValue("calcformular");
            // Each operator is preceded by one space so backspace removes it as a single token;
            // the first token of an empty formula gets no leading space.
            if (StringUtils.isNotEmpty(oldCalculate)) {
                model.setValue("calcformular", oldCalculate + " " + compareValue);
            } else {
                model.setValue("calcformular", compareValue);
            }
            String oldDisplayFormular = (String)model.getValue("displayformular");
            if (StringUtils.isNotEmpty(oldDisplayFormular)) {
                model.setValue("displayformular", oldDisplayFormular + " " + compareValue);
            } else {
                model.setValue("displayformular", compareValue);
            }
        }
    }
}
