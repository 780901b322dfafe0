/*
 * Drives the file-upload step dialog. On open it hides the result text, disables the next button
 * and, when a "customEcho" JSON is passed, shows the details of the previously uploaded file. Each
 * single-file upload on the attachment panel is parsed by a reader chosen from the file name, and
 * the resulting FSAFileInfoModel is kept as JSON in the page cache under "pageCacheFileInfoModel".
 * That cache is the state shared by the handlers: mark adds the attachment description to it,
 * afterRemove drops it, and the btnok click reads it, refreshes the file name, optionally uploads
 * the file and returns the model's JSON to the parent before closing. So btnok only works after a
 * successful upload, which is also what enables it.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.util.StringUtils;
import kd.data.fsa.file.FSACSVFileReader;
import kd.data.fsa.file.FSAFileReader;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.file.FSASupFileReader;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

public class FSAFileUploadFormPlugin extends FSABaseFormPlugin implements UploadListener, AttachmentMarkListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The hidden result text and the disabled next button are switched on by afterUpload and
        // switched back off by afterRemove.
        view.setVisible(Boolean.FALSE, new String[]{"fileinfo"});
        view.setEnable(Boolean.FALSE, new String[]{"btnok"});  // 下一步

        /**
         * 未传入"customHiddenOperatePanel"时禁用内容与操作面板，否则按其值控制操作面板的显示
         */
        Boolean hiddenOperate = (Boolean) view.getFormShowParameter().getCustomParam("customHiddenOperatePanel");
        if (hiddenOperate == null) {
            view.setEnable(Boolean.FALSE, new String[]{"contentpanel", "operatepanel"});
        } else {
            view.setVisible(hiddenOperate, new String[]{"operatepanel"});
        }

        /**
         * 判断是否是编辑状态，如果是编辑状态则回显文件信息
         */
        String fileInfo = (String) view.getFormShowParameter().getCustomParam("customEcho");
        if (StringUtils.isNotEmpty(fileInfo)) {
            view.setVisible(Boolean.TRUE, new String[]{"oldfileflex"});

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(fileInfo, FSAFileInfoModel.class);
            // The urlMapJson is the serialized list of attachment maps written in afterUpload;
            // only its first entry is echoed.
            String urlMapJson = fileInfoModel.getUrlMapJson();
            List<Map<String, Object>> urlMaps = JSON.parseObject(urlMapJson, new TypeReference<List<Map<String, Object>>>() {
            });
            Map<String, Object> urlMap = urlMaps.get(0);
            // "createdate" is read as epoch milliseconds and shown through sdf in the yyyy-MM-dd
            // HH:mm:ss pattern.
            Date createDate = new Date(((Long) urlMap.get("createdate")).longValue());
            String fileName = String.valueOf(urlMap.get("name"));

            // "creator" is a map of names; its first value is taken and wrapped in a LocaleString
            // to get the display text.
            Map<String, String> creator = (Map<String, String> ) urlMap.get("creator");
            String creatorName = new LocaleString(creator.values().iterator().next()).getLocaleValue();


            model.setValue("oldfilename", fileName, 0);
            model.setValue("creator", creatorName, 0);
            model.setValue("createtime", sdf.format(createDate), 0);
            // A missing mark is shown as an empty string rather than the text "null".
            model.setValue("mark", String.valueOf(urlMap.get("mark") == null ? "" : urlMap.get("mark")), 0);

        } else {
            view.setVisible(Boolean.FALSE, new String[]{"oldfileflex"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This key is the one afterUpload and afterRemove compare against before they act.
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);

        addClickListeners("btnok");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Control source = (Control) evt.getSource();
        if ("attachmentpanelap".equals(source.getKey())) {
            IFormView view = this.getView();
            Object[] urls = evt.getUrls();
            // Exactly one url per upload event is accepted; zero or several show the failure
            // notice and leave the cache and button unchanged.
            if (urls.length == 1) {
                Map<String, Object> url = (Map<String, Object>) urls[0];
                String name = String.valueOf(url.get("name"));
                String fileUrl = String.valueOf(url.get("url"));
                FSAFileReader fileReader = FSAFileReaderFactory.getFileReader(name);
                FSAFileInfoModel fileInfoModel = fileReader.getFileInfoNoSheetSelect(name, fileUrl, name);
                // The whole urls array is serialized, so urlMapJson is a one-element list; mark,
                // click and the echo in afterCreateNewData all read index 0.
                fileInfoModel.setUrlMapJson(FSAJSONUtils.toJsonString(urls));

                /**
                 * 操作面板未隐藏时，显示解析出的sheet数与数据行数
                 */
                Boolean hiddenOperate = (Boolean) view.getFormShowParameter().getCustomParam("customHiddenOperatePanel");
                if (!hiddenOperate) {
                    IDataModel model = this.getModel();
                    // With 2 sheets and 150 rows, the message reads "上传2张sheet，共150行数据".
                    model.setValue("fileinfo", String.format(ResManager.loadKDString("上传%1$s张sheet，共%2$s行数据", "FSAFileUploadFormPlugin_1", "data-fsa-formplugin"), fileInfoModel.getSheetNameList().size(), fileInfoModel.getDataCount()));
                    view.setVisible(Boolean.TRUE, new String[]{"fileinfo"});
                }
                view.showSuccessNotification(ResManager.loadKDString("上传文件成功。", "FSAFileUploadFormPlugin_0", "data-fsa-formplugin"));
                view.setEnable(Boolean.TRUE, new String[]{"btnok"});  // 下一步
                // A fresh upload supersedes the echoed previous file, so the old file's details
                // are hidden.
                view.setVisible(Boolean.FALSE, new String[]{"oldfileflex"});

                // This cached JSON is what mark and click read; a later upload overwrites it.
                view.getPageCache().put("pageCacheFileInfoModel", FSAJSONUtils.toJsonString(fileInfoModel));
                view.getPageCache().put("pageCacheFileUrlMap", FSAJSONUtils.toJsonString(url));
            } else {
                view.showErrorNotification(ResManager.loadKDString("上传文件失败。", "FSAFileUploadFormPlugin_2", "data-fsa-formplugin"));
            }
        }
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        Control source = (Control) evt.getSource();
        if ("attachmentpanelap".equals(source.getKey())) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            model.setValue("fileinfo", "");
            // Dropping the cached model together with disabling btnok keeps the next step from
            // running without a file.
            view.getPageCache().remove("pageCacheFileInfoModel");
            view.setVisible(Boolean.FALSE, new String[]{"fileinfo"});
            view.setEnable(Boolean.FALSE, new String[]{"btnok"});  // 下一步
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();

            // This is the model cached by afterUpload, possibly with a description added by mark.
            String fileInfoModelJson = view.getPageCache().get("pageCacheFileInfoModel");
            Boolean hiddenOperate = (Boolean) view.getFormShowParameter().getCustomParam("customHiddenOperatePanel");

            MainEntityType entityType = model.getDataEntityType();

            FSAFileInfoModel fileInfoModel =  FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);

            AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // The name recorded at upload is replaced with the current name of the panel's
            // attachment that the cached model was read from, and the stored url entry is updated
            // to match below.
            String fileUrl = fileInfoModel.getFileUrl();
            String fileName = String.valueOf(attachmentData.stream().filter(a -> fileUrl.equals(a.get("url")))
                    .findFirst().get().get("name"));
            fileInfoModel.setFileName(fileName);

            FSASupFileReader fileReader = FSAFileReaderFactory.getFileReader(fileName);
            // For a CSV reader, the sheet list and sheet name are rebuilt from the current file
            // name, so they follow the attachment's current name.
            if (fileReader instanceof FSACSVFileReader) {
                fileInfoModel.setSheetNameList(fileReader.getSheetNames(fileName));
                fileInfoModel.setSheetName(fileName);
            }

            String urlMapJson = fileInfoModel.getUrlMapJson();
            List<Map<String, Object>> urlMaps = JSON.parseObject(urlMapJson, new TypeReference<List<Map<String, Object>>>() {
            });
            // The first url entry's name is updated so the stored attachment info agrees with the
            // file name set above.
            urlMaps.get(0).put("name", fileName);
            fileInfoModel.setUrlMapJson(JSON.toJSONString(urlMaps));

            /**
             * 操作面板隐藏时，上传文件并记录新的文件路径
             */
            if (hiddenOperate) {
                // The path returned by the reader's upload replaces the panel url in the model
                // sent to the parent.
                String path = FSAFileReaderFactory.getFileReader(fileInfoModel.getFileName())
                        .upload(entityType, fileInfoModel.getFileName(), fileInfoModel.getFileUrl());
                fileInfoModel.setFileUrl(path);
            }

            // The parent receives the model as a JSON string; the dialog closes only after the
            // data is handed back.
            view.returnDataToParent(FSAJSONUtils.toJsonString(fileInfoModel));
            view.close();
        }
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        // 此处将备注信息在描述内
        IFormView view = this.getView();
        // The description is stored under "mark" in the first url entry of the cached model, which
        // afterCreateNewData shows again when that model comes back as "customEcho".
        String fileInfoModelJson = view.getPageCache().get("pageCacheFileInfoModel");
        FSAFileInfoModel fileInfoModel = FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);

        String urlMapJson = fileInfoModel.getUrlMapJson();
        List<Map<String, Object>> urlMaps = JSON.parseObject(urlMapJson, new TypeReference<List<Map<String, Object>>>() {
        });
        urlMaps.get(0).put("mark", evt.getDescription());  // 此处将描述备注信息保存

        fileInfoModel.setUrlMapJson(JSON.toJSONString(urlMaps));

        // Writing the model back to the page cache lets a later btnok click return the
        // description.
        view.getPageCache().put("pageCacheFileInfoModel", FSAJSONUtils.toJsonString(fileInfoModel));
    }
}
