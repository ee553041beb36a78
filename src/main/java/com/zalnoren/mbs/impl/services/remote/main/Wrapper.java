/*
 * Wraps a response so getOutputStream and getWriter return the wrapper's own
 * NullServletOutputStream-backed stream and writer and setContentLength does nothing, while
 * status, headers and every other call still reach the wrapped response.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

final class Wrapper extends HttpServletResponseWrapper {
	private final ServletOutputStream os = new NullServletOutputStream();
	private final PrintWriter wr = new PrintWriter(os);
	
	public Wrapper(HttpServletResponse response) {
		super(response);
	}
	public void setContentLength(int len) {}
    
    public ServletOutputStream getOutputStream() throws IOException {
    	return os;
    }
    public PrintWriter getWriter() throws IOException {
    	return wr;
    }
}
