/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The key is given as
 * Base64 text, and the result is the Base64 ciphertext of the UTF-8 bytes. A blank key makes both
 * directions return the input unchanged. Before decrypting, decrypt checks for an HTML error page
 * and turns it into a JSON error string instead.
 */
package com.pelviro.digitallibrary.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xerces.impl.dv.util.Base64;
import com.velvalix.frame.diandu.config.Settings;

public class AESEncryptUtil {
	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

	public static final String SECRET_KEY = Settings.key("YOUR_SECRET_KEY");

	public static final String SECRET_KEY_FOR_USERINFO = Settings.key("YOUR_USERINFO_SECRET_KEY");

	private static final String charset = "utf-8";

	/**
	 * The decoded key must be 16, 24 or 32 bytes long, or Cipher.init throws InvalidKeyException.
	 */
	private static Key toKey(byte[] key) {
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	public static String encrypt(String data, String key) throws Exception {
		if (data == null) {
			data = "";
		}
		if (StringUtils.isBlank(key)) {
			return data;
		}
		Key k = toKey(org.apache.xerces.impl.dv.util.Base64.decode(key));
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return org.apache.xerces.impl.dv.util.Base64.encode(cipher.doFinal(data.getBytes(charset)));
	}

	public static String encrypt(String data) throws Exception {
		return encrypt(data, SECRET_KEY);
	}

	public static String decrypt(String data, String key) throws Exception {
		if (StringUtils.isBlank(data)) {
			return "";
		}
		if (StringUtils.isBlank(key)) {
			return data;
		}
		Key k = toKey(org.apache.xerces.impl.dv.util.Base64.decode(key));
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, k);
		// A non-null result from checkData means the input was an HTML page, and the cipher set up
		// above goes unused.
		String flagDate = checkData(data);
		return flagDate == null ? new String(cipher.doFinal(org.apache.xerces.impl.dv.util.Base64.decode(data)), charset) : flagDate;
	}

	private static String checkData(String data){
		if (data.contains("<html>")) {
			// 14 is the length of "</strong><br/>", so the text taken runs from just after that
			// marker up to the last "<br/>". All whitespace is then removed and the text is
			// wrapped as a JSON object with "result" set to "1" and "msg" set to the text.
			int begin = data.indexOf("</strong><br/>") + 14;
			int end = data.lastIndexOf("<br/>");
			data = data.substring(begin, end).replaceAll("\t", "")
					.replaceAll("\n", "").replaceAll("\r", "")
					.replaceAll("\\s", "");

			Map<String, String> errMap = new HashMap<>();
			errMap.put("result", "1");
			errMap.put("msg", data);
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				data = objectMapper.writeValueAsString(errMap);
				return data;
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String decrypt(String data) throws Exception {
		return decrypt(data, SECRET_KEY);
	}

	public static void main(String[] args) throws Exception {
		String content = "阿斯大声觉得萨克觉得阿斯大声";

		// An empty key makes encrypt return the content unchanged, so the first line printed is
		// the input.
		String enc = AESEncryptUtil.encrypt(content, "");
		System.out.println(enc);
		String enc2 = AESEncryptUtil.decrypt("阿斯大声觉得萨克觉得阿斯大声", SECRET_KEY_FOR_USERINFO);
		System.out.println(enc2);
	}


}
