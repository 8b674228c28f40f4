/*
 * The two states passed to ConnectionHelper.updateStatus when a link comes up or goes down.
 */
package cn.jiguang.core.state;

public enum ConnectionState {
    CONNECTED,
    DISCONNECTED
}
