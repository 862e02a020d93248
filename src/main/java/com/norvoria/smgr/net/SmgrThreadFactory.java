package com.norvoria.smgr.net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads that run the calls to a Service Manager, so that a pending call does
 * not keep the program alive.
 */
public class SmgrThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger();

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "smgr-call-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
