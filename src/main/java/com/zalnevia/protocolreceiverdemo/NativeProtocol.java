/*
 * Checks whether a datagram is an RTP packet whose payload is made of whole 188-byte transport
 * stream packets, and returns the payload bounds packed into one int.
 */
package com.zalnevia.protocolreceiverdemo;

final class NativeProtocol {
	private NativeProtocol() {}

	/** Returns the payload start in the high 16 bits and the payload end in the low 16 bits, or 0. */
	static int wfdPayload(byte[] data, int length) {
		if (length < 12 || length > data.length || (data[0] & 0xc0) != 0x80 || (data[1] & 0x7f) != 33) return 0;
		int headerLength = (data[0] & 0x0f) * 4;
		int payload = 12 + headerLength;
		// Skips the header extension, whose length in 4-byte words sits in its third and fourth
		// bytes.
		if ((data[0] & 0x10) != 0) {
			if (headerLength + 16 > length) return 0;
			payload += 4 + (((data[headerLength + 14] & 0xff) << 8 | data[headerLength + 15] & 0xff) * 4);
		}
		// Trailing padding, counted by the last byte, is cut off, and a count of 0 fails.
		if ((data[0] & 0x20) != 0) {
			int padding = data[length - 1] & 0xff;
			if (padding == 0) return 0;
			length -= padding;
		}
		if (length <= payload || (length - payload) % 188 != 0) return 0;
		for (int offset = payload; offset < length; offset += 188) {
			if (data[offset] != 0x47) return 0;
		}
		// For example, 200 bytes with no CSRCs, extension or padding give payload start 12 and 188
		// payload bytes, so the result is 12<<16|200.
		return payload << 16 | length;
	}
}
