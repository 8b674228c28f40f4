/*
 * Holds one record's eleven values through setters. The getters return them under names that
 * differ from the fields; the getter comments give each value's meaning.
 */
package cn.jiguang.storage;

/**
 * 事件库中的一行：记录键、上下文、进程、地址、类型与各项计数
 */
public final class PushRecord {
    private String key;
    private String content;
    private String extra;
    private String tag;
    private String source;
    private int state;
    private int active;
    private int attempts;
    private int priority;
    private int level;
    private int finished;

    public void setKey(String key) { this.key = key; }
    public void setContent(String content) { this.content = content; }
    public void setExtra(String extra) { this.extra = extra; }
    public void setTag(String tag) { this.tag = tag; }
    public void setSource(String source) { this.source = source; }
    public void setState(int state) { this.state = state; }
    public void setActive(int active) { this.active = active; }
    public void setAttempts(int attempts) { this.attempts = attempts; }
    public void setPriority(int priority) { this.priority = priority; }
    public void setLevel(int level) { this.level = level; }
    public void setFinished(int finished) { this.finished = finished; }

    /** 记录键 */
    public String getData() { return key; }
    /** 上下文 */
    public String getMsgId() { return content; }
    /** 进程 */
    public String getTimestamp() { return extra; }
    /** 本机地址 */
    public String getType() { return tag; }
    /** 事件类型 */
    public String getChannel() { return source; }
    /** 失败标记累计 */
    public int getBytes() { return state; }
    /** 次数 */
    public int getCount() { return active; }
    /**
     * Returns attempts.
     */
    public int getSuccessCount() { return attempts; }
    /**
     * Returns priority.
     */
    public int getFailureCount() { return priority; }
    /**
     * Returns level.
     */
    public int getDroppedCount() { return level; }
    /**
     * Returns finished.
     */
    public int getTotal() { return finished; }

    @Override
    public String toString() {
        // Joins all eleven fields with commas in declaration order; null strings appear as the
        // text "null".
        return key + "," + content + "," + extra + "," + tag + "," + source + "," + state + "," + active + ","
                + attempts + "," + priority + "," + level + "," + finished;
    }
}
