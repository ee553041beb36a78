package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a remote call may proceed. Custom authenticators are registered as services of
 * this interface and named by their service.pid in "service.secure.custom".
 */
public interface RemoteAuthenticator {

	/**
	 * @param req the request carrying the call
	 * @param res the response, for a redirect or an authentication challenge
	 * @param sw the pid of the called service
	 * @param method the called method
	 * @return true if the call may proceed
	 */
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res, String sw, String method)
		throws IOException;
}
