// Stand-in for the platform's BI engine (host program, not rebuilt): what it does with the data providers of an
// open page. It asks each for its start parameter and hands it back, then for its schema tag and meta, then for
// data pages until one comes back short, and disposes it; the lines are what the console prints.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class QingRun {
    private QingRun() {
    }

    public static List<String> run(HostView view, int pageSize) {
        List<String> out = new ArrayList<>();
        String pageId = view.getPageId();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (!(p instanceof IQingDataProvider)) {
                continue;
            }
            IQingDataProvider provider = (IQingDataProvider) p;
            String param = provider.getFilterParameter();
            out.add("start parameter " + param);
            provider.setFilterParameter(param);
            out.add("schema tag " + provider.getSchemaAdditionalTag(pageId));
            StringBuilder meta = new StringBuilder("meta");
            for (Field f : provider.getMeta(pageId).getColumns()) {
                meta.append(' ').append(f.getKey()).append('(').append(f.getName()).append("):").append(f.getFieldType());
            }
            out.add(meta.toString());
            int start = 0;
            for (int page = 1; ; page++) {
                QingData data = provider.getData(pageId, start, pageSize);
                out.add("page " + page + ": " + data.getRows().size() + " row(s), index " + data.getDataindex());
                data.getRows().forEach(r -> out.add("  " + Arrays.toString(r)));
                start += data.getRows().size();
                if (data.getRows().size() < pageSize) {
                    break;
                }
            }
            provider.dispose();
        }
        return out;
    }
}
