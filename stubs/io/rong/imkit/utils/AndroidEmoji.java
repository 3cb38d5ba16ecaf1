// Stand-in for the RongCloud IM SDK (io.rong.imkit.utils.AndroidEmoji): the platform draws emoji itself, so text passes
// through unchanged; isEmoji tells whether a text holds emoji.
package io.rong.imkit.utils;

import android.text.Spannable;

public class AndroidEmoji {

	public static CharSequence ensure(String input) {
		return input == null ? "" : input;
	}

	public static Spannable ensure(Spannable spannable) {
		return spannable;
	}

	public static boolean isEmoji(String input) {
		if (input == null)
			return false;
		for (int i = 0; i < input.length(); ) {
			int cp = input.codePointAt(i);
			if (cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF))
				return true;
			i += Character.charCount(cp);
		}
		return false;
	}
}
