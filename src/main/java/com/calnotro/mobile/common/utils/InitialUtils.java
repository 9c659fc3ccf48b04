package com.calnotro.mobile.common.utils;

public class InitialUtils {

	/**
	 * Precomposed syllables run from 가 to 힣. Each initial consonant covers 588 consecutive
	 * syllables.
	 */
	private static final char HANGUL_BEGIN_UNICODE = 44032; // 가
	private static final char HANGUL_LAST_UNICODE = 55203; // 힣
	/**
	 * This range holds the 19 conjoining initial jamo, one per INITIAL_SOUND entry and in the same
	 * order.
	 */
	private static final char HANGUL_JAMO_BEGIN_UNICODE = 4352;
	private static final char HANGUL_JAMO_LAST_UNICODE = 4370;
	private static final char HANGUL_BASE_UNIT = 588; // 각자음마다 가지는 글자수
	// 초성
	private static final char[] INITIAL_SOUND = {
			'ㄱ',
			'ㄲ',
			'ㄴ',
			'ㄷ',
			'ㄸ',
			'ㄹ',
			'ㅁ',
			'ㅂ',
			'ㅃ',
			'ㅅ',
			'ㅆ',
			'ㅇ',
			'ㅈ',
			'ㅉ',
			'ㅊ',
			'ㅋ',
			'ㅌ',
			'ㅍ',
			'ㅎ'
	};

	/**
	 * 문자열 속에 해당 초성 글자가 포함 되어 있는지 검색
	 * 
	 * @param value
	 *            검색할 대상 문자열
	 * @param search
	 *            초성으로 된 검색 문자열
	 * @return 문자열 속에 해당 초성 글자가 포함 되어 있으면 true;
	 */
	public static boolean match(String value, String search) {
		boolean returnValue = false;
		// seof is the last start offset; if search is longer than value, nothing matches. An empty
		// search matches any value.
		int seof = value.length() - search.length();
		int slen = search.length();

		if (seof >= 0) {
			for (int i = 0; i <= seof; i++) {
				int t = 0;
				for (; t < slen; t++) {
					// An initial-consonant search character matches any Hangul syllable with that
					// initial. All other characters must match exactly.
					if (InitialUtils.isInitialSound(search.charAt(t))
							&& InitialUtils.isHangul(value.charAt(i + t))) {
						if (InitialUtils.getInitialSound(value.charAt(i + t)) != search
								.charAt(t))
							break;
					} else {
						if (value.charAt(i + t) != search.charAt(t))
							break;
					}
				}
				if (t == slen)
					return true;
			}
		}

		return returnValue;
	}

	/**
	 * 해당 글자가 초성에 있는 글자인지 검사
	 * 
	 * @param searchar
	 *            대상 글자
	 * @return 해당 글자가 초성에 있으면 true
	 */
	private static boolean isInitialSound(char searchar) {
		boolean returnValue = false;

		for (char c : INITIAL_SOUND) {
			if (c == searchar) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * 초성 글자를 가져온다.
	 * 
	 * @param c
	 *            글자
	 * @return 한글의 초성 글자를 반환한다. 아닌경우 글자 그대로 반환
	 */
	private static char getInitialSound(char c) {

		if (HANGUL_JAMO_BEGIN_UNICODE <= c && c <= HANGUL_JAMO_LAST_UNICODE) { // if
																				// 한글
			int index = c - HANGUL_JAMO_BEGIN_UNICODE;
			c = INITIAL_SOUND[index];
		} else if (HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_LAST_UNICODE) { // if
																			// 한글
			int hanBegin = c - HANGUL_BEGIN_UNICODE;
			// Example: 나 (45208) minus 44032 is 1176, and 1176 / 588 = 2, which gives ㄴ.
			int index = hanBegin / HANGUL_BASE_UNIT;
			c = INITIAL_SOUND[index];
		}

		return c;
	}

	/**
	 * Folds double consonants onto their single form, for example ㄲ to ㄱ.
	 */
	public static char getSingleInitialSound(char c) {
		c = getInitialSound(c);

		switch (c) {
		case 'ㄲ':
			c = 'ㄱ';
			break;
		case 'ㄸ':
			c = 'ㄷ';
			break;
		case 'ㅃ':
			c = 'ㅂ';
			break;
		case 'ㅆ':
			c = 'ㅅ';
			break;
		case 'ㅉ':
			c = 'ㅈ';
			break;
		}

		return c;
	}

	/**
	 * 문자열 중 초성 글자만 추출함
	 * 
	 * @param value
	 *            문자열
	 * @return 문자열에서 초성만 추출한 문자열
	 */
	public static String getInitialString(String value) {
		StringBuilder result = new StringBuilder();

		// Hangul is replaced by its initial consonant, and other characters are copied unchanged.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (InitialUtils.isHangul(c)) {
				c = InitialUtils.getInitialSound(c);
			}

			result.append(c);
		}

		return result.toString();
	}

	/**
	 * 해당글자가 한글인지 검사
	 * 
	 * @param c
	 *            대상 글자
	 * @return 한글이면 true;
	 */
	public static boolean isHangul(char c) {
		return (HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_LAST_UNICODE)
				|| (HANGUL_JAMO_BEGIN_UNICODE <= c && c <= HANGUL_JAMO_LAST_UNICODE);
	}
}
