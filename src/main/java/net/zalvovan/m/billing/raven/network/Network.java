package net.zalvovan.m.billing.raven.network;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.billing.raven.network.request.NmsLogRequest;

/**
 * Sends the billing requests on one shared pool of threads.
 */
public class Network {
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public void sendNmsLog(String url, String body) {
		NmsLogRequest request = new NmsLogRequest(url);
		request.setParameters(body);
		request.send(executor);
	}

	/**
	 * The pool that other requests of the billing layer share.
	 */
	public static ThreadPoolExecutor getExecutor() {
		return executor;
	}
}
