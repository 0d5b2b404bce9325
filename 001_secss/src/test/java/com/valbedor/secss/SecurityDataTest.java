/*
 * Round-trips a body through SecurityData's two encoders and its decoder, comparing head and body.
 * It also checks that decodeSecurityData returns null, rather than throwing, for a truncated
 * frame, a changed byte, a padded frame and a changed head field.
 */
package com.valbedor.secss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SecurityDataTest {

	private final byte[] body = "收代理费 body".getBytes();

	@Test
	public void encodeThenDecodeGivesHeadAndBody() {
		byte[] frame = SecurityData.encodeSecurityDataToBytes(body, "1a2b3c");
		// The frame holds 14 fixed bytes, then the head, then the body. With the ASCII head
		// "1a2b3c" that is 14 + 6 + body.length.
		assertEquals(14 + 6 + body.length, frame.length);
		SecurityData data = SecurityData.decodeSecurityData(frame);
		assertEquals("1a2b3c", data.getHead());
		assertArrayEquals(body, data.getBodyBytes());

		// The output of encodeSecurityData is also accepted by decodeSecurityData, and a
		// multi-byte head comes back equal.
		data = SecurityData.decodeSecurityData(SecurityData.encodeSecurityData(body, "序列号"));
		assertEquals("序列号", data.getHead());
		assertArrayEquals(body, data.getBodyBytes());
	}

	@Test
	public void malformedFramesGiveNull() {
		byte[] frame = SecurityData.encodeSecurityDataToBytes(body, "head");
		// Thirteen bytes is one short of the 14 fixed bytes, so no head or body can be read.
		assertNull(SecurityData.decodeSecurityData(Arrays.copyOf(frame, 13)));
		byte[] noPrefix = frame.clone();
		noPrefix[1] = 1;
		assertNull(SecurityData.decodeSecurityData(noPrefix));
		// A single extra trailing byte is rejected, so the decoder needs the lengths to add up
		// exactly.
		assertNull(SecurityData.decodeSecurityData(Arrays.copyOf(frame, frame.length + 1)));
		byte[] longHead = frame.clone();
		// With head "head", byte 10 still lies within the 14 fixed bytes, and setting it to 0xFF
		// must also give null.
		longHead[10] = (byte) 0xFF;
		assertNull(SecurityData.decodeSecurityData(longHead));
	}
}
