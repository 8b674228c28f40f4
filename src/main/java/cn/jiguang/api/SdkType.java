/*
 * Module names; ConnectionManager passes SdkType.JPUSH.name() as the dispatch key for pushed
 * messages.
 */
package cn.jiguang.api;

public enum SdkType {
    JCORE,
    JPUSH,
    JANALYTICS,
    JSHARE
}
