/*
 * Mutable holder for one timed task between DataReportMgr.beginTask and endTask.
 */
package com.ld.sdk.report;

import java.util.Map;

public class ReportTask {
    public String eventId; // 事件id
    public String eventLabel; // 事件label
    public long timestamp; // 开始时间戳
    Map<String, String> param; // 当前任务的其他属性
}
