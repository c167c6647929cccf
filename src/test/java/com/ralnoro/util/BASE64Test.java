/*
 * Checks that decode reverses encode for bytes that include zero, negative values and a newline.
 */
package com.ralnoro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BASE64Test {

	@Test
	void decodeGivesBackWhatWasEncoded() {
		byte[] bytes = { 0, -1, 65, 127, -128, 10 };
		assertArrayEquals(bytes, BASE64.decode(new String(BASE64.encode(bytes))));
	}
}
