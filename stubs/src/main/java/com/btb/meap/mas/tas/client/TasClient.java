/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client;

import com.btb.meap.mas.tas.client.handler.TasEventListener;
import com.btb.meap.mas.tas.client.handler.TasProgressListener;
import com.btb.meap.mas.tas.client.message.TasMessage;
import com.btb.meap.mas.tas.client.message.TasRequest;
import com.btb.meap.mas.tas.client.message.TasResponse;
import com.btb.meap.mas.tas.client.ssl.TasClientSslConfig;
import com.btb.meap.mas.tas.codec.TasCodec;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.XMLConfiguration;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * One TCP (or TLS) session to a TAS server. Events go to the TasEventListener, and to its
 * TasProgressListener side where it has one.
 */
public class TasClient {
	private static final String HANDLER = "handler";

	private final String ip;
	private final int port;
	private final int closeTimeout;
	private final TasCodec codec;
	private final TasClientSslConfig sslConfig;
	private volatile TasEventListener listener;
	private int connectTimeoutMillis = 30000;
	private ClientBootstrap bootstrap;
	private HashedWheelTimer timer;
	private ChannelFuture connectFuture;
	private Channel channel;

	/**
	 * @param closeTimeout	seconds without traffic after which the session is closed; 0 or less: never
	 * @param protocol		the protocol file, with an XPathExpressionEngine
	 */
	public TasClient(String ip, int port, int closeTimeout, XMLConfiguration protocol) {
		this(ip, port, closeTimeout, protocol, null);
	}

	public TasClient(String ip, int port, int closeTimeout, XMLConfiguration protocol, TasClientSslConfig sslConfig) {
		this.ip = ip;
		this.port = port;
		this.closeTimeout = closeTimeout;
		this.codec = new TasCodec(protocol);
		this.sslConfig = sslConfig;
	}

	public void setEventListener(TasEventListener listener) {
		this.listener = listener;
	}

	public void setConnectTimeoutMillis(int connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	/**
	 * Connects and, where the TLS config asks for it, finishes the handshake.
	 *
	 * @return true when the session is up
	 */
	public boolean connect() throws Exception {
		final SslHandler sslHandler = sslConfig == null ? null : new SslHandler(sslConfig.createEngine());
		final CountDownLatch opened = new CountDownLatch(1);
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		if (closeTimeout > 0) {
			timer = new HashedWheelTimer();
		}
		ChannelPipeline pipeline = bootstrap.getPipeline();
		if (sslHandler != null) {
			pipeline.addLast("ssl", sslHandler);
		}
		if (timer != null) {
			pipeline.addLast("idle", new IdleStateHandler(timer, 0, 0, closeTimeout));
		}
		pipeline.addLast("decoder", new TasCodec.Decoder(codec, TasCodec.RESPONSE,
				listener instanceof TasProgressListener ? (TasProgressListener) listener : null));
		pipeline.addLast(HANDLER, new EventForwarder(opened));
		bootstrap.setOption("connectTimeoutMillis", connectTimeoutMillis);
		bootstrap.setOption("tcpNoDelay", true);

		connectFuture = bootstrap.connect(new InetSocketAddress(ip, port));
		if (!connectFuture.awaitUninterruptibly(connectTimeoutMillis) || !connectFuture.isSuccess()) {
			close();
			return false;
		}
		channel = connectFuture.getChannel();
		opened.await(connectTimeoutMillis, TimeUnit.MILLISECONDS);
		if (sslHandler != null) {
			ChannelFuture handshake = sslHandler.handshake();
			if (sslConfig.isHandshake()
					&& (!handshake.awaitUninterruptibly(connectTimeoutMillis) || !handshake.isSuccess())) {
				close();
				return false;
			}
		}
		return isConnectActive();
	}

	public boolean isConnectActive() {
		return channel != null && channel.isConnected();
	}

	/**
	 * Writes the request; the listener hears of it once it is sent.
	 */
	public void sendRequest(final TasRequest request) {
		ChannelBuffer buffer = codec.encode(request, TasCodec.REQUEST);
		final int length = buffer.readableBytes();
		channel.write(buffer).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				TasEventListener eventListener = listener;
				if (!future.isSuccess() || eventListener == null) {
					return;
				}
				if (eventListener instanceof TasProgressListener) {
					((TasProgressListener) eventListener).onMessageSent(request.getPlatformHeader(), length, length);
				}
				eventListener.onMessageSent(future.getChannel().getPipeline().getContext(HANDLER),
						new TasMessage(request));
			}
		});
	}

	/**
	 * Stops a connect under way and the events: what follows is not reported.
	 */
	public void cancel() {
		listener = null;
		if (connectFuture != null) {
			connectFuture.cancel();
		}
	}

	/** Closes the session and frees its threads. */
	public void close() {
		if (channel != null) {
			channel.close().awaitUninterruptibly();
			channel = null;
		}
		if (bootstrap != null) {
			bootstrap.releaseExternalResources();
			bootstrap = null;
		}
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	/**
	 * A session that never opened, such as a refused connect, is reported by connect() alone.
	 */
	private final class EventForwarder extends IdleStateAwareChannelUpstreamHandler {
		private final CountDownLatch opened;

		EventForwarder(CountDownLatch opened) {
			this.opened = opened;
		}

		@Override
		public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
			opened.countDown();
			TasEventListener eventListener = listener;
			if (eventListener != null) {
				eventListener.onSessionOpened(ctx, e);
			}
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			TasEventListener eventListener = listener;
			if (eventListener != null && opened.getCount() == 0) {
				eventListener.onSessionClosed(ctx, e);
			}
		}

		@Override
		public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
			TasEventListener eventListener = listener;
			if (eventListener != null) {
				eventListener.onSessionIdle(ctx, e);
			}
			e.getChannel().close();
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			TasEventListener eventListener = listener;
			if (eventListener != null) {
				eventListener.onMessageReceived(ctx, new TasMessage((TasResponse) e.getMessage()));
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			TasEventListener eventListener = listener;
			if (eventListener != null && opened.getCount() == 0) {
				eventListener.onExceptionCaught(ctx, e.getCause());
			}
		}
	}
}
