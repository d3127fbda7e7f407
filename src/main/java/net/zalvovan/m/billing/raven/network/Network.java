package net.zalvovan.m.billing.raven.network;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.NmsLogRequest;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.network.request.VerifyRequest;
import net.zalvovan.m.billing.raven.refer.TransactionData;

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
	 * Registers the transaction with the billing gateway, which hands out its id and item info.
	 * Call it on a thread with a Looper: the answer is posted back to it.
	 */
	public void sendRegist(String url, TransactionData data, OnRegistCallback callback) {
		RegistRequest request = new RegistRequest(url, callback);
		request.setParameters(data);
		request.send(executor);
	}

	/**
	 * Asks the billing gateway whether the purchases (a JSON array) were paid. Call it on a thread
	 * with a Looper: the answer is posted back to it.
	 */
	public void sendVerify(String url, String applicationId, TransactionData data, String purchases,
			OnVerifyCallback callback) {
		VerifyRequest request = new VerifyRequest(url, callback);
		request.setParameters(data, applicationId, purchases);
		request.send(executor);
	}

	/**
	 * The pool that other requests of the billing layer share.
	 */
	public static ThreadPoolExecutor getExecutor() {
		return executor;
	}
}
