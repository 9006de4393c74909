package com.admixer.core;

import java.util.Locale;

/**
 * The library's texts in the device language: Korean on a Korean device, English otherwise.
 */
public class LangResManager {
	public enum MsgId {
		OK, Cancel, Close, Update, Download, Open, Review, NotToday, NoTStore
	}

	/**
	 * Both arrays are indexed by MsgId ordinal, so their order and length must match the enum; a
	 * new MsgId needs an entry in each.
	 */
	static final String[] KOREAN = { "확인", "취소", "닫기", "업데이트", "다운로드", "열기", "평가하기",
			"오늘 하루 보지 않기", "T 스토어가 설치되어 있지 않습니다." };
	static final String[] ENGLISH = { "OK", "Cancel", "Close", "Update", "Download", "Open", "Review",
			"Don't show today", "T store is not installed." };

	public static String getMessage(MsgId id) {
		// Only the language is checked, so Korean text is used for any Korean region.
		boolean korean = "ko".equals(Locale.getDefault().getLanguage());
		return (korean ? KOREAN : ENGLISH)[id.ordinal()];
	}
}
