/*
 * Serializable base for a push, so PushRouter can put it into an intent extra.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/**
 * 一条推送：类型 0 为富媒体，其余交给 PushRouter
 */
public class PushData implements Serializable {
    /**
     * A fixed version id keeps serialized pushes readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    public int type;
    public String msgId;
}
