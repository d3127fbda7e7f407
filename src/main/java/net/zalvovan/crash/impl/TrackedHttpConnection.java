/*
 * Wraps an HttpURLConnection so that each call is forwarded to it while selected failures are
 * recorded in a NetworkBreadcrumb. That breadcrumb is shared by all wrapped connections created on
 * the same thread. The constructor fetches or creates it from BreadcrumbRegistry, keyed by thread
 * id. Methods that can fail either report the exception and rethrow it, or report it and return a
 * fallback (-1, null, or nothing), so callers see some failures as ordinary results. Plain getters
 * and setters forward unchanged.
 */
package net.zalvovan.crash.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.Map;

/**
 * State such as headers, timeouts and the request method lives in the wrapped connection, since
 * each override reads or writes it there.
 */
final class TrackedHttpConnection extends HttpURLConnection {

    /**
     * The connection every call is forwarded to; it is set once in the constructor.
     */
    private HttpURLConnection connection;
    /**
     * The breadcrumb for the thread that built this wrapper. It stays fixed even if the wrapper is
     * later used on another thread.
     */
    private NetworkBreadcrumb errorLog;

    public TrackedHttpConnection(HttpURLConnection conn) {
        // HttpURLConnection's constructor requires a URL. The wrapped connection's URL is passed
        // so the inherited url field matches what getURL returns.
        super(conn.getURL());
        this.connection = conn;

        // Connections opened on the same thread share one breadcrumb: the first creates and
        // registers it, and later ones reuse it. Example: two wrappers built on thread 12 both
        // report into the breadcrumb stored under key 12.
        errorLog = BreadcrumbRegistry.getInstance().get(Thread.currentThread().getId());
        if(errorLog == null) {
            errorLog = new NetworkBreadcrumb(conn);
            BreadcrumbRegistry.getInstance().put(Thread.currentThread().getId(), errorLog);
            // The network kind is captured only when the breadcrumb is created, so later wrappers
            // on the same thread keep the value read for the first one.
            errorLog.setNetworkKind(NetworkInfoProvider.getInstance().getNetworkType());
        }
    }

    /**
     * UnknownHostException is caught first because it is itself an IOException. Each is reported
     * and rethrown unchanged.
     */
    public final void connect() throws IOException {
        try {
            this.connection.connect();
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
    }

    public final void disconnect() {
        // Disconnecting leaves the breadcrumb registered under the thread id; nothing in this
        // class removes it.
        this.connection.disconnect();
    }

    public final boolean getAllowUserInteraction() {
        return this.connection.getAllowUserInteraction();
    }

    public final void setAllowUserInteraction(final boolean allowUserInteraction) {
        this.connection.setAllowUserInteraction(allowUserInteraction);
    }

    /**
     * An IOException is reported and rethrown.
     */
    public final Object getContent() throws IOException {
        try {
            return this.connection.getContent();
        } catch (IOException e) {
            if(errorLog != null) {
                errorLog.report(e);
            }
            // The trace goes to standard error as well as into the breadcrumb before the exception
            // is rethrown.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unlike getContent(), a failure here is printed and rethrown but not reported to the
     * breadcrumb.
     */
    public final Object getContent(Class[] types) throws IOException {
        try {
            return this.connection.getContent(types);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final String getContentEncoding() {
        return this.connection.getContentEncoding();
    }

    public final int getContentLength() {
        return this.connection.getContentLength();
    }

    public final String getContentType() {
        return this.connection.getContentType();
    }

    public final long getDate() {
        return this.connection.getDate();
    }

    public final boolean getDefaultUseCaches() {
        return this.connection.getDefaultUseCaches();
    }

    public final boolean getDoInput() {
        return this.connection.getDoInput();
    }

    public final boolean getDoOutput() {
        return this.connection.getDoOutput();
    }

    public final long getExpiration() {
        return this.connection.getExpiration();
    }

    public final String getHeaderField(final int pos) {
        return this.connection.getHeaderField(pos);
    }

    public final Map getHeaderFields() {
        return this.connection.getHeaderFields();
    }

    public final Map getRequestProperties() {
        return this.connection.getRequestProperties();
    }

    public final void addRequestProperty(final String field, final String newValue) {
        this.connection.addRequestProperty(field, newValue);
    }

    public final String getHeaderField(final String key) {
        return this.connection.getHeaderField(key);
    }

    public final long getHeaderFieldDate(final String field, final long defaultValue) {
        return this.connection.getHeaderFieldDate(field, defaultValue);
    }

    public final int getHeaderFieldInt(final String field, final int defaultValue) {
        return this.connection.getHeaderFieldInt(field, defaultValue);
    }

    public final String getHeaderFieldKey(final int posn) {
        return this.connection.getHeaderFieldKey(posn);
    }

    public final long getIfModifiedSince() {
        return this.connection.getIfModifiedSince();
    }

    public final long getLastModified() {
        return this.connection.getLastModified();
    }

    /**
     * getPermission is declared to throw IOException. Here a failure is reported and null is
     * returned instead, so callers must handle a null Permission.
     */
    public final Permission getPermission() {
        try {
            return this.connection.getPermission();
        }
        catch (IOException ex) {
            if(errorLog != null) errorLog.report(ex);
            ex.printStackTrace();
            return null;
        }
    }

    public final String getRequestProperty(final String field) {
        return this.connection.getRequestProperty(field);
    }

    public final URL getURL() {
        return this.connection.getURL();
    }

    public final boolean getUseCaches() {
        return this.connection.getUseCaches();
    }

    public final void setDefaultUseCaches(final boolean defaultUseCaches) {
        this.connection.setDefaultUseCaches(defaultUseCaches);
    }

    /**
     * setDoInput throws IllegalStateException once the connection is open. The exception is
     * reported and swallowed, so the call has no effect and the caller is not told.
     */
    public final void setDoInput(final boolean doInput) {
        try {
            this.connection.setDoInput(doInput);
        }
        catch (IllegalStateException ex) {
            if(errorLog != null) errorLog.report(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Same handling as setDoInput: after connecting, the flag stays unchanged and only the
     * breadcrumb records the attempt.
     */
    public final void setDoOutput(final boolean doOutput) {
        try {
            this.connection.setDoOutput(doOutput);
        }
        catch (IllegalStateException ex) {
            if(errorLog != null) errorLog.report(ex);
            ex.printStackTrace();
        }
    }

    public final void setIfModifiedSince(final long ifModifiedSince) {
        this.connection.setIfModifiedSince(ifModifiedSince);
    }

    public final void setRequestProperty(final String field, final String newValue) {
        this.connection.setRequestProperty(field, newValue);
    }

    public final void setUseCaches(final boolean useCaches) {
        this.connection.setUseCaches(useCaches);
    }

    public final void setConnectTimeout(final int connectTimeout) {
        this.connection.setConnectTimeout(connectTimeout);
    }

    public final int getConnectTimeout() {
        return this.connection.getConnectTimeout();
    }

    public final void setReadTimeout(final int readTimeout) {
        this.connection.setReadTimeout(readTimeout);
    }

    public final int getReadTimeout() {
        return this.connection.getReadTimeout();
    }

    public final String toString() {
        return this.connection.toString();
    }

    public final InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }

    public final boolean usingProxy() {
        return this.connection.usingProxy();
    }

    /**
     * Only UnknownHostException and FileNotFoundException, which HttpURLConnection throws for
     * error status codes, are reported. Both are rethrown unchanged. Any other IOException
     * propagates unchanged and unreported.
     */
    public final InputStream getInputStream() throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = this.connection.getInputStream();
        } catch (UnknownHostException e) {
            if(errorLog != null) {
                errorLog.report(e);
            }
            throw e;
        }catch(FileNotFoundException e){
            if(errorLog != null) {
                errorLog.report(e);
            }
            throw e;
        }

        if (inputStream != null) {
            return inputStream;
        }
        return inputStream;
    }

    /**
     * An IOException opening the stream is reported and rethrown.
     */
    public final OutputStream getOutputStream() throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = this.connection.getOutputStream();
            if (outputStream != null) {
                return outputStream;
            }
        }
        catch (IOException ex) {
            if(errorLog != null) errorLog.report(ex);
            throw ex;
        }
        return outputStream;
    }

    public final String getRequestMethod() {
        return this.connection.getRequestMethod();
    }

    /**
     * A failure to read the response is reported and turned into -1. HttpURLConnection returns the
     * same value when the response is not valid HTTP, so callers cannot tell the two apart.
     */
    public final int getResponseCode() {
        try {
            return this.connection.getResponseCode();
        }
        catch (IOException ex) {
            if(errorLog != null) errorLog.report(ex);
            return -1;
        }
    }

    /**
     * A failure is reported and becomes null, which callers also receive when the server sends no
     * reason phrase.
     */
    public final String getResponseMessage() {
        try {
            return this.connection.getResponseMessage();
        }
        catch (IOException ex) {
            if(errorLog != null) errorLog.report(ex);
            return null;
        }
    }

    /**
     * An invalid method name or a call after connecting is reported and rethrown.
     */
    public final void setRequestMethod(final String method) throws ProtocolException {
        try {
            this.connection.setRequestMethod(method);
        }
        catch (ProtocolException ex) {
            if(errorLog != null) errorLog.report(ex);
            throw ex;
        }
        catch (IllegalStateException ex) {
            if(errorLog != null) errorLog.report(ex);
            throw ex;
        }
    }

    public final boolean getInstanceFollowRedirects() {
        return this.connection.getInstanceFollowRedirects();
    }

    public final void setInstanceFollowRedirects(final boolean instanceFollowRedirects) {
        this.connection.setInstanceFollowRedirects(instanceFollowRedirects);
    }

    public final void setFixedLengthStreamingMode(final int fixedLengthStreamingMode) {
        this.connection.setFixedLengthStreamingMode(fixedLengthStreamingMode);
    }

    public final void setChunkedStreamingMode(final int chunkedStreamingMode) {
        this.connection.setChunkedStreamingMode(chunkedStreamingMode);
    }

    /**
     * equals compares the wrapped connection with o directly, and hashCode returns the wrapped
     * connection's hash code.
     */
    public final boolean equals(final Object o) {
        return this.connection.equals(o);
    }

    public final int hashCode() {
        return this.connection.hashCode();
    }
}
