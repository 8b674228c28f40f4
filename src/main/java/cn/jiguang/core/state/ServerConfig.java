/*
 * Parses a discovery reply such as "h1:3000,h2:3001" into a main host and port plus backup host
 * and port lists kept at matching indexes. parseMain reads only the first entry and parseBackups
 * reads the rest. Backups accumulate across calls.
 */
package cn.jiguang.core.state;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现服务返回的服务器地址："host:port"，其后以逗号分隔备用地址
 */
public final class ServerConfig {
    private String host;
    private int port;
    private final List<String> backupHosts = new ArrayList<>();
    private final List<Integer> backupPorts = new ArrayList<>();

    public void parseMain(String response) {
        String[] entries = response.trim().split(",");
        String[] main = entries[0].trim().split(":");
        // An entry that doesn't split into exactly two parts leaves the earlier host and port
        // unchanged. A non-numeric port throws NumberFormatException.
        if (main.length == 2) {
            host = main[0];
            port = Integer.parseInt(main[1].trim());
        }
    }

    public void parseBackups(String response) {
        String[] entries = response.trim().split(",");
        for (int i = 1; i < entries.length; i++) {
            String[] parts = entries[i].trim().split(":");
            if (parts.length == 2) {
                backupHosts.add(parts[0]);
                backupPorts.add(Integer.parseInt(parts[1].trim()));
            }
        }
    }

    /**
     * The config counts as usable whenever any backup exists, even if the main entry failed to
     * parse.
     */
    public boolean isInvalid() {
        return (host == null || host.isEmpty() || port <= 0) && backupHosts.isEmpty();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public List<String> getBackupHosts() {
        return backupHosts;
    }

    public List<Integer> getBackupPorts() {
        return backupPorts;
    }
}
