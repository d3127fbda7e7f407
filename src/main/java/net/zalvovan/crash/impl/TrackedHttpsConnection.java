/*
 * Wraps an HttpsURLConnection, forwarding each call and routing failures into the
 * NetworkBreadcrumb kept per thread in BreadcrumbRegistry, which the constructor looks up or
 * creates. Most calls that can fail report and rethrow. getPermission, getResponseCode,
 * getResponseMessage and the doInput and doOutput setters instead report and either return a
 * fallback or swallow the exception. setSSLSocketFactory is the one setter that changes what it
 * passes on: it wraps the factory before handing it to the connection.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS counterpart of TrackedHttpConnection. It forwards calls to the wrapped HttpsURLConnection
 * and records failures in the calling thread's NetworkBreadcrumb. Failure handling differs in
 * places, notably getInputStream.
 */
class TrackedHttpsConnection extends HttpsURLConnection {

	/**
	 * The HttpsURLConnection every call forwards to, including the TLS accessors below.
	 */
	private HttpsURLConnection connection;
	/**
	 * Shared with every other tracked connection built on the same thread, since it comes from
	 * BreadcrumbRegistry under the thread id.
	 */
	private NetworkBreadcrumb errorLog;
	
	public TrackedHttpsConnection(HttpsURLConnection connection) {
		// Passing the wrapped URL keeps the inherited url field equal to what getURL returns.
		super(connection.getURL());
		this.connection = connection;	
		
		// The first wrapper on a thread, HTTP or HTTPS, creates and registers the breadcrumb, and
		// later ones reuse it. Example: an HTTP wrapper followed by an HTTPS wrapper on thread 7
		// both report into the entry under key 7.
		errorLog = BreadcrumbRegistry.getInstance().get(Thread.currentThread().getId());
		if(errorLog == null) {
			errorLog = new NetworkBreadcrumb(connection);
			BreadcrumbRegistry.getInstance().put(Thread.currentThread().getId(), errorLog);
			// The network type is read once, when the breadcrumb is created, and is not refreshed
			// for later wrappers.
			errorLog.setNetworkKind(NetworkInfoProvider.getInstance().getNetworkType());
		}
	}

	/**
	 * A failed connect is logged, reported and rethrown unchanged.
	 */
	@Override
	public final void connect() throws IOException {
		try {
			connection.connect();
		} catch (IOException e) {
			// The trace is printed before the report, whereas the HTTP wrapper's connect only
			// reports.
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}
	}

	@Override
	public final void disconnect() {
		// Disconnecting leaves the breadcrumb registered; nothing in this class removes it.
		connection.disconnect();		
	}

	@Override
	public final boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	@Override
	public final void setAllowUserInteraction(boolean newValue) {
		connection.setAllowUserInteraction(newValue);		
	}

	/**
	 * An IOException is reported and rethrown.
	 */
	@Override
	public final Object getContent() throws IOException {
		try {
			return connection.getContent();
		} catch (IOException e) {
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}
	}

	@Override
	public final Object getContent(Class[] types) throws IOException {
		try {
			return connection.getContent(types);
		} catch (IOException e) {
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}
	}

	@Override
	public final String getContentEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public final int getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public final String getContentType() {
		return connection.getContentType();
	}

	@Override
	public final long getDate() {
		return connection.getDate();
	}

	@Override
	public final boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	@Override
	public final boolean getDoInput() {
		return connection.getDoInput();
	}

	@Override
	public final boolean getDoOutput() {
		return connection.getDoOutput();
	}

	@Override
	public final long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public final String getHeaderField(int pos) {
		return connection.getHeaderField(pos);
	}

	@Override
	public final Map getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public final Map getRequestProperties() {
		return connection.getRequestProperties();
	}

	@Override
	public final void addRequestProperty(String field, String newValue) {
		connection.addRequestProperty(field, newValue);
	}

	@Override
	public final String getHeaderField(String key) {
		return connection.getHeaderField(key);
	}

	@Override
	public final long getHeaderFieldDate(String field, long defaultValue) {
		return connection.getHeaderFieldDate(field, defaultValue);
	}

	@Override
	public final int getHeaderFieldInt(String field, int defaultValue) {
		return connection.getHeaderFieldInt(field, defaultValue);
	}

	@Override
	public final String getHeaderFieldKey(int posn) {
		return connection.getHeaderFieldKey(posn);
	}

	@Override
	public final long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public final long getLastModified() {
		return connection.getLastModified();
	}

	@Override
	public final Permission getPermission()  {
		try {
			// An IOException from getPermission is reported and null is returned, so a null
			// Permission signals a failure to compute it.
			return connection.getPermission();
		} catch (IOException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final String getRequestProperty(String field) {
		return connection.getRequestProperty(field);
	}

	@Override
	public final URL getURL() {
		return connection.getURL();
	}

	@Override
	public final boolean getUseCaches() {
		return connection.getUseCaches();
	}

	@Override
	public final void setDefaultUseCaches(boolean newValue) {
		connection.setDefaultUseCaches(newValue);		
	}

	@Override
	public final void setDoInput(boolean newValue) {
		try {
			// setDoInput throws IllegalStateException once connected. The exception is reported
			// and swallowed, so the flag stays as it was and the caller gets no signal.
			connection.setDoInput(newValue);
		}
		catch (IllegalStateException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			e.printStackTrace();
		}
	}

	@Override
	public final void setDoOutput(boolean newValue) {
		try {
			// Same as setDoInput: after connecting, the flag is left unchanged and only the
			// breadcrumb records the attempt.
			connection.setDoOutput(newValue);
		}
		catch (IllegalStateException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			e.printStackTrace();
		}
	}

	@Override
	public final void setIfModifiedSince(long newValue) {
		connection.setIfModifiedSince(newValue);
	}

	@Override
	public final void setRequestProperty(String field, String newValue) {
		connection.setRequestProperty(field, newValue);
	}

	@Override
	public final void setUseCaches(boolean newValue) {
		connection.setUseCaches(newValue);
	}

	@Override
	public final void setConnectTimeout(int timeoutMillis) {
		connection.setConnectTimeout(timeoutMillis);
	}

	@Override
	public final int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	@Override
	public final void setReadTimeout(int timeoutMillis) {
		connection.setReadTimeout(timeoutMillis);
	}

	@Override
	public final int getReadTimeout() {
		return connection.getReadTimeout();
	}

	public final String toString() {		
		return connection.toString();
	}
	
	@Override
	public final InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	@Override
	public final boolean usingProxy() {
		return connection.usingProxy();
	}

	/**
	 * Every IOException, including UnknownHostException, FileNotFoundException for error status
	 * codes and TLS handshake failures, is reported and rethrown unchanged.
	 */
	@Override
	public final InputStream getInputStream() throws IOException {	
		InputStream is = null;
		// The UnknownHostException clause must come before the IOException clause because it is a
		// subclass. Both do the same thing, so the split only matters if one of them is changed.
		try {
			is = connection.getInputStream();
		} catch (UnknownHostException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}catch(IOException e){
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}
		if(is != null) {
			return is;
		} else {
			return is;
		}
	}

	/**
	 * An IOException opening the stream is reported and rethrown.
	 */
	@Override
	public final OutputStream getOutputStream() throws IOException {
		OutputStream os = null;
		try {
			os = connection.getOutputStream();
			if(os != null) {
				return os;
			} else {
				return os;
			}
		} catch (IOException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public final String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@Override
	public final int getResponseCode() {
		try {
			// -1 is also what HttpURLConnection returns for a response that is not valid HTTP, so
			// a reported failure and such a response look the same to callers.
			return connection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			return -1;
		}
	}

	@Override
	public final String getResponseMessage() {
		try {
			return connection.getResponseMessage();
		} catch (IOException e) {
			if(errorLog != null) {
				errorLog.report(e);
			}
			// After reporting, control falls through to the null return below, the same value a
			// response without a reason phrase gives.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An invalid method or a call after connecting is reported and rethrown.
	 */
	@Override
	public final void setRequestMethod(String method) throws ProtocolException {
		try {
			connection.setRequestMethod(method);
		} catch (ProtocolException e) {
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}catch (IllegalStateException e) {
			e.printStackTrace();
			if(errorLog != null) {
				errorLog.report(e);
			}
			throw e;
		}		
	}

	@Override
	public final boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	@Override
	public final void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public final void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public final void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);		
	}

	@Override
	public final boolean equals(Object obj) {
		// equals compares the wrapped connection against obj directly, and hashCode returns the
		// wrapped connection's hash code.
		return connection.equals(obj);
	}

	@Override
	public final int hashCode() {
		return connection.hashCode();
	}	

	@Override
	public final String getCipherSuite() {

		return
				connection.getCipherSuite();
	}

	@Override
	public final Certificate[] getLocalCertificates() {
		return connection.getLocalCertificates();
	}

	/**
	 * Certificate and principal accessors forward without reporting, so an
	 * SSLPeerUnverifiedException propagates straight to the caller.
	 */
	@Override
	public final Certificate[] getServerCertificates()
			throws SSLPeerUnverifiedException {

		return
				connection.getServerCertificates();
	}

	/**
	 * The given factory is wrapped in TlsSocketFactory and set on the wrapped connection.
	 */
	@Override
	public final void setSSLSocketFactory(SSLSocketFactory sf) {
		// A later getSSLSocketFactory call returns the TlsSocketFactory wrapper, not sf, since
		// that is what the wrapped connection holds.
		connection.setSSLSocketFactory(new TlsSocketFactory(sf));
	}

	@Override
	public final Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return connection.getPeerPrincipal();
	}

	@Override
	public final Principal getLocalPrincipal() {
		return connection.getLocalPrincipal();
	}

	@Override
	public final void setHostnameVerifier(HostnameVerifier v) {
		// The verifier is passed on unchanged, unlike the socket factory above.
		connection.setHostnameVerifier(v);
	}

	@Override
	public final HostnameVerifier getHostnameVerifier() {
		return connection.getHostnameVerifier();
	}		

	@Override
	public final SSLSocketFactory getSSLSocketFactory() {
		return connection.getSSLSocketFactory();
	}

}
