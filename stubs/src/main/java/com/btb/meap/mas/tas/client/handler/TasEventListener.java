/*
 * Stand-in for the outside TAS client library (com.btb.meap.mas.tas), which no registry serves.
 */
package com.btb.meap.mas.tas.client.handler;

import com.btb.meap.mas.tas.client.message.TasMessage;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Session events of a TasClient, called on Netty's I/O threads.
 */
public interface TasEventListener {
	void onSessionOpened(ChannelHandlerContext ctx, ChannelStateEvent e);

	void onSessionClosed(ChannelHandlerContext ctx, ChannelStateEvent e);

	void onSessionIdle(ChannelHandlerContext ctx, IdleStateEvent e);

	void onMessageReceived(ChannelHandlerContext ctx, TasMessage tasMessage);

	void onMessageSent(ChannelHandlerContext ctx, TasMessage tasMessage);

	void onExceptionCaught(ChannelHandlerContext ctx, Throwable cause);
}
