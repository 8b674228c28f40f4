/*
 * Holds an immutable pair of page name and its duration.
 */
package cn.jiguang.sessionstats;

/**
 * 一个页面的停留时长，秒
 */
final class SessionEntry {
    final String pageName;
    final long duration;

    SessionEntry(String pageName, long duration) {
        this.pageName = pageName;
        this.duration = duration;
    }
}
