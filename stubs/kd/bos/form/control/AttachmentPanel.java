// Stand-in for the platform's attachment panel (host program, not rebuilt): the files the user has uploaded into
// it, each kept in the temp-file cache (a local temp folder) and described by a url map (name, url, createdate,
// creator, mark), and the listeners told of uploads, removals and marks. Like the client, it refuses a file whose
// type the form's metadata does not accept ("accept": {panel: [extensions]}), with a message.
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.FormMeta;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** What the user's upload of local files does: each goes to the temp-file cache, then afterUpload. */
    public void upload(Path... files) {
        JSONObject accept = FormMeta.get(getView().getEntityId()).getSource().getJSONObject("accept");
        JSONArray named = accept == null ? null : accept.getJSONArray(getKey().toLowerCase());
        if (named != null) {
            List<String> types = named.toJavaList(String.class);
            files = Arrays.stream(files).filter(f -> {
                String name = f.getFileName().toString();
                boolean ok = types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                if (!ok) {
                    getView().showTipNotification("不支持的文件类型：" + name + "，可上传 " + String.join("、", types));
                }
                return ok;
            }).toArray(Path[]::new);
            if (files.length == 0) {
                return;
            }
        }
        Object[] urls = new Object[files.length];
        for (int i = 0; i < files.length; i++) {
            Map<String, Object> url = new LinkedHashMap<>();
            String name = files[i].getFileName().toString();
            try (InputStream in = Files.newInputStream(files[i])) {
                url.put("name", name);
                url.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            url.put("createdate", System.currentTimeMillis());
            url.put("creator", Map.of("zh_CN", String.valueOf(RequestContext.get().getCurrUserId())));
            url.put("size", files[i].toFile().length());
            attachments.add(url);
            urls[i] = url;
        }
        UploadEvent evt = new UploadEvent(this, urls);
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(evt));
    }

    /** The user removes the attachment at this index. */
    public void remove(int index) {
        Map<String, Object> url = attachments.remove(index);
        UploadEvent evt = new UploadEvent(this, new Object[]{url});
        new ArrayList<>(uploadListeners).forEach(l -> l.afterRemove(evt));
    }

    /** The user writes a description on an attachment. */
    public void mark(String description) {
        AttachmentMarkEvent evt = new AttachmentMarkEvent(this, description);
        new ArrayList<>(markListeners).forEach(l -> l.mark(evt));
    }
}
