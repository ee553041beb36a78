/*
 * Serves JSON-RPC 2.0 over HTTP. service reads the whole body, parses it as one call object or an
 * array of them, and hands each object to processRequest. processRequest splits the method name
 * into module and method and finds the module in the shared remoteServices table. It refuses the
 * call while the platform state is not running, then runs the authenticator chain and invokes the
 * service directly or through a tracked RemoteServiceInvoker. Each call object is edited in place
 * to hold a result or an error, plus optional http.* keys that let service answer with a plain
 * HTTP status and body instead of JSON.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.mbs.impl.services.remote.json.Introspector;
import com.zalnoren.mbs.impl.services.remote.json.RemoteServiceWraper;
import com.zalnoren.mbs.impl.services.remote.secure.CSRFAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.CallCustomAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.HttpsOnlyAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.IPFilterAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.RoleAuthenticator;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;

public class Servlet extends HttpServlet implements RemoteServiceConstants {
	/**
	 * Sentinel meaning no error was recorded; a real error code equal to Integer.MIN_VALUE would
	 * be treated as success.
	 */
	private static final int NO_ERROR = Integer.MIN_VALUE;
	private final BundleContext bundleContext;
	private final Log log;
	
	private final HttpContext httpContext; 

	private final RemoteAuthenticator httpsFilter; 
	
	private final RemoteAuthenticator ipFilter; 
	
	private final RemoteAuthenticator customFilters; 
	
	private final RemoteAuthenticator csrf; 
    
	private final RoleAuthenticator roleFilter;
		
	/**
	 * Stays null unless set from outside; when set, it is exposed as the remote.config.global
	 * request attribute and read by checkDefaultHttpContext.
	 */
	Dictionary configuration = null;
    
	/**
	 * Module name to ServiceReference, held by reference and shared with the caller; listMethods
	 * locks on it while enumerating.
	 */
	private final Hashtable remoteServices;
	/**
	 * When true, appendError puts the full stack trace text into error.data.
	 */
	private static final boolean dumpTraces = Boolean.getBoolean("com.zalnoren.mbs.services.remote.json.traces");
    private final int measurementsThreshold = Integer.getInteger("com.zalnoren.mbs.services.remote.json.measurementsThreshold", 50).intValue();
    /**
     * Starts at 1 and is pre-incremented, so with the default threshold of 50 measurements print
     * on the 49th request and then every 50th.
     */
    private int measurementsCount = 1;
	
	/**
	 * When a RemoteServiceInvoker is registered, every call goes through it instead of calling the
	 * RemoteService directly.
	 */
	private final ServiceTracker invokerTracker;
	
	/**
	 * Module name to RemoteServiceWraper, filled only while the mbs.remote.json.cacheWrappers
	 * system property is true.
	 */
	private final Hashtable remoteServiceWrappers = new Hashtable();
	
	//guards the shared wrapper used in checkDefaultHttpContext
	private final Object sync = new Object();
	/**
	 * One wrapper reused across requests; it is only read or re-pointed while holding sync.
	 */
	private Wrapper wrapper;
	
	public Servlet(BundleContext bundleContext, HttpContext httpContext, Hashtable remoteServices,Log log) {
		this.bundleContext = bundleContext;
		this.remoteServices = remoteServices;
		this.httpContext = httpContext;
		this.log = log;
		httpsFilter = new HttpsOnlyAuthenticator();
		ipFilter = new IPFilterAuthenticator();
		roleFilter = new RoleAuthenticator(bundleContext);
		csrf = new CSRFAuthenticator();
		customFilters = new CallCustomAuthenticator(bundleContext);
		invokerTracker = new ServiceTracker(bundleContext, RemoteServiceInvoker.class.getName(), null);
		// Opened here so getService can already find an invoker on the first request; destroy
		// closes it.
		invokerTracker.open();
	}
	public void destroy() {
		super.destroy();
		if(null != invokerTracker) {
			invokerTracker.close();
		}
		if(roleFilter != null) {
			roleFilter.close();
		}
	}
	/**
	 * Overrides service, so every HTTP method (GET, POST, …) takes this same path. A batch is
	 * recognised only by a leading '['. An empty or malformed body gets a single PARSE_ERROR
	 * object as its reply.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		JSONObject httpResponse = null;
		boolean multiple = false;
		long ts = System.currentTimeMillis();
		//1. Get data from the request
//TODO add proper encoding?
		String data = read(req.getReader()).trim();
		JSONArray rpcCall = null;
		try {
			if(log.getDebug()) {
				log.debug(NLS.fmt(Messages.DATA_RX,data),null);
			}
			
			//2. Build the appropriate JSON object
			if(data.startsWith("[")) {
				rpcCall = new JSONArray(data);
				if(log.getDebug()) {
					log.debug(Messages.MULTICALL,null);
				}
				multiple = true;
			} else {
				// A single call is wrapped in a one-element array so the loop treats both forms
				// alike; multiple stays false, so the reply unwraps element 0.
				rpcCall = new JSONArray().put(new JSONObject(data));
			}

			JSONObject rpcCall_i = null;
			// processRequest writes result or error into rpcCall_i itself, so the array ends up
			// holding the replies and the return value is not needed.
			for(int i=0; i<rpcCall.length(); i++) {
				try {
					rpcCall_i = rpcCall.getJSONObject(i);
					
					//3. A complete RPC is initiated for each entry in the JSONArray
					processRequest(rpcCall_i,req,resp);
					
					//a remote method returned an HTTP status code - dirty magic workaround
					if(rpcCall_i.optInt("http.status",-1) != -1) {
						//we may have only one method
						httpResponse = rpcCall_i;
						// The first entry that carries http.status ends the batch; later entries
						// are sent back unprocessed.
						break;
					}

				
				} catch(JSONException e) {
					// A batch element that is not an object, such as a bare number, fails here and
					// escapes as a ServletException, not as a JSON-RPC error.
					throw new ServletException(e);
				}
			}
		} catch(JSONException e) {
			//parse error
			if(log.getDebug()) {
				log.debug(Messages.ERR_PARSE,e);
			}
			// Only parsing can land here, and multiple is set only after a batch parses, so the
			// parse-error reply is always the bare object with no id.
			JSONObject result = new JSONObject();
			rpcCall = new JSONArray().put(result);
			try {
				JSONObject errorObject = new JSONObject()
											.put("code",RemoteServiceException.PARSE_ERROR);
				result.put("error",errorObject);
				result.put("jsonrpc","2.0");
			} catch(JSONException ee) {
			}
		}	
		ts = System.currentTimeMillis() - ts;
		// Example: with threshold 50, the counter reaches 50 on the 49th request, and 50 % 50 == 0
		// prints.
		if(0 == (++measurementsCount) % measurementsThreshold) {
			log.printMeasurements();
		}
		try {
			String sData = null;
			resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
			resp.addHeader("Pragma", "no-cache");

			// Without an http.status entry the normal JSON body is used. Otherwise the status is
			// set first, and the raw http.body replaces the JSON only when it is non-empty.
			if(httpResponse == null) {
				sData = prepareJSONBody(multiple, rpcCall, resp);
			} else {
				resp.setStatus(httpResponse.getInt("http.status"));
				sData = httpResponse.optString("http.body");
				if(sData == null || sData.length() == 0) {
					// Example: a SecurityException sets status 401 but no body, so the reply is
					// 401 carrying the JSON error; http.status is removed first so it is not
					// echoed in that JSON.
					httpResponse.remove("http.status");
					sData = prepareJSONBody(multiple, rpcCall, resp);
				} else {
					// Falls back to text/html in UTF-8 when processRequest stored no content type.
					resp.setContentType(httpResponse.optString("http.contentType", "text/html;charset=utf-8"));
				}
			}
			if(log.getDebug()) {
				log.debug(NLS.fmt(Messages.DATA_TX,String.valueOf(sData.length()),String.valueOf(rpcCall.length()),String.valueOf(ts)),null);
			}
			// println appends a line separator after the body.
			resp.getWriter().println(sData);
			resp.flushBuffer();
		} catch(JSONException e) {
			//exception building the response
			throw new ServletException(Messages.ERR_JSON,e);
		}
	}
	/**
	 * Returns the whole array for a batch and element 0 otherwise. It also sets the JSON content
	 * type, so it must run before the body is written.
	 */
	private String prepareJSONBody(boolean multiple,
			JSONArray rpcCall,
			HttpServletResponse resp)
			throws JSONException {
		
		Object data = (multiple ? rpcCall : rpcCall.getJSONObject(0));
		String sData = data instanceof JSONArray ? 
				((JSONArray)data).toString(0) : 
				data instanceof JSONObject ?
						((JSONObject)data).toString(0) : 
							data.toString();

		resp.setContentType("application/json;charset=utf-8");
		return sData;
		
	}
	
	/**
	 * Tells whether a call may run while the platform is not running. Callers pass the full
	 * "module/method" string, so entries must use that form. In an array, "*" counts as a wildcard
	 * only at index 0. Example: {"svc/ping"} matches method "svc/ping" but not "ping". A property
	 * of any other type is logged and treated as not ignored.
	 */
	boolean ignorePS(ServiceReference ref, String method) {
		Object ignore = ref.getProperty("remote.exported.methods.ignorePlatformState");
		if(ignore == null) {
			return false;
		}
		if(ignore instanceof String) {
			return "*".equals(ignore) || method.equals(ignore);
		} else if(ignore instanceof String[]) {
			String[] ignoreList = (String[])ignore;
			if(ignoreList.length == 0) {
				return false;
			}
			if(ignoreList[0].equals("*")) {
				return true;
			}
			for(int i=0; i<ignoreList.length; i++) {
				if(method.equals(ignoreList[i])) {
					return true;
				}
			}
		} else {
			log.warning(NLS.fmt(Messages.BAD_PROP,ref),null);
		}
		return false;
	}
	
	/**
	 * Returns the same rpcCall object it was given, filled with result or error. It keeps the
	 * first failure found in this order: version, method name, platform state, lookup, security,
	 * invocation.
	 */
	private final JSONObject processRequest(JSONObject rpcCall, HttpServletRequest req, HttpServletResponse resp) throws IOException {

		int errorCode = NO_ERROR;
		String errorMessage = null;
		int httpStatus = -1;
		String httpBody = null;
		String httpContentType = null;
		
		String m = null;
		Throwable serviceError = null;
		
		String version = rpcCall.optString("jsonrpc");
		// A missing jsonrpc member gives "" here, so it fails just like a wrong version.
		if(!"2.0".equals(version)) {
			errorCode = RemoteServiceException.INVALID_REQUEST;
			errorMessage = Messages.ERR_VERSION;
		} else {

			m = rpcCall.optString("method");
			// method is removed so the reply does not echo it; id and any other members stay.
			rpcCall.remove("method");
			if(m == null || m.length() == 0) {
				errorCode = RemoteServiceException.INVALID_REQUEST;
				errorMessage = Messages.ERR_NO_METHOD;
			} else {
				log.begin(m);
				try {
					if("system.listMethods".equals(m)) {
						// Returns before the platform-state check, the security checks and the
						// error formatting below; log.end still runs in finally.
						return listMethods(rpcCall);
					}
					
					// Splits at the first slash only: "a/b/c" gives module "a" and method "b/c"; a
					// name with no slash is INVALID_REQUEST.
					int slash = m.indexOf('/');
					if(slash != -1) {
						String module = m.substring(0, slash);
						String method = m.substring(slash+1);
						
						ServiceReference ref = (ServiceReference)remoteServices.get(module);
						boolean psError = false;
						
						// With no PlatformState available, the state check is skipped and calls go
						// ahead.
						PlatformState pss = Activator.pss;
						if(pss != null){
							int state = pss.getPlatformState();
							//100 is the running state
							if(state != 100 && 
									(ref == null || !ignorePS(ref,m))) {
								
								psError = true;
								switch (state) {
									//starting
									case 0:
									case 1:	
								 		errorCode = RemoteServiceException.PS_STARTING_ERROR;
								 		errorMessage = Messages.ERR_PS_STARTING;
								 		break;
								 	//stopping
									case Integer.MAX_VALUE:	
								 		errorCode = RemoteServiceException.PS_STOPPING_ERROR;
								 		errorMessage = Messages.ERR_PS_STOPPING;
								 		break;				 
								 	//initializing
									case 30:	
								 		errorCode = RemoteServiceException.PS_INIT_ERROR;
								 		errorMessage = Messages.ERR_PS_INITIALIZING;
								 		break;  
								 	//validating
									case 40:	
								 		errorCode = RemoteServiceException.PS_VALIDATE_ERROR;
								 		errorMessage = Messages.ERR_PS_VALIDATING;
								 		break;
								 	//busy
									case 120:	
								 		errorCode = RemoteServiceException.PS_BUSY_ERROR;
								 		errorMessage = Messages.ERR_PS_BUSY;
								 		break;  
								 	//backuping
									case 5:	
								 		errorCode = RemoteServiceException.PS_BACKUP_ERROR;
								 		errorMessage = Messages.ERR_PS_BACKUPING;
								 		break;
								 	//restoring
									case 20:	
								 		errorCode = RemoteServiceException.PS_RESTORE_ERROR;
								 		errorMessage = Messages.ERR_PS_RESTORING;
								 		break;
								 	//updating
									case 10:
									case 11:	
								 		errorCode = RemoteServiceException.PS_UPDATE_ERROR;
								 		errorMessage = Messages.ERR_PS_UPDATING;
								 		break;  	 
									default:
								 		errorCode = RemoteServiceException.PS_OTHER_ERROR;
								 		// The message is suffixed with the numeric state so
								 		// unmapped states can still be told apart.
								 		errorMessage = Messages.ERR_PS_UNKNOWN+state;
								 		break;
								}
							}
						}
						//check if psError is true, that means current platform 
						//state is not RUNNING - (or the method is not white listed 
						//for this service) and we respond with defined platform state errors,
						//if false - we send a normal RPC request further
						if(!psError){
							// getService here is matched by ungetService after the branch, which
							// runs whenever a service object was obtained, even if a security
							// check refused the call.
							Object service = ref != null ? bundleContext.getService(ref) : null;
							
							if(null != service && null != ref) {
								if(configuration != null) {
									req.setAttribute("remote.config.global",configuration);
								}
								// Exposes a snapshot of all registration properties of the target
								// service to the authenticators and the call.
								req.setAttribute("remote.config.service",getRegistrationProperties(ref));
								//check service permissions
								if(	httpsFilter.handleSecurity(req,resp,module,method) &&
									ipFilter.handleSecurity(req,resp,module,method) &&
									customFilters.handleSecurity(req,resp,module,method) &&
									roleFilter.handleSecurity(req,resp,module,method) &&
									csrf.handleSecurity(req,resp,module,method) &&
									checkDefaultHttpContext(req,resp)) {
									
									RemoteService remoteService = null;
									
									if(service instanceof RemoteService) {
										remoteService = (RemoteService)service;
									} else {
										// Objects that are not RemoteService are adapted through
										// their exported interfaces; a lone "*" entry is replaced
										// by every registered objectClass.
										String[] interfaces = (String[])Activator.asArray(ref.getProperty("service.exported.interfaces"));
										//"*" means all registered interfaces are exported
										if(interfaces.length == 1 && "*".equals(interfaces[0])) {
											interfaces = (String[])ref.getProperty("objectClass");
										}
										
										//process request
										RemoteServiceWraper rsWrapper = null;
										// Read on every call, so flipping the property affects the
										// next request; a wrapper cached earlier stays in the
										// table either way.
										boolean useCache = Boolean.getBoolean("mbs.remote.json.cacheWrappers");
										
										if(!useCache || (rsWrapper = (RemoteServiceWraper)remoteServiceWrappers.get(module)) == null) {
											rsWrapper = new RemoteServiceWraper(service, interfaces, ref.getProperty("remote.session.arguments.enabled") != null, log);
											if(useCache) {
												remoteServiceWrappers.put(module,rsWrapper);
											}
										}
										remoteService = rsWrapper;
									}
									
									// params is taken out of the call object: absent becomes null,
									// an array is used as is, and any other value becomes a
									// one-element array.
									Object p = rpcCall.remove("params");
									final JSONArray params;
									
									if(p == null) {
										params = null;
									} else if(p instanceof JSONArray) {
										params = (JSONArray)p;
									} else {
										params = new JSONArray().put(p);
									}
									
									try {
										RemoteServiceInvoker invoker = (RemoteServiceInvoker)invokerTracker.getService();
										Object ret;
										if(null != invoker) {
											ret = invoker.handleRequest(remoteService,module,method,params,req);
										} else {
											ret = remoteService.handleRequest(method,params,req);
										}
										
										// The return value is converted and stored under "result"
										// in the same object that is sent back.
										Introspector.toJSON(rpcCall,"result",ret);
									} catch(InvocationTargetException t) {
										errorCode = RemoteServiceException.INVOCATION_ERROR;
										serviceError = t.getTargetException();
									} catch(Throwable t) {
										errorCode = RemoteServiceException.INVOCATION_ERROR;
										serviceError = t;
									}
									// A RemoteServiceException supplies its own code and HTTP
									// fields, and its cause, when present, becomes the reported
									// error, so the message shown comes from the cause. A
									// SecurityException maps to SECURITY_ERROR with 401. Any other
									// throwable stays INVOCATION_ERROR.
									if(serviceError instanceof RemoteServiceException) {
										RemoteServiceException rse = (RemoteServiceException)serviceError;
										errorCode = rse.getErrorCode();
										serviceError = (rse.getCause() != null ? rse.getCause() : rse);
										httpStatus = rse.getHttpStatus();
										httpBody = rse.getHttpBody();
										httpContentType = rse.getHttpContentType();
									} else if(serviceError instanceof SecurityException) {
										errorCode = RemoteServiceException.SECURITY_ERROR;
										errorMessage = serviceError.getMessage();
										httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
									}
								} else {
									//access denied for this method
									errorCode = RemoteServiceException.SECURITY_ERROR;
									errorMessage = Messages.ERR_NOT_ALLOWED;
									httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
								}
							} else {
								//no such remote service
								errorCode = RemoteServiceException.METHOD_NOT_FOUND;
								errorMessage = Messages.ERR_NO_SERV+module;
							}
							if(null != service) {
								bundleContext.ungetService(ref);
							}
						}
					} else {
						//bad service specification
						errorCode = RemoteServiceException.INVALID_REQUEST;
						errorMessage = NLS.fmt(Messages.ERR_METHOD_SPEC,m);
					}
				} finally {
					log.end(m); //always
				}
			}
		}
		
		//format the error response
		if(errorCode != NO_ERROR ) {
			// Removes any result stored before a failure so the reply never carries both result
			// and error.
			rpcCall.remove("result"); //in case of result+error error takes precedence
			appendError(rpcCall, errorCode, errorMessage, serviceError);			
			try {
				// http.body is stored only with a status and a non-empty body, and
				// http.contentType only with such a body; service relies on this to choose a raw
				// reply over JSON.
				if(httpStatus != -1) {
					rpcCall.put("http.status", httpStatus);
					if(httpBody != null && httpBody.length() > 0) {
						rpcCall.put("http.body", httpBody);
						if(httpContentType!=null && httpContentType.length() > 0) {
							rpcCall.put("http.contentType", httpContentType);
						}
					}
				}
			} catch(JSONException e) {
			}
			// Only failures that carry a throwable are logged; plain validation errors are not.
			if(null != serviceError && m != null) {
				log.warning(NLS.fmt(Messages.ERR_PROCESSING_METHOD,m,new Integer(errorCode)),serviceError);
			}
		}
		return rpcCall;
	}
	/**
	 * When a throwable is given, its message wins over the message argument, and any failure while
	 * building the error is swallowed.
	 */
	private static final void appendError(JSONObject result, int code,String message,Throwable error) {
		try {
			//in case of error always remove the parameters
			result.remove("params");
			JSONObject errorObject = new JSONObject()
				.put("code",code);
			if(error != null) {
				if(dumpTraces) {
					StringWriter out = new StringWriter();
					error.printStackTrace(new PrintWriter(out));
					errorObject.put("data",out.toString());
				}
				errorObject.put("message",error.getMessage());
			} else {
				errorObject.put("message",message);
			}

			result.put("error",
				errorObject);
		} catch(Throwable t) {}	
	}
	/**
	 * Reads character by character until end of stream and always closes the reader, ignoring
	 * failures on close; a read failure still propagates.
	 */
	private static final String read(Reader in) throws IOException {
		StringBuffer sb = new StringBuffer(200);
		synchronized(sb) {
			try {
				int ch;
				//find a more efficent way
				while((ch = in.read()) != -1) {
					sb.append((char)ch);
				}
			} finally {
				try {
					in.close();
				} catch(Throwable t) {
					//ok
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Copies every registration property into a new table sized for all keys.
	 */
	private static final Dictionary getRegistrationProperties(ServiceReference ref) {
		String[] keys = ref.getPropertyKeys();
		Hashtable ret = new Hashtable(keys.length+1);
		
		for(int i=0; i<keys.length; i++) {
			ret.put(keys[i],ref.getProperty(keys[i]));
		}
		
		return ret;
	}
	/**
	 * Appends each module's remote.exported.methods entries to a "result" array; org.json append
	 * creates the array on first use, so with no exported methods no result member is added. On
	 * failure the error is added beside whatever was already listed.
	 */
	private final JSONObject listMethods(JSONObject rpcCall) {
		rpcCall.remove("params");
		synchronized(remoteServices) {
			try {
				for(Enumeration e = remoteServices.keys();e.hasMoreElements();) {
					String pid = (String)e.nextElement();
					ServiceReference ref = (ServiceReference)remoteServices.get(pid);
			
						Object methods = ref.getProperty("remote.exported.methods");
						if(methods instanceof String) {
							rpcCall.append("result",methods);
						} else if(methods instanceof String[]) {
							String[] m = (String[])methods;
							for(int i=0; i<m.length;i++) {
								rpcCall.append("result",m[i]);
							}
						}
					
				}
			} catch(Throwable e) {
				appendError(rpcCall, RemoteServiceException.INTERNAL_ERROR, null, e);
			} 
		}
		return rpcCall;
	}
	/**
	 * A Boolean is used as is; any other value is parsed from its text, so "TRUE" is true and
	 * "yes" is false; a missing key or null conf gives def.
	 */
	private static final boolean getBool(Dictionary conf, String key, boolean def) {
		boolean ret = def;
		if(null != conf) {
			Object prop = conf.get(key);
			if(prop instanceof Boolean) {
				ret = ((Boolean)prop).booleanValue();
			} else if(prop != null) {
				ret = new Boolean(prop.toString()).booleanValue();
			}
		}
		return ret;
	}

	//dirty magic workaround for HTTP applications
	private final boolean checkDefaultHttpContext(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Defaults to true, so the HttpContext check runs unless the configuration turns it off.
		boolean useDefaultContext = getBool(configuration, "service.secure.defaultcontext", true);
		if(!useDefaultContext) {
			//the application manages its own security
			return true;
		}
		//TODO instead of synchronozing, maybe create a dummy
		//reponse and only assign output streams
		synchronized(sync) {
			if(null == wrapper) {
				wrapper = new Wrapper(resp);
			} else {
				wrapper.setResponse(resp);
			}
			// The HttpContext receives the wrapper, so its body output goes to the wrapper's own
			// stream and writer, while status and headers still reach resp.
			return httpContext.handleSecurity(req,wrapper);
		}
	}
}
