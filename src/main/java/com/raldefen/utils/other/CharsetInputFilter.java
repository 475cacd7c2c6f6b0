/*
 * An InputFilter that keeps only characters found in a given string, with preset strings for
 * digits and letters, hex, MAC addresses, numbers and a restricted alphanumeric set.
 */
package com.raldefen.utils.other;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class CharsetInputFilter implements InputFilter {
	public static final String CHARSET_ASCII = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String CHARSET_HEX = "0123456789abcdefABCDEF";
	public static final String CHARSET_MAC_ADDRESS = "0123456789ABCDEF:";

	public static final String CHARSET_NUMBERS = "0123456789";

	public static final String CHARSET_KEYGEN = "0123456789bcdefghijklmnoprstuvxBCDEFGHIJKLMNOPRSTUVX";
	
	private final String charset;
	
	public CharsetInputFilter(String cs) {				
		charset = cs;
	} 

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		if (source instanceof SpannableStringBuilder) {
			SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
			// Walks backwards so that deleting a character does not shift the positions still to
			// be checked. The builder is changed in place, so returning source hands back the
			// edited text.
			for (int i = end; i > start; i--) {
				char currentChar = source.charAt(i - 1);
				if ((charset == null) || (!charset.contains(String.valueOf(currentChar)))) {
					sourceAsSpannableBuilder.delete(i - 1, i);
				}
			}
			return source; // changes already performed
		} else {
			// Other sources are copied with only the allowed characters kept, so "1g2" with
			// CHARSET_HEX becomes "12".
			StringBuilder filteredStringBuilder = new StringBuilder();
			for (int i = start; i < end; i++) {
				char currentChar = source.charAt(i);
				if ((charset == null) || (charset.contains(String.valueOf(currentChar)))) {
					filteredStringBuilder.append(currentChar);
				}
			}
			return filteredStringBuilder.toString();
		}
	}
}
