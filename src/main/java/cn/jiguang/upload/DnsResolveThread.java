/*
 * Resolves one host name on its own thread so a caller can bound its wait and read the result
 * afterwards.
 */
package cn.jiguang.upload;

import java.net.InetAddress;

/**
 * 在独立线程中解析主机名，调用方限时等待
 */
final class DnsResolveThread extends Thread {
    private final String host;
    /**
     * Volatile so the waiting thread sees the address written by run.
     */
    private volatile InetAddress address;

    DnsResolveThread(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            address = InetAddress.getByName(host);
        } catch (Exception ignored) {
        }
    }

    InetAddress getAddress() {
        return address;
    }
}
