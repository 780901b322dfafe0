// Stand-in for the sibling framework's task statistics (outside code, not to be had here): progress points
// [done, total], time [start, latest], record counters [read, written, ignored, unused, hierarchy-filled], the
// execution time, the end and error flags and a message. Its cached form is a JSON array:
// [class name, task id, points, time, counters, execution time, end, error, message].
package kd.data.disf.task.status;

import com.alibaba.fastjson.JSONArray;

import kd.data.disf.event.IWorkTaskStatusEvent;

public class IDataSimpleWorkTaskStatisticStatus implements IWorkTaskStatusEvent {
    private final Long taskId;
    private final int[] taskStatisticsPoints;
    private final long[] totalTaskTimeCost;
    private final long[] taskProcRecStatistics;
    private long taskExecutionTime;
    private boolean taskEnd;
    private boolean withError;
    private String statusMessage;

    public IDataSimpleWorkTaskStatisticStatus(Long taskId) {
        this.taskId = taskId;
        taskStatisticsPoints = new int[2];
        long now = System.currentTimeMillis();
        totalTaskTimeCost = new long[]{now, now};
        taskProcRecStatistics = new long[5];
    }

    public IDataSimpleWorkTaskStatisticStatus(JSONArray array) {
        taskId = array.getLong(1);
        taskStatisticsPoints = array.getObject(2, int[].class);
        totalTaskTimeCost = array.getObject(3, long[].class);
        taskProcRecStatistics = array.getObject(4, long[].class);
        taskExecutionTime = array.getLongValue(5);
        taskEnd = array.getBooleanValue(6);
        withError = array.getBooleanValue(7);
        statusMessage = array.getString(8);
    }

    @Override
    public synchronized JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        array.add(getClass().getName());
        array.add(taskId);
        array.add(taskStatisticsPoints.clone());
        array.add(totalTaskTimeCost.clone());
        array.add(taskProcRecStatistics.clone());
        array.add(taskExecutionTime);
        array.add(taskEnd);
        array.add(withError);
        array.add(statusMessage);
        return array;
    }

    /** Adds done and planned points. */
    public synchronized void addTaskStatisticsPoints(int done, int total) {
        taskStatisticsPoints[0] += done;
        taskStatisticsPoints[1] += total;
        touch();
    }

    /** Adds to a record counter (0 read, 1 written, 2 ignored, 4 hierarchy-filled). */
    public synchronized void addTaskProcRec(int index, long count) {
        taskProcRecStatistics[index] += count;
        touch();
    }

    public synchronized void addTaskExecutionTime(long millis) {
        taskExecutionTime += millis;
        touch();
    }

    public synchronized void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        touch();
    }

    /** Marks the end of the task, with or without an error. */
    public synchronized void end(boolean withError, String statusMessage) {
        this.taskEnd = true;
        this.withError = withError;
        if (statusMessage != null) {
            this.statusMessage = statusMessage;
        }
        touch();
    }

    private void touch() {
        totalTaskTimeCost[1] = System.currentTimeMillis();
    }

    @Override
    public Long getTaskId() {
        return taskId;
    }

    public synchronized int[] getTaskStatisticsPoints() {
        return taskStatisticsPoints.clone();
    }

    public synchronized long[] getTotalTaskTimeCost() {
        return totalTaskTimeCost.clone();
    }

    public synchronized long[] getTaskProcRecStatistics() {
        return taskProcRecStatistics.clone();
    }

    public synchronized long getTaskExecutionTime() {
        return taskExecutionTime;
    }

    public synchronized boolean isTaskEnd() {
        return taskEnd;
    }

    public synchronized boolean isWithError() {
        return withError;
    }

    public synchronized String getStatusMessage() {
        return statusMessage;
    }
}
