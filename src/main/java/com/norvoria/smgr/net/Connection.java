/*
 * Exchanges encoded commands over a transport that subclasses supply through read, write and
 * connect. Each connection has one 32 KB little-endian buffer that both sending and receiving
 * reuse. Because the buffer is shared, a send and a receive on the same connection must not run at
 * once. A CommandReader decodes whatever bytes one receive collects.
 */
package com.norvoria.smgr.net;

import com.norvoria.smgr.cmd.Command;
import com.norvoria.smgr.cmd.CommandReader;
import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Connection implements Closeable {
	private static final int DEFAULT_SIZE = 32768; // the default size of a buffer;

	private final ByteBuffer data = ByteBuffer.allocate(DEFAULT_SIZE);
	private final CommandReader reader = new CommandReader();

	protected Connection() {
		data.order(ByteOrder.LITTLE_ENDIAN);
	}

	protected abstract int read(ByteBuffer data) throws IOException;

	protected abstract int write(ByteBuffer data) throws IOException;
	
	protected abstract void connect(InetSocketAddress remote, int timeout) throws IOException;

	/**
	 * Reads until the buffer is full, the transport reports end of stream, or a read returns zero.
	 * Whatever arrived, at most 32768 bytes, is decoded as one command. Returns null when nothing
	 * was read.
	 */
	protected Command readFromNetwork(boolean request) throws IOException {
		data.clear();
		int i;
		int read = 0;

		while (data.hasRemaining()) {
			i = read(data);
			if (i > 0) {
				read += i;
			} else if (i == -1) {
				// the connection was closed.
				if (!isConnected()) {
					throw new IOException("Connection already closed.");
				}
				break;
			} else {
				break;
			}
		}
		if (read == 0) {
			return null;
		} else {
			data.flip();
			return request ? reader.readRequest(data) : reader.readResponse(data);
		}
	}

	public void send(Command cmd) throws IOException {
		// Opens the whole capacity for encoding, whatever limit the last receive left behind.
		data.position(0).limit(data.capacity());

		cmd.toBytes(data);
		data.flip();
		write(data);
	}

	public RequestCommand receiveRequest() throws IOException {
		return (RequestCommand) (readFromNetwork(true));
	}

	public ResponseCommand receiveResponse() throws IOException {
		return (ResponseCommand) (readFromNetwork(false));
	}

	public abstract InetSocketAddress getRemoteAddress() throws IOException;

	public abstract boolean isConnected();
}
