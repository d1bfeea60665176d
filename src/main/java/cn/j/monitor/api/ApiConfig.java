/*
 * Holds the report endpoint's relative path in a public static field that any code can read or
 * replace.
 */
package cn.j.monitor.api;

/**
 * The report API; its packages wait in their own upload folder. The address they go to is
 * made by the app's UploadClient.
 */
public class ApiConfig {
    public static String reportApi = "/api/monitor/report";
}
