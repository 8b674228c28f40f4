/*
 * Value object for a received push, compared by msgId alone so that sets or maps keyed on it merge
 * repeats of the same message.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/**
 * 已收到的推送消息，按消息 ID 判重
 */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String msgId;

    public PushMessage(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PushMessage && msgId != null && msgId.equals(((PushMessage) o).msgId);
    }

    @Override
    public int hashCode() {
        // Matches equals, because equal ids give equal hashes; a null id hashes to 0.
        return msgId == null ? 0 : msgId.hashCode();
    }

    @Override
    public String toString() {
        return "PushMessage[" + msgId + "]";
    }
}
