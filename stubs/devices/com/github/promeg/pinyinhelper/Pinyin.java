// Stand-in for TinyPinyin's com.github.promeg.pinyinhelper.Pinyin (not served by Maven Central):
// the member the app calls, handed on to pinyin4j.
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class Pinyin {
    private Pinyin() {
    }

    /** True when pinyin4j knows a reading for c, i.e. c is a Chinese character. */
    public static boolean isChinese(char c) {
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
        return readings != null && readings.length > 0;
    }
}
