/*
 * Builds asynchronous HTTP requests with OkHttp and reports each outcome to a ResponseCallback. An
 * instance keeps a url, a method and a header map set at construction. send takes a prepared body,
 * and sendJson wraps bytes as a UTF-8 JSON body. execute turns a parameter map into a query string
 * for GET or a form body for the other methods. Both paths copy the stored headers into a
 * Request.Builder and pass the request to enqueue, which runs it on a new client with 15-second
 * timeouts and an OkHttpCallback. An empty url or an unrecognised method goes straight to the
 * callback with code 65538, and no request is sent.
 */
package net.zalvovan.crash.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class HttpRequest {

    public static final String METHOD_GET ="GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_PUT = "PUT";	
	
    /**
     * Used by the one-argument constructor, so a request given only a url is sent as POST.
     */
    public static final String DEFAULT_METHOD = METHOD_POST;
    public static final String DEFAULT_CHARSET = "UTF-8";

	protected String url;
    protected String method;
    protected String charset;
    /**
     * Shared by every send and execute on this instance; entries persist between calls, and a
     * later put replaces the earlier value for the same key.
     */
    protected Map headers = new HashMap();
    protected long requestStartTime;
    protected long requestEndTime;

    public HttpRequest(String url) {
        configure(url, DEFAULT_METHOD, DEFAULT_CHARSET, null);
    }

    public HttpRequest(String url, String method) {
        configure(url, method, DEFAULT_CHARSET, null);
    }

    public HttpRequest(String url, String method, String charset) {
        configure(url, method, charset, null);
    }

    public HttpRequest(String url, String method, Map params) {
        configure(url, method, DEFAULT_CHARSET, params);
    }



    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    /*
     * Send Json Data To Server
     */
    public void sendJson(byte[] json, ResponseCallback callback) {
    	// A null payload returns silently: no request is made and the callback is never invoked.
    	if (json == null) {
    		return;
    	}
    	send(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json), callback);
    }

    /**
     * The callback must be non-null, since both error paths call it without a check. For GET the
     * requestBody is ignored, and only the url and headers are sent.
     */
    public void send(RequestBody requestBody, ResponseCallback callback) {
    	if(TextUtils.isEmpty(url)) {
    		callback.onResult(new RequestResult(65538, "url is null or empty"), null, null);
    		return;
    	}

		Request.Builder builder = new Request.Builder();

		 //request compress
   		putHeader( "Content-Encoding", "gzip" );

		// The Content-Encoding entry put just above is stored in the shared header map, so it also
		// goes out with any later execute on this instance.
		applyHeaders(builder);

		// The match is exact and case-sensitive, so "post" falls to the default branch; a null
		// method throws NullPointerException from the String switch.
		switch (method) {
			case METHOD_GET:
				enqueue(builder.url(url).build(), callback);
				break;
			case METHOD_POST:
			case METHOD_PUT:
			case METHOD_DELETE:
				builder.method(method, requestBody);
				enqueue(builder.url(url).build(), callback);
				break;

			default: {
				String errMsg = "wrong method :  " + method;
				CrashLog.e(errMsg);
				callback.onResult(new RequestResult(65538, errMsg), null, null);
				break;
			}
		}
    }

    /**
     * Unlike send, this accepts a null callback; error results are then dropped, and
     * OkHttpCallback ignores a null listener on failure.
     */
    public void execute(Map params, ResponseCallback callback) {
    	if(TextUtils.isEmpty(url)) {
    		if (callback != null) {
    			callback.onResult(new RequestResult(65538, "url is null or empty"), null, null);
    		}
    		return;
    	}
    	
    	Request.Builder builder = new Request.Builder();

		//APPLY HEADER
		applyHeaders(builder);

		//APPLY METHOD
		switch (method) {
			case METHOD_GET:
				// The query goes on this request's url only; the stored url stays as configured.
				enqueue(builder.url(appendQueryParams(params)).build(), callback);
				break;
			case METHOD_POST:
			case METHOD_PUT:
			case METHOD_DELETE:
				// With null params the configured method is sent with an empty body.
				setFormBody(method, builder, params);
				enqueue(builder.url(url).build(), callback);
				break;
			default:{
				String errMsg = "wrong method :  " + method;
				CrashLog.e(errMsg);
				if (callback != null) {
					callback.onResult(new RequestResult(65538, errMsg), null, null);
				}
				break;
			}
		}
    }

	/*
	 * Apply timeout configs
	 */
	private void applyTimeouts(OkHttpClient okHttpClient) {
		if(okHttpClient == null) {
			CrashLog.e("okHttpClient is null");
			return;
		}
		// 15000 ms, i.e. 15 seconds, for each of connect, read and write.
		long connectionTimeout = 15000;
		long readTimeout = 15000;
		long writeTimeout = 15000;

		okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
		okHttpClient.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
		okHttpClient.setWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * A fresh OkHttpClient is made for every request, so these timeouts apply to it alone. enqueue
	 * returns at once; OkHttp later calls the OkHttpCallback on its own worker thread, not on the
	 * caller's.
	 */
	private void enqueue(Request request, Object listener) {
		OkHttpClient okHttpClient = new OkHttpClient();
		applyTimeouts(okHttpClient);

		OkHttpCallback okHttpCallback = new OkHttpCallback(this, listener);

		okHttpClient.newCall(request).enqueue(okHttpCallback);
	}

    /**
     * Stores the settings read by later send and execute calls; method must equal one of the
     * METHOD_ constants for a request to be sent.
     */
    protected void configure(String url, String method, String charset, Map params) {
        this.url = url; // must be encoded url, we don't check.
        this.method = method;
        this.charset = charset;
    }
    
    protected String appendQueryParams(Map params) {
    	String url = this.url;
    	if (params == null) {
    		return url;
    	}
    	
    	Set<String> set = params.keySet();
    	
    	Iterator<String> itr = set.iterator();
    	while(itr.hasNext()) {
    		String key = itr.next();
    		Object val = params.get(key);
    		if (!(val instanceof String)) {
    			val = String.valueOf(val);
    		}
    		
    		// Keys and values are percent-encoded, so spaces and '&' stay inside their value.
    		if(!url.contains("?")) {
        		url += "?" + Uri.encode(key) + "=" + Uri.encode((String) val);
        	} else {
        		url += "&" + Uri.encode(key) + "=" + Uri.encode((String) val);
        	}
    	}
    	return url;
    }

	private void setFormBody(String method, Request.Builder builder, Map params) {
		if (params == null) {
			builder.method(method, RequestBody.create(null, new byte[0]));
			return;
		}

		// FormEncodingBuilder produces an application/x-www-form-urlencoded body, percent-encoding
		// each key and value.
		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

		Set<String> set = params.keySet();

		// Keys must already be Strings because the loop casts them; non-String values are turned
		// into text with String.valueOf.
		for(String key: set) {
			Object value = params.get(key);
			if (!(value instanceof String)) {
				value = String.valueOf(value);
			}
			formEncodingBuilder.add(key, (String)value);
		}
		builder.method(method, formEncodingBuilder.build());
	}

	/**
	 * Values are cast to String, and null or empty ones are skipped. addHeader appends, so a name
	 * already on the builder would get a second value.
	 */
	protected void applyHeaders(Request.Builder builder) {
		Iterator<String> iter = headers.keySet().iterator();

		while (iter.hasNext()) {
			String headerName = iter.next();
			String headerValue = (String) headers.get(headerName);

			if(TextUtils.isEmpty(headerValue) == false) {
				builder.addHeader(headerName, headerValue);
			}
		}
	}

}
