package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.impl.services.remote.main.Messages;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.encode.Base64;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Authenticates the whiteboard calls by comparing roles
 * to username/password credentials for login. For more customized setups
 * build your own {@link RemoteAuthenticator} implemention.
 */
public final class RoleAuthenticator
		implements RemoteAuthenticator, RemoteServiceConstants {

	/**
	 * Realm used in an unauthorized response.
	 */
	private static final String REALM = Messages.Secure_REALM;

	/**
	 * ServiceTracker tracking a SimpleLogin service.
	 */
	final ServiceTracker tracker;

	/**
	 * Constructs the ServiceTracker.
	 * @param context the bundle's context
	 */
	public RoleAuthenticator(BundleContext context) {
		tracker = new ServiceTracker(context, SimpleLogin.class.getName(), null);
		tracker.open();
	}

	/**
	 * @see RemoteAuthenticator#handleSecurity(HttpServletRequest, HttpServletResponse, String, String)
	 */
	public boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse resp, String sw, String method) {
		String filter = (String) IPFilterAuthenticator
				.getConfigurationProperty(req, method, "service.secure.rolefilter");
		if(filter != null && filter.trim().length() > 0) {
			//check the current Authorization object
			Authorization auth = null;
			Object attribute = req
					.getAttribute("org.osgi.service.useradmin.authorization");
			if(attribute instanceof Authorization) {
				auth = (Authorization) attribute;
			}
			//if there is no Authorization object as current User try to obtain the Authorization object from the HTTP-session
			if(auth == null) {
				attribute = req.getSession().getAttribute("org.osgi.service.useradmin.authorization");
				if(attribute instanceof Authorization) {
					auth = (Authorization) attribute;
				}
			}
			//if there is no Authorization object from HTTP-session
			if(auth == null) {
				//authenticate the user - create the Authorization object from the credentials if possible
				auth = authenticate(req);
			}
			if(auth == null) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
				//sent the 401 response for "unauthorized"
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
			StringTokenizer tokenizer = new StringTokenizer(filter, " \t\n\r\f,;");
			while(tokenizer.hasMoreTokens()) {
				String role = tokenizer.nextToken().trim();
				if(!auth.hasRole(role)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stops the ServiceTracker object.
	 */
	public void close() {
		tracker.close();
	}

	/**
	 * Authenticates the given user using the passed username and password.
	 * If authentication was successful the request contains the information about
	 * the authenticated user.
	 * 
	 * @param request the http request.
	 * @return the Authorization object instance for the authenticated user,
	 * 			null otherwise.
	 */
	private final Authorization authenticate(HttpServletRequest request) {
		SimpleLogin login = (SimpleLogin) tracker.getService();
		if(login == null) {
			return null;
		}
		Authorization auth = null;
		try {
			//logging to the SimpleLogin -> create the new Authorization instance using the passed credentials
			//get users credentials
			String userString = getAuthData(request);
			if(userString != null) {
				final int s = userString.indexOf(':');
				final String username = userString.substring(0, s);
				final String password = userString.substring(s + 1);

				auth = login.login(username, password);
				//store the created Authorization in the request
				request.setAttribute("org.osgi.service.http.authentication.type", "Basic");
				request.setAttribute("org.osgi.service.useradmin.authorization", auth);
				request.setAttribute("org.osgi.service.http.authentication.remote.user", username);
			}
		} catch (Throwable t) {}
		return auth;
	}
	
	/**
	 * Retrieves the (user:password) <code>String</code> from request header.
	 * The only supported authorization type is basic,
	 * otherwise will return <code>null</code>
	 * @return the (user:password) <code>String</code>
	 */
	static final String getAuthData(HttpServletRequest request) throws Exception {
		final String authorizationHeader = request.getHeader("Authorization");
		String result = null;
		if(authorizationHeader != null) {
			final int bIndex = authorizationHeader.indexOf("Basic ");
			if(bIndex != -1 && bIndex + 6 < authorizationHeader.length()) {
				final byte[] bs = authorizationHeader.substring(bIndex + 6).getBytes();
				result = new String(Base64.decode(bs));
			}
		}
		return result;
	}
}
