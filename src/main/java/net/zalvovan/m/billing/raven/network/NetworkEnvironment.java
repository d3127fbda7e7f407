package net.zalvovan.m.billing.raven.network;

/**
 * Where a request goes: the URL and the HTTP method.
 */
public class NetworkEnvironment {
	private final String url;
	private final String method;

	public NetworkEnvironment(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
}
