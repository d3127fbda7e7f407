/*
 * Holds the measurements of one network request: address, method, timing, request and response
 * volume, DNS names and status. Callers such as MonitoredInputStream fill it in, and report emits
 * it a single time. report passes the values to NetworkEventLogger, removes the calling thread's
 * BreadcrumbRegistry entry, writes a text block to CrashLog and sets breadcrumbLogged so that
 * later calls return early. Requests to the host of the configured latency URL are skipped. For a
 * failure, the exception class is mapped to a numeric code from a static table. The object also
 * carries the parse-state flags and the text buffer that header parsing uses across reads.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

class NetworkBreadcrumb {
	private String protocol;
	private String host;
	private String method;
	private String path;
	private String requestContentType;
	private String responseContentType;
	/**
	 * Starts at 200, so a breadcrumb reported with no parsed status and no exception carries 200.
	 */
	private int responseCode = HttpURLConnection.HTTP_OK;
	private String responseMessage;
	private long startTime;
	private long endTime;
	/**
	 * Computed once by markEnd; forced to 0 when report is given an exception.
	 */
	private long latencyMs;
	private long requestVolume = 0;
	private long responseVolume = 0;
	private String dnsCName = "";
	private String dnsARecord = "";
	/**
	 * Fed by appendBody and emptied by clearBuffer while the headers are being parsed across
	 * reads.
	 */
	private StringBuilder bodyBuffer = new StringBuilder();
	private boolean addressKnown = false;
	private boolean methodSet = false;
	private boolean statusParsed = false;
	private boolean headersParsed = false;
	/**
	 * Once true, report returns early and addResponseVolume stops counting, so each breadcrumb is
	 * logged at most once.
	 */
	private boolean breadcrumbLogged = false;
	private boolean chunked = false;
	private String networkKind;

	private String loggingTime = "";
	/**
	 * One formatter shared by every instance and set to GMT below, so logged times carry a +0000
	 * offset; updateLoggingTime uses it under a lock.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	//exception name, response code mapping variable initialization
	public static Map exceptionCodes = new HashMap();
	static {
		exceptionCodes.put("java.lang.Exception", 2);
		exceptionCodes.put("java.io.IOException", 3);
		exceptionCodes.put("java.net.HttpRetryException", 4);
		exceptionCodes.put("java.io.InterruptedIOException", 5);
		exceptionCodes.put("java.net.SocketTimeoutException", 6);
		exceptionCodes.put("java.net.MalformedURLException", 7);
		exceptionCodes.put("java.net.ProtocolException", 8);
		exceptionCodes.put("java.net.SocketException", 9);
		exceptionCodes.put("java.net.BindException", 10);
		exceptionCodes.put("java.net.ConnectException", 11);
		exceptionCodes.put("java.net.NoRouteToHostException", 12);
		exceptionCodes.put("java.net.PortUnreachableException", 13);
		exceptionCodes.put("java.net.UnknownHostException", 14);
		exceptionCodes.put("java.net.UnknownServiceException", 15);
		exceptionCodes.put("java.net.URISyntaxException", 16);
		exceptionCodes.put("javax.net.ssl.SSLException", 17);
		exceptionCodes.put("javax.net.ssl.SSLHandshakeException", 18);
		exceptionCodes.put("javax.net.ssl.SSLKeyException", 19);
		exceptionCodes.put("javax.net.ssl.SSLPeerUnverifiedException", 20);
		exceptionCodes.put("javax.net.ssl.SSLProtocolException", 21);
		exceptionCodes.put("java.security.GeneralSecurityException", 22);
		exceptionCodes.put("java.security.DigestException", 23);
		exceptionCodes.put("java.security.InvalidAlgorithmParameterException", 24);
		exceptionCodes.put("java.security.KeyException", 25);
		exceptionCodes.put("java.security.InvalidKeyException", 26);
		exceptionCodes.put("java.security.KeyManagementException", 27);
		exceptionCodes.put("java.security.KeyStoreException", 28);
		exceptionCodes.put("java.security.NoSuchAlgorithmException", 29);
		exceptionCodes.put("java.security.NoSuchProviderException", 30);
		exceptionCodes.put("java.security.SignatureException", 31);
		exceptionCodes.put("java.security.UnrecoverableEntryException", 32);
		exceptionCodes.put("java.security.UnrecoverableKeyException", 33);
		exceptionCodes.put("java.security.cert.CertificateEncodingException", 34);
		exceptionCodes.put("java.security.cert.CertificateException", 35);
		exceptionCodes.put("java.security.cert.CertificateExpiredException", 36);
		exceptionCodes.put("java.security.cert.CertificateNotYetValidException", 37);
		exceptionCodes.put("java.security.cert.CertificateParsingException", 38);
		exceptionCodes.put("java.security.cert.CertificateRevokedException", 39);
		exceptionCodes.put("java.security.cert.CertPathBuilderException", 40);
		exceptionCodes.put("java.security.cert.CertPathValidatorException", 41);
		exceptionCodes.put("java.security.cert.CertStoreException", 42);
		exceptionCodes.put("java.security.cert.CRLException", 43);
	}

	public NetworkBreadcrumb() {
		
	}

	/**
	 * Reads address and method from the connection; with a null URL every field stays unset and
	 * addressKnown stays false. The HttpsURLConnection overload below does the same and is chosen
	 * when the argument's static type is HttpsURLConnection.
	 */
	public NetworkBreadcrumb(HttpURLConnection conn) {
		URL url = conn.getURL();
		if (url != null) {
			protocol = url.getProtocol();
			host = url.getHost();
			path = url.getPath();
			method = conn.getRequestMethod();
			addressKnown = true;
		}
	}
	
	public NetworkBreadcrumb(HttpsURLConnection conn) {
		URL url = conn.getURL();
		if (url != null) {
			protocol = url.getProtocol();
			host = url.getHost();
			path = url.getPath();
			method = conn.getRequestMethod();
			addressKnown = true;
		}
	}

	/**
	 * A malformed url leaves all fields as they were, and the method is not touched here.
	 */
	public void parseUrl(String url) {
		try {
			URL myURL = new URL(url);
			protocol = myURL.getProtocol();
			host = myURL.getHost();
			path = myURL.getPath();
			addressKnown = true;
		} catch (MalformedURLException ex) {
			//cannot parse url
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
		this.methodSet = true;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Only the first non-zero start is kept; resetTimes makes it settable again.
	 */
	public void markStart(long startTime) {
		if (this.startTime == 0) {
			this.startTime = startTime;
		}
	}
	
	public void setDnsCName(String cname) {
		this.dnsCName = cname;
	}

	public long getEndTime() {
		return endTime;
	}
	
	public void setDnsARecord(String dnsARecord) {
		this.dnsARecord = dnsARecord;
	}
	
	/**
	 * endTime keeps the first call's value, but latency comes from the first call that sees a
	 * start time, using that call's argument. Example: a start of 1000 and markEnd(1250) give 250,
	 * and a later markEnd(1400) changes nothing.
	 */
	public void markEnd(long endTime) {
		if (this.endTime == 0) {
			this.endTime = endTime;
		}
		
		if (this.startTime != 0 && this.latencyMs == 0) {
			this.latencyMs = endTime - this.startTime;
		}
	}

	/**
	 * Zeroing all three opens markStart and markEnd again for a fresh measurement.
	 */
	public void resetTimes() {
		startTime = 0;
		endTime = 0;
		latencyMs = 0;
	}

	public void setRequestVolume(long requestVolume) {
		this.requestVolume = requestVolume;
	}
	
	public void addRequestVolume(long delta) {
		this.requestVolume += delta;
	}

	public long getResponseVolume() {
		return responseVolume;
	}

	/**
	 * Negative values are ignored, keeping the previous volume.
	 */
	public void setResponseVolume(long responseVolume) {
		if (0 <= responseVolume) {
			this.responseVolume = responseVolume;
		}
	}

	/**
	 * Ignored once the breadcrumb is logged, so reads after the report do not change it.
	 */
	public void addResponseVolume(long delta) {
		if (!breadcrumbLogged) {
			this.responseVolume += delta;
		}
	} 
	
	public String getDnsCName() {
		return dnsCName;
	}
	
	public void setNetworkKind(String networkKind) {
		this.networkKind = networkKind;
	}
	
	public String getDnsARecord() {
		return dnsARecord;
	}
	public String getNetworkKind() {
		return networkKind;
	}

	public boolean isAddressKnown() {
		return addressKnown;
	}

	public void setAddressKnown(boolean addressKnown) {
		this.addressKnown = addressKnown;
	}

	public boolean isMethodSet() {
		return methodSet;
	}

	public void setMethodSet(boolean methodSet) {
		this.methodSet = methodSet;
	}

    public boolean isStatusParsed() {
        return statusParsed;
    }

    public void setStatusParsed(boolean statusParsed) {
        this.statusParsed = statusParsed;
    }

    public boolean isHeadersParsed() {
        return headersParsed;
    }

    public void setHeadersParsed(boolean headersParsed) {
        this.headersParsed = headersParsed;
    }

	public boolean isBreadcrumbLogged() {
		return breadcrumbLogged;
	}

	public void setBreadcrumbLogged(boolean breadcrumbLogged) {
		this.breadcrumbLogged = breadcrumbLogged;
	}
	
	public String getLoggingTime() {
		return loggingTime;
	}

	/**
	 * Runs at the start of report even when report then returns early, so the time reflects the
	 * latest report call.
	 */
	public void updateLoggingTime() {
		Date date = new Date();
		// The shared formatter is not thread-safe, so its use is serialized.
		synchronized (dateFormat) {
			loggingTime = dateFormat.format(date);
		}
	}

	public boolean isChunked() {
		return chunked;
	}

	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}

	/**
	 * Empty text, and anything arriving after the headers are parsed, is dropped.
	 */
	public void appendBody(String body) {
		if (!TextUtils.isEmpty(body) && !this.headersParsed) {
			this.bodyBuffer.append(body);
		}
	}

	public void clearBuffer() {
		this.bodyBuffer.setLength(0);
	}

	public String getBodyText() {
		return this.bodyBuffer.toString();
	}

	/**
	 * Compares exactly with the host of CrashReportContext's latency URL; no URL, a malformed one
	 * or an empty host all give false.
	 */
	private boolean isOwnHost(String host) {
		if (TextUtils.isEmpty(host)) {
			return false;
		}

		try {
			String url = CrashReportContext.getInstance().getLatencyUrl();
			if (TextUtils.isEmpty(url)) {
				return false;
			}
			
			String urlHost = new URL(url).getHost();

			if (urlHost.equals(host)) {
				return true;
			}
		} catch (MalformedURLException ex) {
			// do nothing..
		}

		return false;
	}
	
	/**
	 * The checks run in order: already logged, own host, then, for a failure, the address fields.
	 * With a null exception no field check applies, so unset fields are passed on as null and
	 * printed as "null".
	 */
	public void report(Exception exception) {
		updateLoggingTime();
		
		 if (breadcrumbLogged) {
	            // already did report call
	            return;
	     }		
		
		// avoid reporting the latency of own requests
		if (isOwnHost(host)) {
			return;
		}
		
		// if connection failed to make response code.
		if (exception != null) {

			//network breadcrumb log ignore rule
			//1.no protocol field
			//2.no host name field
			//3.no path field
			//4.no method field
			if(TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(path) || TextUtils.isEmpty(method)) {
				// A failure with any address field empty is dropped without setting
				// breadcrumbLogged, so a later report on this object can still log.
				return;
			}

			//responseCode -- exception class name, responseCode mapping table using.
			String exceptionClassName = exception.getClass().getCanonicalName();
			Integer exceptionErrorCode = (Integer)exceptionCodes.get(exceptionClassName);
			if(exceptionErrorCode != null) {
				responseCode = exceptionErrorCode.intValue();
			} else {
				// Any exception type not in the table gets code 1.
				responseCode = 1;
			}

			latencyMs = 0;
		}
		NetworkEventLogger.getInstance().logNetworkEvent(protocol, host,
                path, method,
                responseCode, responseMessage,
                latencyMs,
                requestVolume,
                responseVolume,
                exception,
                dnsCName,
                dnsARecord
        );
		// Removes the registry entry keyed by the thread calling report, which may differ from the
		// thread that registered it.
		BreadcrumbRegistry.getInstance().remove(Thread.currentThread().getId());

		StringBuffer buf = new StringBuffer();
		buf.append("========================NETWORK BREADCRUMB START========================\n");
		buf.append("request protocol : " + protocol + "\n");
		buf.append("request domain : " + host + "\n");
		buf.append("request path param : " + path + "\n");
		buf.append("request method : " + method + "\n");
		buf.append("DNS CName : " + dnsCName + "\n");
		buf.append("DNS ARecord : " + dnsARecord + "\n");
		buf.append("response code : " + responseCode + "\n");
		buf.append("response message : " + responseMessage + "\n");
		buf.append("latency value : " + latencyMs + "\n");
		buf.append("request Volume : " + requestVolume + "\n");
		buf.append("response Volume : " + responseVolume + "\n");
		buf.append("network kind : " + networkKind + "\n");
		buf.append("logging time : " + loggingTime + "\n");
		buf.append("========================NETWORK BREADCRUMB END========================");

		CrashLog.info(buf.toString());

		// Set last, after both logs, so a report that returned early above leaves it unchanged.
		breadcrumbLogged = true;
	}
}
