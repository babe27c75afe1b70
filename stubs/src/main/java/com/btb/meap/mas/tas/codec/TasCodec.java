/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 * The wire format is this stand-in's own; the stand-in push server in stubs/ uses it too.
 */
package com.btb.meap.mas.tas.codec;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.bean.platform.PlatformHeaderFactory;
import com.btb.meap.mas.tas.client.handler.TasProgressListener;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.message.TasResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Writes and reads messages as the protocol file describes them. A message is its platform header
 * (fixed length, see PlatformHeaderFactory), then its header, then its body; HEADER_LENGTH and
 * BODY_LENGTH give the lengths of the last two. The protocol file lists, for each message
 * (APPLICATION_ID, MESSAGE_ID), the fields of the header and the body of its request and of its
 * response, in wire order: short, int and long are big-endian, a string is an int byte count and
 * UTF-8, a list is an int item count and then each item's fields.
 */
public class TasCodec {
	public static final String REQUEST = "request";
	public static final String RESPONSE = "response";

	private final XMLConfiguration protocol;

	/**
	 * @param protocol the protocol file, with an XPathExpressionEngine
	 */
	public TasCodec(XMLConfiguration protocol) {
		this.protocol = protocol;
	}

	public ChannelBuffer encode(TasRequest message, String part) {
		PlatformHeader platformHeader = message.getPlatformHeader();
		ChannelBuffer header = ChannelBuffers.dynamicBuffer();
		ChannelBuffer body = ChannelBuffers.dynamicBuffer();
		write(header, fields(platformHeader, part, "header"), message.getHeader());
		write(body, fields(platformHeader, part, "body"), message.getBody());
		platformHeader.setValue("HEADER_LENGTH", header.readableBytes());
		platformHeader.setValue("BODY_LENGTH", body.readableBytes());

		ChannelBuffer fixed = ChannelBuffers.buffer(platformHeader.getLength());
		for (PlatformHeader.Field field : platformHeader.getFields()) {
			writeValue(fixed, field.type, platformHeader.getParams().get(field.name), field.length);
		}
		return ChannelBuffers.wrappedBuffer(fixed, header, body);
	}

	private List<HierarchicalConfiguration> fields(PlatformHeader platformHeader, String part, String section) {
		String message = "message[@applicationId='" + platformHeader.getValue("APPLICATION_ID", String.class)
				+ "' and @messageId='" + platformHeader.getValue("MESSAGE_ID", String.class) + "']";
		if (protocol.configurationsAt(message).isEmpty()) {
			throw new IllegalArgumentException("Not in the protocol file: " + message);
		}
		return protocol.configurationsAt(message + "/" + part + "/" + section + "/field");
	}

	private void write(ChannelBuffer out, List<HierarchicalConfiguration> fields, TasBean bean) {
		for (HierarchicalConfiguration field : fields) {
			String type = field.getString("@type");
			Object value = bean == null ? null : bean.getParams().get(field.getString("@name"));
			if ("list".equals(type)) {
				Collection<?> items = value == null ? Collections.emptyList() : (Collection<?>) value;
				List<HierarchicalConfiguration> itemFields = field.configurationsAt("field");
				out.writeInt(items.size());
				for (Object item : items) {
					write(out, itemFields, (TasBean) item);
				}
			} else {
				writeValue(out, type, value, -1);
			}
		}
	}

	/**
	 * A string with a length of 0 or more is cut or padded with spaces to that many bytes.
	 */
	private static void writeValue(ChannelBuffer out, String type, Object value, int length) {
		if ("string".equals(type)) {
			byte[] bytes = (value == null ? "" : value.toString()).getBytes(StandardCharsets.UTF_8);
			if (length < 0) {
				out.writeInt(bytes.length);
				out.writeBytes(bytes);
			} else {
				byte[] fixed = Arrays.copyOf(bytes, length);
				Arrays.fill(fixed, Math.min(bytes.length, length), length, (byte) ' ');
				out.writeBytes(fixed);
			}
			return;
		}
		long number = value == null ? 0 : ((Number) value).longValue();
		if ("short".equals(type)) {
			out.writeShort((int) number);
		} else if ("int".equals(type)) {
			out.writeInt((int) number);
		} else if ("long".equals(type)) {
			out.writeLong(number);
		} else {
			throw new IllegalArgumentException("Unknown field type: " + type);
		}
	}

	private static Object readValue(ChannelBuffer in, String type, int length) {
		if ("string".equals(type)) {
			byte[] bytes = new byte[length < 0 ? in.readInt() : length];
			in.readBytes(bytes);
			String value = new String(bytes, StandardCharsets.UTF_8);
			return length < 0 ? value : value.trim();
		}
		if ("short".equals(type)) return in.readShort();
		if ("int".equals(type)) return in.readInt();
		if ("long".equals(type)) return in.readLong();
		throw new IllegalArgumentException("Unknown field type: " + type);
	}

	private TasBean read(ChannelBuffer in, List<HierarchicalConfiguration> fields) {
		TasBean bean = new TasBean();
		for (HierarchicalConfiguration field : fields) {
			String type = field.getString("@type");
			if ("list".equals(type)) {
				List<HierarchicalConfiguration> itemFields = field.configurationsAt("field");
				int count = in.readInt();
				List<TasBean> items = new ArrayList<TasBean>(count);
				for (int i = 0; i < count; i++) {
					items.add(read(in, itemFields));
				}
				bean.setValue(field.getString("@name"), items);
			} else {
				bean.setValue(field.getString("@name"), readValue(in, type, -1));
			}
		}
		return bean;
	}

	/**
	 * Cuts the stream into messages and reads each; a client reads responses, a server requests.
	 */
	public static class Decoder extends FrameDecoder {
		private final TasCodec codec;
		private final String part;
		private final TasProgressListener progressListener;

		public Decoder(TasCodec codec, String part, TasProgressListener progressListener) {
			this.codec = codec;
			this.part = part;
			this.progressListener = progressListener;
		}

		@Override
		protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
			int readable = buffer.readableBytes();
			if (readable < PlatformHeaderFactory.VERSION_LENGTH) {
				return null;
			}
			String version = buffer.toString(buffer.readerIndex(), PlatformHeaderFactory.VERSION_LENGTH,
					StandardCharsets.UTF_8).trim();
			PlatformHeader platformHeader = PlatformHeaderFactory.getPlatformHeader(version);
			int fixedLength = platformHeader.getLength();
			if (readable < fixedLength) {
				return null;
			}
			ChannelBuffer fixed = buffer.slice(buffer.readerIndex(), fixedLength);
			for (PlatformHeader.Field field : platformHeader.getFields()) {
				platformHeader.setValue(field.name, readValue(fixed, field.type, field.length));
			}
			int headerLength = platformHeader.getValue("HEADER_LENGTH", Integer.class);
			int bodyLength = platformHeader.getValue("BODY_LENGTH", Integer.class);
			int total = fixedLength + headerLength + bodyLength;
			if (progressListener != null) {
				progressListener.onMessageReceived(platformHeader, total, Math.min(readable, total));
			}
			if (readable < total) {
				return null;
			}
			buffer.skipBytes(fixedLength);
			ChannelBuffer header = buffer.readSlice(headerLength);
			ChannelBuffer body = buffer.readSlice(bodyLength);
			TasBean headerBean = codec.read(header, codec.fields(platformHeader, part, "header"));
			TasBean bodyBean = codec.read(body, codec.fields(platformHeader, part, "body"));
			return RESPONSE.equals(part) ? new TasResponse(platformHeader, headerBean, bodyBean)
					: new TasRequest(platformHeader, headerBean, bodyBean);
		}
	}
}
