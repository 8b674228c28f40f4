/*
 * Checks alias and tag format against one pattern and returns ErrorCode values.
 */
package cn.jpush.android.util;

import java.util.Set;
import java.util.regex.Pattern;

import cn.jpush.android.api.ErrorCode;

/**
 * 别名与标签的格式检查，0 为合格
 */
public final class TagAliasValidator {
    /**
     * Allows 1 to 40 letters or digits of any script plus _!@#$&*+=.|; for example "vip_2" passes,
     * "a b" fails on the space, and a 41-character string fails.
     */
    private static final Pattern VALID = Pattern.compile("^[\\p{L}\\p{N}_!@#$&*+=.|]{1,40}$");

    private TagAliasValidator() {
    }

    public static boolean isValidTag(String tag) {
        return tag != null && VALID.matcher(tag).matches();
    }

    /** 空别名用于清除别名 */
    public static int checkAlias(String alias) {
        // Besides the empty string, an alias must match the same pattern as a tag.
        return alias.isEmpty() || VALID.matcher(alias).matches() ? 0 : ErrorCode.INVALID_ALIAS;
    }

    public static int checkTags(Set<String> tags) {
        // Stops at the first bad tag; an empty set returns 0, and a null element counts as
        // invalid.
        for (String tag : tags) {
            if (!isValidTag(tag)) {
                return ErrorCode.INVALID_TAGS;
            }
        }
        return 0;
    }
}
