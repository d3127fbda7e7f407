/*
 * Wraps a response InputStream and feeds what it reads into the NetworkBreadcrumb registered in
 * BreadcrumbRegistry for the thread that created the wrapper. Every read stamps the end time and
 * adds to the response volume. Until the headers are parsed, each read also collects text to find
 * the blank line that ends them, and from that text it picks up Transfer-Encoding, Content-Length
 * and the status code. When the end of the message is detected, the tracker reports: for chunked
 * bodies that is a zero-size chunk line, otherwise a known length or no bytes left available.
 * IOExceptions from the source are reported to the tracker and rethrown, and without a tracker the
 * stream only passes data through.
 */
package net.zalvovan.crash.impl;

import java.io.IOException;
import java.io.InputStream;

class MonitoredInputStream extends InputStream {
	/**
	 * Thread that built the wrapper. The tracker is looked up under this id, and removed under it
	 * on a bad status line, whichever thread later reads.
	 */
	private final long threadId;
	private final InputStream source;
    private NetworkBreadcrumb tracker;
    /**
     * -1 while unknown; set from the first Content-Length header and reset to -1 once checkEnd
     * reports with it.
     */
    private long contentLength = -1;
    /**
     * -1 until counted; then the bytes from single-byte reads, or the character length of the
     * header block once parsed.
     */
    private long headerLength = -1;

    public MonitoredInputStream(InputStream source) {
        this.source = source;
        this.threadId = Thread.currentThread().getId();
        this.tracker = BreadcrumbRegistry.getInstance().get(this.threadId);
        
        if (tracker != null) {
        	tracker.setProtocol("http");
        }
    }

    /**
     * With isSSL false the protocol is left as the tracker had it, unlike the one-argument
     * constructor, which sets "http".
     */
    public MonitoredInputStream(InputStream source, boolean isSSL) {
        this.source = source;
        this.threadId = Thread.currentThread().getId();
        this.tracker = BreadcrumbRegistry.getInstance().get(this.threadId);
        
        if (isSSL) {
        	if (tracker != null) {
                tracker.setProtocol("https");
            }
        }
    }


	public final int available() throws IOException {
		try {
			return source.available();
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	public final void close() throws IOException {
		try {
			source.close();
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}
	
	public final void mark(int readLimit) {
		source.mark(readLimit);
	}

	public final boolean markSupported() {
		return source.markSupported();
	}

	/**
	 * Single-byte reads never add to the header text, so the headers are not parsed on this path.
	 * Only the byte count in headerLength grows, and checkEnd can end the message only when
	 * available() drops below 1.
	 */
	public int read() throws IOException {
		try {
			int ret = source.read();
			if (tracker != null) {
				tracker.markEnd(System.currentTimeMillis());
				if(ret >= 0) {
					tracker.addResponseVolume(1);
				}

				if (!tracker.isHeadersParsed()) {
					if (ret >= 0) {
						// Math.max turns the initial -1 into 0, so the first byte counted gives 1.
						headerLength = Math.max(headerLength, 0) + 1;
					}
					// An empty string holds no "0" line, so here only the non-chunked test in
					// checkEnd can report.
					checkEnd("");
				}

				if (tracker.isChunked()) {
					checkEnd("");
				}
			}
			
			return ret;
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	public final int read(byte[] buffer) throws IOException {
		try {
			int ret = source.read(buffer);
			if (tracker != null) {
				tracker.markEnd(System.currentTimeMillis());
				if(ret >= 0) {
					tracker.addResponseVolume(ret);
				}

				if (!tracker.isHeadersParsed()) {
					// Only the ret bytes just read are decoded, with the default charset.
					String buffString = new String(buffer, 0, Math.max(ret, 0));
					parseHeaders(buffString);
					checkEnd(buffString);
				}

				// Runs after the header step too, so when this very read revealed chunked
				// encoding, the same bytes are scanned again for the closing chunk.
				if (tracker.isChunked()) {
					String buffString = new String(buffer, 0, Math.max(ret, 0));
					checkEnd(buffString);
				}
			}
			return ret;
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		try {
			int ret = source.read(buffer, byteOffset, byteCount);
			if (tracker != null) {
				tracker.markEnd(System.currentTimeMillis());
				if(ret >= 0) {
					tracker.addResponseVolume(ret);
				}

				if (!tracker.isHeadersParsed()) {
					String buffString = new String(buffer, byteOffset, Math.max(ret, 0));
					parseHeaders(buffString);
					checkEnd(buffString);
				}

				if (tracker.isChunked()) {
					String buffString = new String(buffer, byteOffset, Math.max(ret, 0));
					checkEnd(buffString);
				}
			}
			
			return ret;
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	public final synchronized void reset() throws IOException {
		try {
			source.reset();
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	public final long skip(long byteCount) throws IOException {
		try {
			return source.skip(byteCount);
		} catch(IOException e) {
			if (tracker != null) {
				tracker.report(e);
			}
			throw e;
		}
	}

	/**
	 * A chunked body ends on any CRLF-separated line that is exactly "0", as in
	 * "...\r\n0\r\n\r\n". Otherwise a known Content-Length reports at once, which after
	 * parseHeaders means as soon as the header block is complete; without one, the report waits
	 * until available() returns 0. An IOException from available() is reported by available()
	 * itself and then swallowed here.
	 */
	private void checkEnd(String s) {
		if (tracker.isChunked()) {
			String[] lines = s.split("\\r\\n");
			for (String line : lines) {
				if (line.equals("0")) {
					tracker.report(null);
					return;
				}
			}
		} else {
			try {
				// Reports the network breadcrumb once the content length is known or no more data is available
				if (contentLength != -1) {
					// The volume becomes header size plus declared body size, e.g. 180 + 1024 =
					// 1204, replacing the bytes counted so far.
					tracker.setResponseVolume(headerLength + contentLength);
					tracker.report(null);
					contentLength = -1;
					headerLength = -1;
				} else if(available() < 1) {
					tracker.report(null);
				}
			} catch (IOException ioe) {
			}
		}
	}

	private void parseHeaders(String s) {
		//If \r\n\r\n (CRLFCRLF) exists, trim the string
		String trimmedString = s;
		if (s.contains("\r\n\r\n")) {
			// The +4 keeps the blank line itself: for "HTTP/1.1 200 OK\r\n\r\nbody" the index is
			// 15, so the first 19 characters are kept and the body is dropped.
			trimmedString = s.substring(0, s.indexOf("\r\n\r\n") + 4);
		}

		tracker.appendBody(trimmedString);

		// The collected text is searched, so a blank line that ends this read, or that CRLFs from
		// two reads make, is found.
		if (tracker.getBodyText().contains("\r\n\r\n")) {
			tracker.setHeadersParsed(true);
			// Measured in characters of the decoded header text, which matches bytes only for
			// single-byte characters.
			headerLength = tracker.getBodyText().length();
			parseHeaderLines(tracker.getBodyText());
			// Cleared after use; appendBody also ignores text from here on, because headersParsed
			// is now true.
			tracker.clearBuffer();
		}
	}

	/**
	 * Header names match only in this exact case with no leading space, and the value is the
	 * second whitespace-separated token, so "Content-Length: 512" yields 512. Only the first
	 * Content-Length counts, and a chunked Transfer-Encoding stops the scan, leaving later lines
	 * unread. The status code is the second token of the first line, e.g. 404 from "HTTP/1.1 404
	 * Not Found"; a non-numeric one removes this thread's tracker from the registry.
	 */
	private void parseHeaderLines(String headers) {
		String[] headerLines = headers.split("\\r\\n");

		for (String headerLine : headerLines) {
			if (headerLine.startsWith("Transfer-Encoding:")) {
				String[] splitLine = headerLine.split("\\s+");
				if (splitLine.length >= 2 && splitLine[1].equalsIgnoreCase("chunked")) {
					tracker.setChunked(true);
				}
			} else if (headerLine.startsWith("Content-Length:")) {
				if (contentLength != -1) {
					continue;
				}
				String[] splitLine = headerLine.split("\\s+");
				if (splitLine.length >= 2) {
					try {
						contentLength = Long.valueOf(splitLine[1]);
					} catch (NumberFormatException nfe) {
						continue;
					}
				}
			}

			if (tracker.isChunked()) {
				break;
			}
		}

		if (!tracker.isStatusParsed()) {
			String[] statusLine = headerLines[0].split("\\s+");
			for (int i = 0; i < statusLine.length; i++) {
				if (1 == i) {
				    try{
                        tracker.setResponseCode(Integer.parseInt(statusLine[i]));
                        tracker.setStatusParsed(true);
				    } catch (NumberFormatException e) {
				        BreadcrumbRegistry.getInstance().remove(threadId);
				        break;
				    }
				}
			}
		}
	}
}
