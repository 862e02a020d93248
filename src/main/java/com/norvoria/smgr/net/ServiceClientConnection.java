/*
 * Opens TCP client connections, trying TLS first and falling back to a plain socket channel when
 * creating the TLS socket or its handshake throws. Reads and writes go through channels over
 * whichever socket was opened. call runs one connect, send and receive cycle on a shared single
 * worker thread and waits at most the timeout for the reply. updateTitle sends a SetTitle request
 * one way over a loopback datagram connection.
 */
package com.norvoria.smgr.net;

import com.norvoria.smgr.cmd.RequestCommand;
import com.norvoria.smgr.cmd.ResponseCommand;
import com.norvoria.smgr.cmd.request.SetTitle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ServiceClientConnection extends Connection {
	/**
	 * One worker runs every call, so concurrent calls queue behind each other. The shutdown hook
	 * stops the worker taking new tasks when the JVM exits.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new SmgrThreadFactory());
	private final SSLSocketFactory sslFactory;
	private WritableByteChannel out;
	private ReadableByteChannel in;
	private SocketAddress remote; // the remote address.

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> executor.shutdown()));
	}

	protected ServiceClientConnection(SSLSocketFactory factory) {
		sslFactory = factory;
	}

	public static Connection open() throws IOException {
		SSLContext ctx;
		try {
			ctx = SSLContext.getInstance("TLS");
			// AcceptAllTrustManager throws from none of its checks, so the handshake accepts any
			// server certificate chain. Any failure while building the context is rethrown as an
			// IOException.
			ctx.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
			return new ServiceClientConnection(ctx.getSocketFactory());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void connect(InetSocketAddress addr, int timeout) throws IOException {
		try {
			SSLSocket socket = (SSLSocket) sslFactory.createSocket(addr.getAddress(), addr.getPort());

			// The timeout, in milliseconds, bounds each later blocking read on the TLS socket.
			socket.setSoTimeout(timeout);
			socket.startHandshake();
			out = Channels.newChannel(socket.getOutputStream());
			in = Channels.newChannel(socket.getInputStream());
			remote = socket.getRemoteSocketAddress();
		} catch (IOException ioe) {
			// Reached when creating the TLS socket or its handshake throws an IOException. A plain
			// blocking SocketChannel to the same address then serves as both input and output.
			SocketChannel channel;

			channel = SocketChannel.open(addr);
			out = channel;
			in = channel;
			remote = channel.getRemoteAddress();
		}
	}

	@Override
	public void close() throws IOException {
		// Both channels are set only after connect. In the plain-socket case they are the same
		// channel, and closing a closed channel has no effect.
		if ((in != null) && (out != null)) {
			in.close();
			out.close();
		}
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) remote;
	}

	public String toString() {
		SocketAddress address = getRemoteAddress();
		// Falls back to the default text until connect has recorded a remote address.
		return (address != null) ? address.toString() : super.toString();
	}

	@Override
	protected int read(ByteBuffer data) throws IOException {
		return in.read(data);
	}

	@Override
	protected int write(ByteBuffer data) throws IOException {
		return out.write(data);
	}

	/**
	 * Both checks return without throwing, which an X509TrustManager treats as acceptance.
	 */
	static class AcceptAllTrustManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}
	}

	@Override
	public boolean isConnected() {
		return in.isOpen() && out.isOpen();
	}

	/**
	 * The timeout bounds both the connect inside the task and the wait for its result. Queue time
	 * counts against that wait: with a 2000 ms timeout, a call stuck behind a 1500 ms call has
	 * about 500 ms left. Any failure, a timed-out wait included, is rethrown as an IOException.
	 */
	public static ResponseCommand call(InetSocketAddress address, RequestCommand request, int timeout) throws IOException {
		Future<ResponseCommand> future;

		future = executor.submit(new Callable<ResponseCommand>() {
			public ResponseCommand call() throws Exception {
				try (Connection client = ServiceClientConnection.open()) {
					client.connect(address, timeout);
					client.send(request);
					return client.receiveResponse();
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// A call that timed out stops its task, so that the single worker is free for the next.
			future.cancel(true);
			throw new IOException(e);
		}
	}

	/**
	 * Sends one SetTitle datagram for the pid to the loopback port and closes without waiting for
	 * a reply. Here the timeout bounds only the connect.
	 */
	public static void updateTitle(int port, int pid, String title, int timeout) throws IOException {
		Objects.requireNonNull(title);
		try (LocalServiceConnection local = LocalServiceConnection.open()) {
			local.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout);
			local.send(new SetTitle(pid, title));
		}
	}
}
