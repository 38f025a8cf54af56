/*
 * Parses and builds small big-endian binary messages for a service on port 7250. read() decodes
 * one length-prefixed command frame from a stream. discovery() encodes an announcement carrying a
 * name and addresses. Both formats are made of type-length-value fields.
 */
package com.zalnevia.protocolreceiverdemo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

final class MiceProtocol {
	static final int PORT = 7250;
	static final int READY = 1;
	static final int STOP = 2;

	final int command;
	final int rtspPort;
	final UUID source;

	private MiceProtocol(int command, int rtspPort, UUID source) {
		this.command = command;
		this.rtspPort = rtspPort;
		this.source = source;
	}

	/**
	 * Frame layout is a 2-byte total length that counts the 4 header bytes, a version byte that
	 * must be 1, a command byte, then the body. A frame of length 4 has an empty body, so it fails
	 * later as incomplete.
	 */
	static MiceProtocol read(DataInputStream in) throws IOException {
		int declaredLength = in.readUnsignedShort();
		if (declaredLength < 4 || in.readUnsignedByte() != 1) throw new IOException("Invalid MICE frame");
		int command = in.readUnsignedByte();
		if (command != READY && command != STOP) throw new IOException("Unsupported MICE command " + command);
		byte[] body = new byte[declaredLength - 4];
		in.readFully(body);
		DataInputStream reader = new DataInputStream(new ByteArrayInputStream(body));
		int port = 0;
		UUID source = null;
		// Each body field is a 1-byte type and a 2-byte length. Type 2 carries a 2-byte port and
		// type 3 a 16-byte source ID; a repeat of either is rejected, and other types are skipped.
		while (reader.available() > 0) {
			int type = reader.readUnsignedByte();
			int length = reader.readUnsignedShort();
			if (length > reader.available()) throw new IOException("Truncated MICE field");
			if (type == 2) {
				if (length != 2 || port != 0) throw new IOException("Invalid RTSP port field");
				port = reader.readUnsignedShort();
			} else if (type == 3) {
				if (length != 16 || source != null) throw new IOException("Invalid MICE source ID");
				source = new UUID(reader.readLong(), reader.readLong());
			} else {
				reader.skipBytes(length);
			}
		}
		// A source ID is always required, and a nonzero port is required only for READY.
		if (source == null || (command == READY && port == 0)) throw new IOException("Incomplete MICE message");
		return new MiceProtocol(command, port, source);
	}

	static byte[] discovery(String name, List<InetAddress> addresses) {
		try {
			ByteArrayOutputStream capabilities = new ByteArrayOutputStream();
			DataOutputStream capabilityWriter = new DataOutputStream(capabilities);
			capabilityWriter.write(new byte[] { 0, 1, 55 });
			attribute(capabilityWriter, 0x2001, new byte[] { 0x05 });
			attribute(capabilityWriter, 0x2002, name.getBytes(StandardCharsets.US_ASCII));
			for (InetAddress address : addresses) {
				// Anything after '%', such as an IPv6 scope, is dropped before encoding.
				byte[] value = address.getHostAddress().split("%", 2)[0].getBytes(StandardCharsets.US_ASCII);
				// An address is left out if the blob size plus 12 plus its length would exceed
				// 255, but a later, shorter address may still fit.
				if (capabilities.size() + 12 + value.length <= 255) {
					attribute(capabilityWriter, 0x2005, value);
				}
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(frame);
			writer.writeInt(0x0050f204);
			attribute(writer, 0x1049, capabilities.toByteArray());
			return frame.toByteArray();
		} catch (IOException impossible) {
			// Writing to in-memory byte streams does not throw IOException, so this branch is
			// treated as unreachable.
			throw new AssertionError(impossible);
		}
	}

	/**
	 * Writes a 2-byte type, a 2-byte length and the raw value bytes.
	 */
	private static void attribute(DataOutputStream writer, int type, byte[] value) throws IOException {
		writer.writeShort(type);
		writer.writeShort(value.length);
		writer.write(value);
	}
}
