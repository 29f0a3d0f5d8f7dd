/*
 * Turns mixed text into pinyin by looking up each char with pinyin4j, using lowercase readings
 * without tone marks. Chars without a reading are copied unchanged, so the output mixes pinyin and
 * the original characters, e.g. "中a" becomes "zhonga".
 */
package miky.android.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HanziToPinyinUtil {

	/**
	 * Replaces each Chinese character by its first pinyin reading, lowercase and without tone, and
	 * keeps every other character.
	 */
	public static String getPinYinByGoogleSource(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder pinyin = new StringBuilder();
		// Works per UTF-16 char. Text must not be null, because toCharArray would then throw.
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// A bad format combination is handled like a char with no reading, so the char is
				// kept instead of the call failing.
				readings = null;
			}
			if (readings != null && readings.length > 0) {
				// A char with several readings keeps only the first one in the returned array.
				pinyin.append(readings[0]);
			} else {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}
}
