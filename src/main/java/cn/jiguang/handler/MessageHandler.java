/*
 * Runs on the given looper and routes each message by its what code. Messages whose bundle carries
 * no session name, or the SDK's own name, go to a switch that drives MessageSender (send, result,
 * timeout, sent) and the shared ConnectionManager (connect, reconnect, close, heartbeats, network
 * changes). Messages tagged with any other session are passed with their bundle to SessionManager.
 * Some cases post further messages back to this handler, so a close or reconnect runs later on the
 * same thread.
 */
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
	/**
	 * Shared by every case below; its context and connection are read here without any locking.
	 */
	final ConnectionManager manager;

	/**
	 * The looper chosen here fixes the thread on which every message below is handled.
	 */
	public MessageHandler(ConnectionManager manager, Looper loop) {
		super(loop);
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Logger.debug(STRINGS[0], new StringBuilder(STRINGS[7]).append(msg.toString()).toString());
		try{
			// Starts empty so that a message with no bundle, or with no session entry, falls into
			// the local switch.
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
						// Bundle.getLong yields 0 when the key is absent, so a result without that
						// entry is reported with 0.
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
						// A missing channel key reads as 0 through getInt, and a missing payload
						// as null.
						MessageSender.getInstance().send(bs, roundId, channelId);
						break;
					}
					case 7303:
						// The long read from the bundle is passed on as-is, with 0 when absent;
						// the same holds for 7306, 7304 and 7301.
						ConnectionManager.onHeartbeatTimeout(manager, msg.getData().getLong(STRINGS[12]));
						break;
					case 7307:
						Flags.pending.set(false);
						break;
					case 1007:
						// The close is deferred by 200 ms; a 1006 arriving in that window removes
						// the queued 1010, so the connection stays open and a reconnect is
						// scheduled instead.
						this.sendEmptyMessageDelayed(1010, 200L);
						break;
					case 1022:
						ConnectionManager.keepAlive(manager);
						break;
					case 1010:
						// There may be no connection yet, so the close is skipped rather than
						// throwing.
						if (manager.connection != null) {
							manager.connection.close();
						}
						break;
					case 1011:
						manager.reconnect();
						break;
					case 1006:
						// Removing both before posting debounces reconnects: a 1006 at 0 ms and
						// another at 2000 ms drop the first 1011, leaving one reconnect at 5000
						// ms.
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
						// The id check runs before the connect call so the connection starts with
						// the current id.
						PushHelper.checkIdChange(context);
						ConnectionHelper.connect(manager.context, ReconnectReason.START);
						break;
					default:
						Logger.warn(STRINGS[0], new StringBuilder(STRINGS[3]).append(msg.what).toString());
						break;
				}
			} else {
				SessionManager.getInstance();
				// The session name and the whole bundle go to dispatch; no case of the switch runs
				// for such messages.
				SessionManager.dispatch(manager.context, session, bundle);
			}
		}catch(Exception error){
			// Any exception from a case is logged and swallowed, so one bad message does not stop
			// the looper thread.
			Logger.error(STRINGS[0], error.getMessage(), error);
		}
	}

	/**
	 * Fifteen entries filled once in the static initializer; entry 0 is the first argument of
	 * every log call in this class.
	 */
	private static final String[] STRINGS;

	// Decodes the string table when the class is loaded.
	static {
		String[] strings = new String[15];
		int step = -1;
		String encoded = "";
		int slot = 0;
		decode:
		while(true){
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int i;
			boolean decoded;
			if (length <= 1) {
				i = 0;
				decoded = length == 0;
			} else {
				i = 0;
				decoded = true;
			}
			while (true) {
				if (!decoded) {
					int pos = i;
					while (true) {
						char c = chars[pos];
						int key;
						// Each character is XORed with one of five keys chosen by its index modulo
						// 5, one character per pass, until the index reaches the length, after
						// which the text is interned.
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
						chars[pos] = (char) (key ^ c);
						i++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					decoded = true;
					continue;
				}
				if (length <= i) {
					String value = new String(chars).intern();
					// Step starts at -1, so the default case fills slot 0 and sets step 0; step k
					// then fills slot k + 1, so step 13 fills slot 14.
					switch (step) {
						case 0:
							strings[slot] = value;
							encoded = "";
							slot = 2;
							step = 1;
							continue decode;
						case 1:
							strings[slot] = value;
							encoded = "";
							slot = 3;
							step = 2;
							continue decode;
						case 2:
							strings[slot] = value;
							encoded = "";
							slot = 4;
							step = 3;
							continue decode;
						case 3:
							strings[slot] = value;
							slot = 5;
							encoded = "";
							step = 4;
							continue decode;
						case 4:
							strings[slot] = value;
							slot = 6;
							step = 5;
							encoded = "";
							continue decode;
						case 5:
							strings[slot] = value;
							slot = 7;
							step = 6;
							encoded = "";
							continue decode;
						case 6:
							strings[slot] = value;
							slot = 8;
							step = 7;
							encoded = "";
							continue decode;
						case 7:
							strings[slot] = value;
							slot = 9;
							step = 8;
							encoded = "";
							continue decode;
						case 8:
							strings[slot] = value;
							slot = 10;
							step = 9;
							encoded = "";
							continue decode;
						case 9:
							strings[slot] = value;
							slot = 11;
							step = 10;
							encoded = "";
							continue decode;
						case 10:
							strings[slot] = value;
							slot = 12;
							step = 11;
							encoded = "";
							continue decode;
						case 11:
							strings[slot] = value;
							slot = 13;
							step = 12;
							encoded = "";
							continue decode;
						case 12:
							strings[slot] = value;
							slot = 14;
							step = 13;
							encoded = "";
							continue decode;
						case 13:
							strings[slot] = value;
							// The table becomes visible only after all fifteen slots are written,
							// and the outer loop ends here.
							STRINGS = strings;
							break decode;
						default:
							strings[slot] = value;
							encoded = "";
							slot = 1;
							step = 0;
							continue decode;
					}
				}
				decoded = false;
			}
		}
	}
}
