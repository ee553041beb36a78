/*
 * Redirects a plain-HTTP request to the HTTPS form of the same URL and rejects it when
 * "service.secure.https" resolves to true for the method; secure requests, and insecure ones
 * without that setting, pass.
 */
package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements "HTTPS only" security constraint.
 */
public final class HttpsOnlyAuthenticator
		implements RemoteAuthenticator, RemoteServiceConstants {

	/**
	 * @see RemoteAuthenticator#handleSecurity(
	 * 		HttpServletRequest, HttpServletResponse, String, String)
	 */
	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse res, String sw, String method)
		throws IOException {
		if(!req.isSecure()) {
			Boolean filter = (Boolean)
					IPFilterAuthenticator.getConfigurationProperty(
					req, method, "service.secure.https");
			if(filter != null && filter.booleanValue() == true) {
				String newUri =
						"https://" + req.getServerName() + req.getRequestURI();
				if(req.getQueryString() != null) {
					newUri += "?" + req.getQueryString();
				}
				res.sendRedirect(newUri);
				return false;
			}
		}
		return true;
	}
}
