/*
 * Singleton holding the latest register and login result codes in volatile fields. -1 means no
 * code recorded yet, so toString may print "register=0, login=-1".
 */
package cn.jiguang.core.state;

/**
 * 记下最近一次注册与登录的结果码
 */
public final class ResultRecorder {
    private static final ResultRecorder INSTANCE = new ResultRecorder();
    private volatile int registerResult = -1;
    private volatile int loginResult = -1;

    private ResultRecorder() {
    }

    public static ResultRecorder getInstance() {
        return INSTANCE;
    }

    public void recordRegisterResult(int code) {
        registerResult = code;
    }

    public void recordLoginResult(int code) {
        loginResult = code;
    }

    @Override
    public String toString() {
        return "register=" + registerResult + ", login=" + loginResult;
    }
}
