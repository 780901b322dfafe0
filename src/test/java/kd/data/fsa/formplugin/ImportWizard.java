package kd.data.fsa.formplugin;

import java.nio.file.Path;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.utils.FSATableUtil;

/** The import wizard of a test's sync parameter, walked through its steps as the user does. */
class ImportWizard {
    final DynamicObject syncParam = TestFiles.syncParam();
    final HostView view = Host.open("fsa_data_import_wizard", Map.of("syncparam_id", syncParam.getPkValue(),
            "datacollection", syncParam.getDynamicObject("datacollection").getPkValue()));

    /** Gives the sync parameter its data table "sales". */
    ImportWizard withTable() {
        FSATableUtil.createOrDropTable((Long) syncParam.getPkValue(), FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false);
        syncParam.set("tablenumber", "sales");
        syncParam.set("tablename", "销售");
        SaveServiceHelper.update(syncParam);
        return this;
    }

    /** Uploads the file (if any) and goes on to the step form (fsa_offlinedata_preview, fsa_fieldmapping, ...). */
    HostView upTo(Path file, String formId) {
        if (file != null) {
            ((AttachmentPanel) step("fsa_fileupload").getControl("attachmentpanelap")).upload(file);
        }
        for (int i = 0; i < 4 && (i == 0 || !formId.equals(Host.current().getFormShowParameter().getFormId())); i++) {
            view.click("btn_next");
        }
        return Host.current();
    }

    /** The open step form of the wizard. */
    HostView step(String formId) {
        return Host.pages().stream().filter(v -> v.getParentView() == view
                && v.getFormShowParameter().getFormId().equals(formId)).reduce((a, b) -> b).orElseThrow();
    }
}
