/*
 * Adds only a volatile initialized flag to the inherited business AppConfig.
 */
package cn.j.guang;

public class AppConfig extends cn.talrolor.hers.business.AppConfig {
    public volatile static boolean initialized;
}
