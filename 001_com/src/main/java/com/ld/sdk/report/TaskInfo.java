/*
 * Record of one task between ReportManager.beginTask and endTask.
 */
package com.ld.sdk.report;

public class TaskInfo {
    public String eventKey;
    public String detail;
    public long startTime;
}
