/*
 * Runs OSGi-registered RemoteAuthenticator services named by PID in the "service.secure.custom"
 * property, in listed order. The request passes only if every named authenticator is found and
 * accepts it; the first missing or rejecting one returns false. An absent or blank property lets
 * every request through.
 */
package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Calls custom authenticators.
 */
public class CallCustomAuthenticator implements RemoteAuthenticator,
	Constants, RemoteServiceConstants {

	private static final String CLASS =
		RemoteAuthenticator.class.getName();
	private BundleContext bundleContext;

	public CallCustomAuthenticator(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * @see RemoteAuthenticator#handleSecurity(
	 * 		HttpServletRequest, HttpServletResponse,
	 * 		String, String)
	 */
	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse res, String sw, String method)
		throws IOException {
		// Looked up as "service.secure.custom.<method>", then "service.secure.custom" in the
		// service configuration, then in the global configuration.
		String filter = (String)
			IPFilterAuthenticator.getConfigurationProperty(
					req, method, "service.secure.custom");
		if(filter == null || filter.trim().length() <= 0) {
			return true;
		}
		StringTokenizer tok = new StringTokenizer(filter, " \t\n\r\f,;");
		while(tok.hasMoreTokens()) {
			String pid = tok.nextToken().trim();
			ServiceReference[] refs = null;
			try {
				refs = bundleContext.getServiceReferences(
						CLASS,
						"(" + SERVICE_PID + "=" + pid + ')');
			} catch(InvalidSyntaxException e) {}
			// Only the first matching reference is used; no reference, including after a filter
			// syntax error, leaves ra null, which counts as a rejection.
			RemoteAuthenticator ra = null == refs || 0 == refs.length ?
					null : (RemoteAuthenticator) bundleContext.getService(refs[0]);
			boolean success = false;
			try {
				success = null != ra && ra.handleSecurity(req, res, sw, method);
			} finally {
				// Releases every reference in finally so each service is returned even if the
				// handler throws.
				for(int i = 0; null != refs && i < refs.length; i++) {
					bundleContext.ungetService(refs[i]);
				}
			}
			if(!success) {
				return false;
			}
		}
		return true;
	}
}
