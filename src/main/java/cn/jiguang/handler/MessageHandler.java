package cn.jiguang.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.service.channel.ChannelHelper;
import cn.jiguang.core.AppConfig;
import cn.jiguang.log.Logger;
import cn.jiguang.device.PushHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.upload.ConnectionHelper;
import cn.jiguang.upload.SessionDispatcher;
import cn.jiguang.upload.SessionManager;

final class MessageHandler extends Handler {
	final ConnectionManager manager;

	public MessageHandler(ConnectionManager manager, Looper loop) {
		super(loop);
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Logger.debug(STRINGS[0], new StringBuilder(STRINGS[7]).append(msg.toString()).toString());
		try{
			String session = "";
			Bundle bundle = msg.getData();
			if (bundle != null) {
				session = bundle.getString(STRINGS[11]);
			}
			if (StringUtils.isEmpty(session) || session.equals(AppConfig.SDK_NAME)) {
				switch (msg.what) {
					case 7402: {
						if (msg.getData() == null) {
							Logger.error(STRINGS[0], STRINGS[1]);
							break;
						}
						String roundId = msg.getData().getString(STRINGS[14]);
						MessageSender.getInstance().onResult(msg.getData().getLong(STRINGS[12]), roundId, msg.obj);
						break;
					}
					case 7403:
						if (msg.obj != null) {
							if (msg.obj instanceof PushMessage) {
								MessageSender.getInstance().onTimeout((PushMessage) msg.obj);
							} else {
								Logger.warn(STRINGS[0], STRINGS[13]);
							}
						}else{
							Logger.warn(STRINGS[0], STRINGS[6]);
						}
						break;
					case 7404:
						if (msg.obj != null) {
							if (msg.obj instanceof PushMessage) {
								MessageSender.getInstance().onSent((PushMessage) msg.obj);
							} else {
								Logger.warn(STRINGS[0], STRINGS[9]);
							}
						}else{
							Logger.warn(STRINGS[0], STRINGS[8]);
						}
						break;
					case 7401: {
						Bundle data = msg.getData();
						if (data == null) {
							Logger.error(STRINGS[0], STRINGS[5]);
							break;
						}
						int channelId = data.getInt(STRINGS[2]);
						byte[] bs = data.getByteArray(STRINGS[4]);
						String roundId = data.getString(STRINGS[14]);
						MessageSender.getInstance().send(bs, roundId, channelId);
						break;
					}
					case 7303:
						ConnectionManager.onHeartbeatTimeout(manager, msg.getData().getLong(STRINGS[12]));
						break;
					case 7307:
						Flags.pending.set(false);
						break;
					case 1007:
						this.sendEmptyMessageDelayed(1010, 200L);
						break;
					case 1022:
						ConnectionManager.keepAlive(manager);
						break;
					case 1010:
						if (manager.connection != null) {
							manager.connection.close();
						}
						break;
					case 1011:
						manager.reconnect();
						break;
					case 1006:
						this.removeMessages(1011);
						this.removeMessages(1010);
						this.sendEmptyMessageDelayed(1011, 3000L);
						break;
					case 7306:
						ConnectionManager.onServerError(manager, msg.getData().getLong(STRINGS[12]), msg.arg2);
						break;
					case 7304:
						ConnectionManager.onHeartbeatReply(manager, msg.getData().getLong(STRINGS[12]));
						break;
					case 7301:
						ConnectionManager.sendHeartbeat(manager, msg.getData().getLong(STRINGS[12]));
						break;
					case 1002:
						ChannelHelper.init(manager.context);
						break;
					case 1031:
						PushHelper.checkIdChange(manager.context.getApplicationContext());
						break;
					case 1003:
						manager.connect();
						break;
					case 1004:
						ConnectionManager.onNetworkChanged(manager, true);
						break;
					case 1005:
						ConnectionManager.onNetworkChanged(manager, false);
						break;
					case 1032:
						SessionDispatcher.getInstance().start(manager.context);
						break;
					case 1001:
						Logger.info(STRINGS[0], STRINGS[10]);
						Context context = manager.context.getApplicationContext();
						PushHelper.checkIdChange(context);
						ConnectionHelper.connect(manager.context, ReconnectReason.START);
						break;
					default:
						Logger.warn(STRINGS[0], new StringBuilder(STRINGS[3]).append(msg.what).toString());
						break;
				}
			} else {
				SessionManager.getInstance();
				SessionManager.dispatch(manager.context, session, bundle);
			}
		}catch(Exception error){
			Logger.error(STRINGS[0], error.getMessage(), error);
		}
	}

	private static final String[] STRINGS;

	// Decodes the string table when the class is loaded.
	static {
		String[] zz = new String[15];
		int ze = -1;
		String decrsecond = "";
		int zc = 0;
		decode:
		while(true){
			char[] ca = decrsecond.toCharArray();
			int cLen = ca.length;
			int i;
			boolean decoded;
			if (cLen <= 1) {
				i = 0;
				decoded = cLen == 0;
			} else {
				i = 0;
				decoded = true;
			}
			while (true) {
				if (!decoded) {
					int pos = i;
					while (true) {
						char c = ca[pos];
						int key;
						switch (i % 5) {
							case 0:
								key = 18;
								break;
							case 1:
								key = 81;
								break;
							case 2:
								key = 23;
								break;
							case 3:
								key = 102;
								break;
							default:
								key = 50;
								break;
						}
						ca[pos] = (char) (key ^ c);
						i++;
						if (cLen != 0) {
							break;
						}
						pos = cLen;
					}
					decoded = true;
					continue;
				}
				if (cLen <= i) {
					String rev2 = new String(ca).intern();
					switch (ze) {
						case 0:
							zz[zc] = rev2;
							decrsecond = "";
							zc = 2;
							ze = 1;
							continue decode;
						case 1:
							zz[zc] = rev2;
							decrsecond = "";
							zc = 3;
							ze = 2;
							continue decode;
						case 2:
							zz[zc] = rev2;
							decrsecond = "";
							zc = 4;
							ze = 3;
							continue decode;
						case 3:
							zz[zc] = rev2;
							zc = 5;
							decrsecond = "";
							ze = 4;
							continue decode;
						case 4:
							zz[zc] = rev2;
							zc = 6;
							ze = 5;
							decrsecond = "";
							continue decode;
						case 5:
							zz[zc] = rev2;
							zc = 7;
							ze = 6;
							decrsecond = "";
							continue decode;
						case 6:
							zz[zc] = rev2;
							zc = 8;
							ze = 7;
							decrsecond = "";
							continue decode;
						case 7:
							zz[zc] = rev2;
							zc = 9;
							ze = 8;
							decrsecond = "";
							continue decode;
						case 8:
							zz[zc] = rev2;
							zc = 10;
							ze = 9;
							decrsecond = "";
							continue decode;
						case 9:
							zz[zc] = rev2;
							zc = 11;
							ze = 10;
							decrsecond = "";
							continue decode;
						case 10:
							zz[zc] = rev2;
							zc = 12;
							ze = 11;
							decrsecond = "";
							continue decode;
						case 11:
							zz[zc] = rev2;
							zc = 13;
							ze = 12;
							decrsecond = "";
							continue decode;
						case 12:
							zz[zc] = rev2;
							zc = 14;
							ze = 13;
							decrsecond = "";
							continue decode;
						case 13:
							zz[zc] = rev2;
							STRINGS = zz;
							break decode;
						default:
							zz[zc] = rev2;
							decrsecond = "";
							zc = 1;
							ze = 0;
							continue decode;
					}
				}
				decoded = false;
			}
		}
	}
}
