/*
 * Provides an OSGi HttpContext that admits every request, maps no resource name to a URL and
 * leaves MIME type choice to the HTTP service, since all three methods return fixed values and
 * keep no state.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * Empty <code>HttpContext</code> implementation.
 */
class EmptyHttpContext implements HttpContext {
	
	/**
	 * Always returns <code>true</code>.
	 */
	public boolean handleSecurity (final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// Returning true lets the HTTP service go on to handle each request without any
		// authentication step or change to the response.
		return true;
	}

	/**
	 * Always returns <code>null</code>.
	 */
	public URL getResource (final String name) { return null; }

	/**
	 * Always returns <code>null</code>.
	 */
	public String getMimeType (final String name) { return null; }

}
