package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cross-Site Request Forgery checks.
 */
public class CSRFAuthenticator implements RemoteAuthenticator {

	/**
	 * @see RemoteAuthenticator#handleSecurity(
	 * 		HttpServletRequest, HttpServletResponse, String, String)
	 */
	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse res, String sw, String method){
		String sessionCSRF = (String)
				req.getSession().getAttribute("CSRF");

		if (sessionCSRF != null){
			String requestCSRF = req.getHeader("CSRF");

			return sessionCSRF.equals(requestCSRF);
		} else {
			// no token stored in the session, nothing to check
			return true;
		}
	}
}
