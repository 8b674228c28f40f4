/*
 * Supplies the common log tag to the BaseLogger framework: the tag is computed once in the static
 * initializer by passing a literal through decode, and getCommonTag returns that cached value on
 * each call.
 */
package cn.jpush.android.storage;

import cn.jiguang.api.BaseLogger;

public final class CommonLogger extends BaseLogger {

	private static final String logTag;

	static {
		logTag = decode("");
	}

	// Reverses the XOR obfuscation of the tag literal
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by index modulo 5, so characters 0, 5 and 10 all
			// use the case-0 key.
			switch (i % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (key ^ chars[i]);
		}
		return new String(chars).intern();
	}

	@Override // cn.jiguang.api.BaseLogger
	public final String getCommonTag() {
		return logTag;
	}
}
