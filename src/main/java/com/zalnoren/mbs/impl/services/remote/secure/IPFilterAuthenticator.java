package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.impl.services.remote.main.Messages;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticate by returning true and false based on the
 * remote IP address of the HTTP request. 
 */
public final class IPFilterAuthenticator
		implements RemoteAuthenticator, RemoteServiceConstants {

	/**
	 * @see RemoteAuthenticator#handleSecurity(HttpServletRequest, 
	 * 		HttpServletResponse, String, String)
	 */
	public boolean handleSecurity(HttpServletRequest req, 
			HttpServletResponse resp, String sw, String method)
		throws IOException {
		String filter = (String) 
				getConfigurationProperty(req, method, "service.secure.ipfilter");
		if(filter != null && filter.trim().length() > 0) {
			InetAddress remote = InetAddress.getByName(req.getRemoteAddr());
			if(!match(remote, filter)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Attempts to optain the configuration property according to the specified
	 * parameters beginning with the most specified value and ending with the
	 * less specified.
	 * @param req the request sent by the client to which to search for most 
	 * 		specified property value
	 * @param method the whiteboard method to which to search for most
	 * 		specified property value 
	 * @param property the property to search for. For example
	 * 		"service.secure.https". The keys looked for will be
	 * 		"&lt;property&gt;.&lt;method&gt;" and "&lt;property&gt;" in the
	 * 		"remote.config.service" request attribute, then "&lt;property&gt;"
	 * 		in the "remote.config.global" request attribute
	 * @return the value of the property or <code>null</code> if the property
	 * 		is not found
	 */
	static final Object getConfigurationProperty(HttpServletRequest req,
			String method, String property) {
		Object result = null;
		Dictionary config;
		config = (Dictionary)req.getAttribute("remote.config.service");
		if(config != null) {
			result = config.get(property + '.' + method);
			if(result == null) {
				result = config.get(property);
			}
		}
		if(result == null) {
			config = (Dictionary)req.getAttribute("remote.config.global");
			if(config != null) {
				result = config.get(property);
			}
		}
		return result;
	}

	/**
	 * Matches, if an address is specified by a filter.
	 * @param address the address to match
	 * @param filter the filter to test the address against
	 * @return a <code>boolean</code> result
	 */
	private static final boolean match(InetAddress address, String filter) {
		StringTokenizer tok = new StringTokenizer(filter, " \t\n\r\f,;");
		while(tok.hasMoreTokens()) {
			try{
				String ipOrMask = tok.nextToken().trim();
				if(!matchSingle(address, ipOrMask)) {
					continue;
				}
				return true;
			}
			catch(Throwable t) { /* ignore faulty filter values */ }
		}
		return false;
	}

	/**
	 * Matches an address to a single filter entity: a single address,
	 * an address range "low-high" or a CIDR notation "address/bits".
	 */
	private static final boolean matchSingle(InetAddress address, String ipOrMask)
	throws UnknownHostException {
		int slash = ipOrMask.indexOf('/');
		int dash = ipOrMask.indexOf('-');
		if(-1 == slash) {
			if(-1 == dash) {
				return InetAddress.getByName(ipOrMask).equals(address);
			}
			//compared unsigned, so that a range may span 128.0.0.0
			long ip = address.hashCode() & 0xFFFFFFFFL; 
			long low = InetAddress.getByName(ipOrMask.substring(0, dash)).hashCode() & 0xFFFFFFFFL;
			long high = InetAddress.getByName(ipOrMask.substring(dash + 1)).hashCode() & 0xFFFFFFFFL;
			return ip >= low && ip <= high;
		}
		else {
			int baseAddress = InetAddress.getByName(ipOrMask.substring(0, slash)).hashCode(); 
			int cidrPart = Integer.parseInt(ipOrMask.substring(slash + 1));
			//check value of CIDR part
			if(cidrPart < 0 || cidrPart > 32) {
				throw new IllegalArgumentException(Messages.Secure_ERR_CIDR_PART);
			}
			//calculate the network mask specified by CIDR part
			int netmask = 0;
			for(int i = 0; i < cidrPart; i++) {
				netmask |= 1 << 31 - i;
			}
			//calculate low and high limits - network address and broadcast address,
			//compared unsigned; a /31 or /32 network has no such addresses to leave out
			int network = baseAddress & netmask;
			int broadcast = network | ~netmask;
			long ip = address.hashCode() & 0xFFFFFFFFL;
			long low = (network & 0xFFFFFFFFL) + (cidrPart < 31 ? 1 : 0);
			long high = (broadcast & 0xFFFFFFFFL) - (cidrPart < 31 ? 1 : 0);
			return ip >= low && ip <= high;
		}
	}
}
