/*
 * Wraps a non-blocking datagram channel so that reads wait on a selector with a timeout. The
 * channel is registered for reads when it is built. connect stores the timeout used by later reads
 * and ties the channel to one peer. Each read then waits up to that timeout, in milliseconds, and
 * reads one datagram.
 */
package com.norvoria.smgr.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class LocalServiceConnection extends Connection {
	private final DatagramChannel channel;
	private final Selector selector;
	/**
	 * Milliseconds; connect replaces this value only when it actually connects.
	 */
	private int timeout = 500;

	private LocalServiceConnection() throws IOException {
		channel = DatagramChannel.open();
		selector = Selector.open();
		channel.configureBlocking(false);
		channel.register(selector, SelectionKey.OP_READ);
		
	}

	@Override
	public void close() throws IOException {
		if (channel.isConnected()) {
			channel.disconnect();
		}
		channel.close();
		selector.close();
	}

	public InetSocketAddress getRemoteAddress() throws IOException {
		return (InetSocketAddress) channel.getRemoteAddress();
	}

	@Override
	public boolean isConnected() {
		return channel.isConnected();
	}

	public static LocalServiceConnection open() throws IOException {
		return new LocalServiceConnection();
	}

	@Override
	protected int read(ByteBuffer data) throws IOException {
		// No ready key within the timeout is reported as SocketTimeoutException rather than as a
		// zero-length read.
		if (selector.select(timeout) == 0) {
			throw new SocketTimeoutException();
		}
		// Selected keys stay in the set until removed by hand, so they are cleared here for the
		// next select.
		selector.selectedKeys().clear();
		return channel.read(data);
	}

	@Override
	protected int write(ByteBuffer data) throws IOException {
		return channel.write(data);
	}

	@Override
	protected void connect(InetSocketAddress address, int timeout) throws IOException {
		// An already connected channel returns at once and keeps its earlier timeout.
		if (channel.isConnected()) {
			return;
		}
		this.timeout = timeout;
		channel.connect(address);
		try {
			if (!channel.isConnected()) {
				// wait for the channel to become ready, failing once the timeout has elapsed.
				channel.keyFor(selector).interestOps(SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
				if (selector.select(timeout) == 0) {
					throw new SocketTimeoutException();
				}
			}
		} finally {
			// Runs on success and on timeout alike, restoring read-only interest and an empty
			// selected set for later reads.
			channel.keyFor(selector).interestOps(SelectionKey.OP_READ);
			selector.selectedKeys().clear();
		}
	}
}
