/*
 * Immutable pair of an SRV target host, with any trailing dot already removed by DnsQuery, and a
 * port.
 */
package cn.jiguang.core.dns;

/**
 * SRV 记录：目标主机与端口
 */
public final class DnsRecord {
    private final String target;
    private final int port;

    public DnsRecord(String target, int port) {
        this.target = target;
        this.port = port;
    }

    public String getTarget() {
        return target;
    }

    public int getPort() {
        return port;
    }
}
