/*
 * Stand-in for the push server, which can't be had here. A small program that does the server's
 * part of the push protocol for real, with the TAS stand-in's codec and the same protocol file:
 * push keys, auth, GCM keys, keep-alive, pushes typed at its standard input and their results.
 * It keeps everything in memory.
 */
package stubs.pushserver;

import com.btb.meap.mas.tas.bean.TasBean;
import com.btb.meap.mas.tas.bean.platform.PlatformHeader;
import com.btb.meap.mas.tas.bean.platform.PlatformHeaderFactory;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.btb.meap.mas.tas.codec.TasCodec;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Settings: port (0: a free one), serviceId and authKey that it accepts, keepAliveInterval
 * (seconds), protocolFile, and optionally keystore and keystorePassword (PKCS12) to serve TLS.
 */
public class PushServer {
	private static final String[] ECHOED = { "APPLICATION_ID", "MESSAGE_ID", "SESSION_ID", "TRANSACTION_ID" };
	private static final int NOT_AUTH = 1000;
	private static final int PUSHKEY_INVALID = 1001;
	private static final int DIFFERENT_AUTH = 14610;

	private final Properties settings;
	private final TasCodec codec;
	private final Map<String, String> pushKeysByUuid = new ConcurrentHashMap<String, String>();
	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
	private final Map<String, Integer> results = new ConcurrentHashMap<String, Integer>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private SSLContext sslContext;
	private ServerBootstrap bootstrap;
	private Channel serverChannel;

	private static final class Push {
		final String deviceMessageUuid = UUID.randomUUID().toString();
		final TasBean item = new TasBean();
		volatile boolean delivered;
	}

	private static final class Device {
		final List<Push> pushes = new CopyOnWriteArrayList<Push>();
		volatile String gcmPushKey;
		volatile Channel session;
	}

	public PushServer(Properties settings) throws Exception {
		this.settings = settings;
		XMLConfiguration protocol = new XMLConfiguration(settings.getProperty("protocolFile", "src/main/assets/tpc-protocol.xml"));
		protocol.setExpressionEngine(new XPathExpressionEngine());
		codec = new TasCodec(protocol);
		String keystore = settings.getProperty("keystore", "");
		if (!keystore.isEmpty()) {
			char[] password = settings.getProperty("keystorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), null, null);
		}
	}

	/**
	 * Listens on the loopback address.
	 *
	 * @return the port it listens on
	 */
	public int start() {
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();
				if (sslContext != null) {
					SSLEngine engine = sslContext.createSSLEngine();
					engine.setUseClientMode(false);
					pipeline.addLast("ssl", new SslHandler(engine));
				}
				pipeline.addLast("decoder", new TasCodec.Decoder(codec, TasCodec.REQUEST, null));
				pipeline.addLast("handler", new SessionHandler());
				return pipeline;
			}
		});
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("child.tcpNoDelay", true);
		int port = Integer.parseInt(settings.getProperty("port", "0"));
		serverChannel = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		port = ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
		print("listening on port " + port + (sslContext != null ? " (TLS)" : ""));
		return port;
	}

	public void stop() {
		serverChannel.close().awaitUninterruptibly();
		for (Device device : devices.values()) {
			Channel session = device.session;
			if (session != null) session.close().awaitUninterruptibly();
		}
		bootstrap.releaseExternalResources();
	}

	/**
	 * Gives a new push to one device (by push key) or to all ("*"): sent at once to a device whose
	 * session is up, else kept for its next auth.
	 */
	public void push(String pushKey, String applicationPackageName, String broadcastAction,
			String applicationName, String data) {
		for (Map.Entry<String, Device> entry : devices.entrySet()) {
			if (!"*".equals(pushKey) && !entry.getKey().equals(pushKey)) continue;
			Push push = new Push();
			push.item.setValue("deviceMessageUuid", push.deviceMessageUuid);
			push.item.setValue("applicationPackageName", applicationPackageName);
			push.item.setValue("broadcastAction", broadcastAction);
			push.item.setValue("applicationName", applicationName);
			push.item.setValue("summaryYn", "N");
			push.item.setValue("data", data);
			Device device = entry.getValue();
			device.pushes.add(push);
			Channel session = device.session;
			boolean sent = session != null && session.isConnected();
			if (sent) {
				TasBean body = new TasBean();
				body.setValue("pushItemList", Collections.singletonList(push.item));
				send(session, header("PFAP", "M00000001"), 0, 0, body);
			}
			print("push " + push.deviceMessageUuid + " to " + entry.getKey() + ": " + (sent ? "sent" : "kept for the next auth"));
		}
	}

	/** The push key issued for a device, or null. */
	public String pushKeyOf(String deviceUuid) {
		return pushKeysByUuid.get(deviceUuid);
	}

	/** The GCM key kept for a push key, or null. */
	public String gcmPushKeyOf(String pushKey) {
		Device device = devices.get(pushKey);
		return device == null ? null : device.gcmPushKey;
	}

	/** The deviceMessageUuids given to a device, oldest first. */
	public List<String> pushesOf(String pushKey) {
		List<String> uuids = new ArrayList<String>();
		for (Push push : devices.get(pushKey).pushes) uuids.add(push.deviceMessageUuid);
		return uuids;
	}

	public boolean isDelivered(String deviceMessageUuid) {
		for (Device device : devices.values()) {
			for (Push push : device.pushes) {
				if (push.deviceMessageUuid.equals(deviceMessageUuid)) return push.delivered;
			}
		}
		return false;
	}

	/** The last result status reported for a push, or null. */
	public Integer resultOf(String deviceMessageUuid) {
		return results.get(deviceMessageUuid);
	}

	/** Every request so far, as "APPLICATION_ID MESSAGE_ID". */
	public List<String> requests() {
		return requests;
	}

	private void handle(Channel channel, TasRequest request) {
		String name = request.getPlatformHeader("APPLICATION_ID", String.class) + " "
				+ request.getPlatformHeader("MESSAGE_ID", String.class);
		requests.add(name);
		TasBean in = request.getBody();
		TasBean out = new TasBean();
		int platformStatus = 0;
		int status = 0;
		String pushKey = (String) channel.getAttachment();
		String note = "";
		if ("PPSE M00000005".equals(name) || "PPSE M00000001".equals(name)) {
			boolean authorized = settings.getProperty("serviceId", "").equals(in.getValue("serviceId", String.class))
					&& settings.getProperty("authKey", "").equals(in.getValue("auth", String.class));
			if (!authorized) {
				platformStatus = DIFFERENT_AUTH;
			} else if ("PPSE M00000005".equals(name)) {
				String deviceUuid = in.getValue("deviceUuid", String.class).trim();
				if (deviceUuid.isEmpty()) {
					status = NOT_AUTH;
				} else {
					pushKey = pushKeysByUuid.computeIfAbsent(deviceUuid, uuid -> UUID.randomUUID().toString());
					devices.putIfAbsent(pushKey, new Device());
					out.setValue("pushKey", pushKey);
					note = ", push key " + pushKey + " for " + deviceUuid;
				}
			} else {
				pushKey = in.getValue("pushKey", String.class);
				Device device = devices.get(pushKey);
				if (device == null) {
					status = PUSHKEY_INVALID;
				} else {
					channel.setAttachment(pushKey);
					device.session = channel;
					List<TasBean> items = new ArrayList<TasBean>();
					for (Push push : device.pushes) {
						if (!push.delivered) items.add(push.item);
					}
					out.setValue("keepAliveInterval", Integer.parseInt(settings.getProperty("keepAliveInterval", "60")));
					out.setValue("pushItemList", items);
					note = ", " + pushKey + " with " + items.size() + " undelivered push(es)";
				}
			}
		} else if (pushKey == null) {
			platformStatus = NOT_AUTH;
			status = NOT_AUTH;
		} else if ("PPSE M00000004".equals(name)) {
			devices.get(pushKey).gcmPushKey = in.getValue("gcmPushKey", String.class);
			note = ", GCM key " + devices.get(pushKey).gcmPushKey + " for " + pushKey;
		} else if ("PFAP M00000002".equals(name)) {
			for (Object item : in.getValue("pushItemResultList", List.class)) {
				TasBean result = (TasBean) item;
				String uuid = result.getValue("deviceMessageUuid", String.class);
				int resultStatus = result.getValue("status", Integer.class);
				results.put(uuid, resultStatus);
				for (Push push : devices.get(pushKey).pushes) {
					if (push.deviceMessageUuid.equals(uuid) && resultStatus == 0) push.delivered = true;
				}
				note += ", push " + uuid + (resultStatus == 0 ? " delivered" : " not delivered (" + resultStatus + ")");
			}
		}
		print("<- " + name + ": status " + (platformStatus != 0 ? platformStatus : status) + note);
		send(channel, request.getPlatformHeader(), platformStatus, status, out);
	}

	private static PlatformHeader header(String applicationId, String messageId) {
		PlatformHeader header = PlatformHeaderFactory.getPlatformHeader("PHV102");
		header.setValue("APPLICATION_ID", applicationId);
		header.setValue("MESSAGE_ID", messageId);
		header.setValue("TRANSACTION_ID", System.currentTimeMillis());
		return header;
	}

	private void send(Channel channel, PlatformHeader about, int platformStatus, int status, TasBean body) {
		PlatformHeader platformHeader = PlatformHeaderFactory.getPlatformHeader("PHV102");
		for (String name : ECHOED) {
			platformHeader.setValue(name, about.getParams().get(name));
		}
		platformHeader.setValue("STATUS_CODE", (short) platformStatus);
		TasBean header = new TasBean();
		header.setValue("status", (short) status);
		channel.write(codec.encode(new TasResponse(platformHeader, header, body), TasCodec.RESPONSE));
	}

	private static void print(String line) {
		System.out.println("[push server] " + line);
	}

	private final class SessionHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			handle(e.getChannel(), (TasRequest) e.getMessage());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			String pushKey = (String) e.getChannel().getAttachment();
			if (pushKey != null && devices.get(pushKey).session == e.getChannel()) {
				devices.get(pushKey).session = null;
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			print("session error: " + e.getCause());
			e.getChannel().close();
		}
	}

	/**
	 * Usage: PushServer [settings file] [name=value ...]. Then each line on standard input is a
	 * push: {@code <push key, or * for all> <applicationPackageName> <broadcastAction>
	 * <applicationName> <data>}.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/pushserver.properties")) {
			settings.load(in);
		}
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			settings.setProperty(pair[0], pair[1]);
		}
		PushServer server = new PushServer(settings);
		server.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 5);
			if (parts.length < 5) {
				print("a push is: <push key or *> <applicationPackageName> <broadcastAction> <applicationName> <data>");
				continue;
			}
			server.push(parts[0], parts[1], parts[2], parts[3], parts[4]);
		}
		Thread.currentThread().join();
	}
}
