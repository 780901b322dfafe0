// Stand-in for the sibling framework's work-task status event (outside code, not to be had here). Its cached form
// is a JSON array whose element 0 is the class name; the class rebuilds itself from that array.
package kd.data.disf.event;

import com.alibaba.fastjson.JSONArray;

public interface IWorkTaskStatusEvent {
    Long getTaskId();

    JSONArray toJSONArray();
}
