/*
 * Looks up SRV records through the JNDI DNS provider, with a one-second initial timeout and one
 * retry. Each record becomes a target host and a port. Any failure returns an empty list rather
 * than partial results.
 */
package cn.jiguang.core.dns;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * 查询域名的 SRV 记录
 */
public final class DnsQuery {

    private DnsQuery() {
    }

    /** @return 记录列表，名称为空或查询失败时为空列表 */
    public static List<DnsRecord> lookup(String name) {
        List<DnsRecord> records = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            return records;
        }
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            env.put("com.sun.jndi.dns.timeout.initial", "1000");
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            Attribute srv = new InitialDirContext(env).getAttributes(name, new String[]{"SRV"}).get("SRV");
            for (int i = 0; srv != null && i < srv.size(); i++) {
                // priority weight port target
                String[] parts = srv.get(i).toString().trim().split("\\s+");
                // Entries without exactly four fields are skipped. Priority and weight are
                // ignored, so records keep the order DNS returned them in.
                if (parts.length == 4) {
                    String target = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                    records.add(new DnsRecord(target, Integer.parseInt(parts[2])));
                }
            }
        } catch (Throwable e) {
            // Clearing also discards records already parsed, for example when a later port is not
            // a valid integer.
            records.clear();
        }
        return records;
    }
}
