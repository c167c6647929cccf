package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the ARM correlators that the appender puts into the context as text.
 */
public class BASE64 {

	public static byte[] encode(byte[] bytes) {
		return Base64.getEncoder().encode(bytes);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
	}
}
