/*
 * Closes a channel after flushing whatever is already queued on it, and skips channels that are no
 * longer active.
 */
package com.selrobex.drasator.pack.replication.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

final class Utils {
	private Utils() {
		throw new AssertionError();
	}

	static void closeOnFlush(Channel theChannel) {
		if (theChannel.isActive()) {
			theChannel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

}
