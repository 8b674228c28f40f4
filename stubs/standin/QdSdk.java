/*
 * Stand-in for the channel sign-in and billing SDK (a sign-in/billing
 * service, not rebuilt here). Nobody is ever signed in and nothing is ever
 * paid: login and pay fail, and the results go back through PlatformHelper's
 * callbacks as the real SDK's would.
 */
package standin;

import android.util.Log;

import org.cocos2dx.lib.IQdSDKAbstract;
import org.cocos2dx.lib.PlatformHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QdSdk implements IQdSDKAbstract {
    private static final String TAG = "QdSdk";
    /** Login state: not logged in. */
    public static final int NOT_LOGGED_IN = 0;
    /** Login result: failed. */
    public static final int LOGIN_FAILED = -1;

    /** The calls made, in order, for a reader of the run. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public String _QdgetError(String errCode) {
        calls.add("getError " + errCode);
        return "sign-in service unavailable (" + errCode + ")";
    }

    public int _QdgetLoginState(String userId) {
        calls.add("getLoginState " + userId);
        return NOT_LOGGED_IN;
    }

    public void _Qdlogin(String channelKey, String userId, String sessionId, Object object) {
        calls.add("login " + userId);
        PlatformHelper.loginResult(LOGIN_FAILED, "", "", "", new String[0]);
    }

    public void _Qdlogout(String userId) {
        calls.add("logout " + userId);
        PlatformHelper.logoutCallback();
    }

    public void _Qdexit() {
        calls.add("exit");
    }

    public void _QdopenLogin() {
        calls.add("openLogin");
        PlatformHelper.loginResult(LOGIN_FAILED, "", "", "", new String[0]);
    }

    public void _QdopenLogin(int extraParam) {
        calls.add("openLogin " + extraParam);
        PlatformHelper.loginResult(LOGIN_FAILED, "", "", "", new String[0]);
    }

    public void _QdopenPay(int channel, int orderId, int users, int gameCoins, int goodsCount, int money,
            String products, String productDescription, String extraInfo, String payNotifyUrl,
            float totalMoney, String roleId, String balance, String level, String ext1,
            String doubleCurrencyProductId) {
        calls.add("openPay " + orderId + " unpaid");
        Log.i(TAG, "order " + orderId + " not paid");
    }

    public void _QdopenUserPanel() {
        calls.add("openUserPanel");
        PlatformHelper.reLogin();
    }

    public void _QdsetUserInfo(int currentLevel, int gender, int age, String serverName, String serverId,
            String guildName, String guildId, int balance, String roleInfoTankVector) {
        calls.add("setUserInfo " + currentLevel + " " + serverId);
    }

    public void _QdSendStatistic(int infoType, String infoJson) {
        calls.add("sendStatistic " + infoType + " " + infoJson);
    }
}
