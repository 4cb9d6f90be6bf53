/*
 * Holds shared constants: broadcast action strings, integer audio-control commands and one mutable
 * map of query parameters.
 */
package com.pelviro.digitallibrary.utils;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * A single static HashMap shared by every caller in the process; it is mutable and not
	 * synchronized.
	 */
	public static Map<String, String> queryParams = new HashMap<>();

	/**
	 * ---广播---
	 */
	public static final String BROADCAST_AUDIO_CONTROL = "com.pelviro.digitallibrary.audio.control";
	public static final String BROADCAST_AUDIO_STATE = "com.pelviro.digitallibrary.audio.state";
	public static final String BROADCAST_AUDIO_TIME = "com.pelviro.digitallibrary.audio.synctime";
	public static final String BROADCAST_BOOKSHELF_HIDDENMENU = "com.pelviro.digitallibrary.bookshelf.hiddenmenu";
	public static final String BROADCAST_BOOKSHELF_REFRESH = "com.pelviro.digitallibrary.bookshelf.refresh";
	public static final String BROADCAST_BOOK_DOWNLOAD = "com.pelviro.digitallibrary.book.download";
	public static final String BROADCAST_MEDIA_DOWNLOAD = "com.pelviro.digitallibrary.media.download";
	
	/**
	 * Intent filters match action strings exactly, so senders and receivers must use these
	 * constants rather than retyped text.
	 */
	public static final String BROADCAST_BOOK_READ = "com.pelviro.digitallibrary.book.read";
	public static final String BROADCAST_MEDIA_PLAY = "com.pelviro.digitallibrary.media.play";
	public static final String BROADCAST_SELFRES_DOWNLOAD = "com.pelviro.digitallibrary.selfRes.download";

	/**
	 * ---音频控制---
	 */
	public static final int AUDIO_CONTROL_PLAY_OR_PAUSE = 0;
	public static final int AUDIO_CONTROL_NEXT = 1;
	public static final int AUDIO_CONTROL_PREVIOUS = 2;
	public static final int AUDIO_CONTROL_SETTIME = 3;
}
