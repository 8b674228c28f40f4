/*
 * Contract the engine uses for the channel SDK: error text lookup, login state, login and logout,
 * exit, the login and user panels, payment, player info and statistics. Callers pass everything as
 * plain arguments.
 */
package org.cocos2dx.lib;

/**
 * 渠道登录与支付 SDK，由主界面交给 PlatformHelper.init；结果经 PlatformHelper 的回调交回引擎
 */
public interface IQdSDKAbstract {
    String _QdgetError(String errCode);

    int _QdgetLoginState(String userId);

    void _Qdlogin(String channelKey, String userId, String sessionId, Object object);

    void _Qdlogout(String userId);

    void _Qdexit();

    void _QdopenLogin();

    void _QdopenLogin(int extraParam);

    /**
     * The order fields, item text, notify address, total amount and role data all arrive in this
     * one call.
     */
    void _QdopenPay(int channel, int orderId, int users, int gameCoins, int goodsCount, int money,
            String products, String productDescription, String extraInfo, String payNotifyUrl,
            float totalMoney, String roleId, String balance, String level, String ext1,
            String doubleCurrencyProductId);

    void _QdopenUserPanel();

    void _QdsetUserInfo(int currentLevel, int gender, int age, String serverName, String serverId,
            String guildName, String guildId, int balance, String roleInfoTankVector);

    void _QdSendStatistic(int infoType, String infoJson);
}
