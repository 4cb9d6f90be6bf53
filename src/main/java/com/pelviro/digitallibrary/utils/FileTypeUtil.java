/*
 * Identifies a file's type by turning its leading bytes into lowercase hex and returning the
 * extension of the first table prefix that hex starts with.
 */
package com.pelviro.digitallibrary.utils;

/**
 * 根据文件头(魔数)识别文件类型
 */
public class FileTypeUtil {

	/**
	 * 文件头十六进制前缀与扩展名
	 */
	private static final String[][] FILE_TYPES = {
			{"ffd8ff", "jpg"},
			{"89504e47", "png"},
			{"47494638", "gif"},
			{"424d", "bmp"},
			{"25504446", "pdf"},
			{"504b0304", "zip"},
			{"494433", "mp3"},
			{"0000001866747970", "mp4"},
			{"0000002066747970", "mp4"},
			{"0000001c66747970", "mp4"},
	};

	/**
	 * @param header 文件开头的若干字节
	 * @return 扩展名(小写)，无法识别时返回null
	 */
	public static String getFileType(byte[] header) {
		if (header == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : header) {
			// The & 0xff mask and %02x give exactly two lowercase digits per byte, so negative
			// bytes format correctly.
			hex.append(String.format("%02x", b & 0xff));
		}
		String code = hex.toString();
		// The first matching row wins, and a header shorter than a prefix cannot match that row.
		for (String[] type : FILE_TYPES) {
			if (code.startsWith(type[0])) {
				return type[1];
			}
		}
		return null;
	}
}
