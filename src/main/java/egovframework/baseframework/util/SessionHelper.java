/*
 * Keeps per-user session data in Redis as one serialized CoviMap per session key, not in the
 * servlet HttpSession. The key normally comes from a cookie through getSessionKey. For mobile
 * requests with no cookie value, it falls back to the HttpSession attribute "KEY". Setters read
 * the whole map, put one entry and write it back with setex, which also restarts the expiry from
 * the "sessionExpirationTime" config, defaulting to 3600. Methods that take no explicit key get
 * the current request from Spring's RequestContextHolder, so they must run on a request-bound
 * thread; otherwise they log an error and return early.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.egovframe.rte.fdl.cmmn.EgovAbstractServiceImpl;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionHelper extends EgovAbstractServiceImpl {
	
	public static Logger logger = Logger.getLogger(SessionHelper.class);
	
	public static void setSession(String pKey, String pValue) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		// RequestContextHolder yields null when the thread is not bound to a request, for example
		// in a background task.
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setSession] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		// Mobile detection from the request decides whether the HttpSession "KEY" fallback can
		// apply.
		key = SessionHelper.getSessionKey(request, BaseClientInfoHelper.isMobile(request));
		
		if (!func.f_NullCheck(key).equals("")) {
			// The config value is parsed as a whole number of seconds; a non-numeric value makes
			// parseInt throw NumberFormatException.
			int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600"));
			CoviMap obj = new CoviMap();
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			// The whole stored map is read first so that writing it back keeps every other entry
			// alongside the updated pKey.
			obj = CoviMap.fromObject(redisUtil.get(key));
			obj.put(pKey, pValue);
			// setex replaces the value and restarts the expiry, so every write extends the
			// session's lifetime.
			redisUtil.setex(key, sessionExpirationTime, obj.toString());
		}
	}
	
	/**
	 * Same as setSession(pKey, pValue), except the caller decides mobile instead of detecting it
	 * from the request.
	 */
	public static void setSession(String pKey, String pValue, boolean mobile) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setSession] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		key = SessionHelper.getSessionKey(request, mobile);
		
		if (!func.f_NullCheck(key).equals("")) {
			int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600"));
			CoviMap obj = new CoviMap();
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
			obj.put(pKey, pValue);
			redisUtil.setex(key, sessionExpirationTime, obj.toString());
		}
	}
	
	/**
	 * Uses the caller's key as given for desktop. When mobile is true, that key is replaced by the
	 * one getSessionKey resolves from the request.
	 */
	public static void setSimpleSession(String pKey, String pValue, boolean mobile, String key) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setSession] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		if (mobile)
			key = SessionHelper.getSessionKey(request, mobile);
		
		if (!func.f_NullCheck(key).equals("")) {
			int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600"));
			CoviMap obj = new CoviMap();
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
			obj.put(pKey, pValue);
			
			redisUtil.setex(key, sessionExpirationTime, obj.toString());
		}
	}
	
	/**
	 * Returns "" when there is no request, when the key is empty, or when pKey is absent. A stored
	 * empty string therefore looks the same as a missing entry.
	 */
	public static String getSession(String pKey) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return "";
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		key = SessionHelper.getSessionKey(request, BaseClientInfoHelper.isMobile(request));	
		
		if (!func.f_NullCheck(key).equals("")) {
			CoviMap obj = new CoviMap();
			
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
			
			if (obj.containsKey(pKey)) {
				// Stored values are returned through toString, so a non-string value comes back in
				// its string form.
				return obj.get(pKey).toString();
			} else {
				return "";
			}
		} else { 
			return "";
		}
	}
	
	public static String getSession(String pKey, boolean mobile) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return "";
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		key = SessionHelper.getSessionKey(request, mobile);	
		
		if (!func.f_NullCheck(key).equals("")) {
			CoviMap obj = new CoviMap();
			
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
			
			if (obj.containsKey(pKey)) {
				return obj.get(pKey).toString();
			} else {
				return "";
			}
		} else { 
			return "";
		}
	}
	
	/**
	 * Key handling matches setSimpleSession: the given key is used unless mobile is true.
	 */
	public static String simpleGetSession(String pKey, boolean mobile, String key) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return "";
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		if (mobile)
			key = SessionHelper.getSessionKey(request, mobile);	
		
		if (!func.f_NullCheck(key).equals("")) {
			CoviMap obj = new CoviMap();
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
			if (obj.containsKey(pKey)) {
				return obj.get(pKey).toString();
			} else {
				return "";
			}
		} else { 
			return "";
		}
	}
	
	/**
	 * Returns the whole session map. When there is no request or no key, it returns a new empty
	 * map rather than null.
	 */
	public static CoviMap getSession() {
		
		CoviMap obj = new CoviMap();
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return obj;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		key = SessionHelper.getSessionKey(request, BaseClientInfoHelper.isMobile(request));	
		
		if (!func.f_NullCheck(key).equals("")) {
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
		}
		
		return obj;
	}
	
	public static CoviMap getSession(boolean mobile) {
		
		CoviMap obj = new CoviMap();
		BaseStringUtil func = new BaseStringUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return obj;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		String key = "";
		key = SessionHelper.getSessionKey(request, mobile);	
		
		if (!func.f_NullCheck(key).equals("")) {
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
		}
		
		return obj;
	}
	
	/**
	 * The explicit key only counts for desktop; when mobile is true, it is resolved from the
	 * request instead.
	 */
	public static CoviMap getSession(boolean mobile, String key) {
		
		CoviMap obj = new CoviMap();
		BaseStringUtil func = new BaseStringUtil();

		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[getSession] RequestAttributes is null");
    		return obj;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		if (mobile) {
			key = SessionHelper.getSessionKey(request, mobile);	
		}
		
		if (!func.f_NullCheck(key).equals("")) {
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(redisUtil.get(key));
		}
		
		return obj;
	}
	
	/**
	 * Reads a value by explicit key without touching the current request, so it can also run
	 * outside a request thread.
	 */
	public static String getExtensionSession(String key, String pKey) {
		CoviMap obj = new CoviMap();
		BaseStringUtil func = new BaseStringUtil();
		RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
		
		if (!func.f_NullCheck(key).equals("")) {
			obj = CoviMap.fromObject(redisUtil.get(key));
			
			if (obj.containsKey(pKey)) {
				return obj.get(pKey).toString();
			} else {
				return "";
			}
		} else { 
			return "";
		}
	}
	
	/**
	 * Read-modify-write by explicit key with no request lookup. The expiry restarts at the
	 * configured value on every call.
	 */
	public static void setExtensionSession(String key, String pKey, String pValue) {		
		CoviMap obj = new CoviMap();
		BaseStringUtil func = new BaseStringUtil();
		RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
		
		if (!func.f_NullCheck(key).equals("")) {			
			int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"),"3600"));
			obj = CoviMap.fromObject(redisUtil.get(key));
			obj.put(pKey, pValue);
			redisUtil.setex(key, sessionExpirationTime, obj.toString());
		}
	}
	
	/**
	 * Resolves mobile and the key from the current request, then delegates with -1, which selects
	 * the configured expiry.
	 */
	public static void setExpireTime() {
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setExpireTime] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		boolean mobile = BaseClientInfoHelper.isMobile(request);
		String key = SessionHelper.getSessionKey(request, mobile);
		
		setExpireTime(mobile, key, -1, null);
	}
	
	public static void setExpireTime(boolean mobile) {
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setExpireTime] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		String key = SessionHelper.getSessionKey(request, mobile);
		
		setExpireTime(mobile, key, -1, null);
	}

	public static void setExpireTime(boolean mobile, String key) {
		setExpireTime(mobile, key, -1, null);
	}

	public static void setExpireTime(boolean mobile, String key, HttpServletResponse response) {
		setExpireTime(mobile, key, -1, response);
	}
	
	/**
	 * Refreshes a session's expiry. pMin of -1 selects the configured seconds; any other value is
	 * taken as minutes. Desktop sessions also refresh the companion "_PSM" key and, when a
	 * response is given, the cookies.
	 */
	public static void setExpireTime(boolean mobile, String key, int pMin, HttpServletResponse response) {
		
		BaseStringUtil func = new BaseStringUtil();
		CookiesUtil cUtil = new CookiesUtil();
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setExpireTime] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		HttpSession session = request.getSession();
		
		// For mobile, the passed key is ignored and resolved from the request, the same rule the
		// other key-taking methods follow.
		if (mobile)
			key = SessionHelper.getSessionKey(request, mobile);
		
		if (!func.f_NullCheck(key).equals("")) {
			int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600"));
			RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
			
			// Example: pMin 30 gives 30 * 60 = 1800 seconds; pMin -1 with no config gives 3600.
			// The current value is written back unchanged, and a key that no longer exists is
			// recreated holding "{}".
			redisUtil.setex(key, (pMin == -1) ? sessionExpirationTime : pMin * 60, redisUtil.get(key) == null ? "{}" : redisUtil.get(key));
			if (!mobile) {
				// The companion key is built from the HttpSession attribute "USERID" plus "_PSM";
				// it is skipped when that attribute is null or empty.
				String key_psm = (String) session.getAttribute("USERID");
				if (!func.f_NullCheck(key_psm).equals("")) {
					key_psm = key_psm + "_PSM";	
					// This key always gets the configured expiry, even when pMin asked for a
					// different length.
					redisUtil.setex(key_psm, sessionExpirationTime, redisUtil.get(key_psm) == null ? "{}" : redisUtil.get(key_psm));
				}
				
				if(response != null) {
					// The cookie domain comes from the "SubDomain" session entry. getSession looks
					// up its key again from the current request with its own mobile detection.
					cUtil.setExpireCookies(response, sessionExpirationTime, getSession("SubDomain"));
				}
			}
		}
	}
	
	/**
	 * pMin is in minutes; mobile and the key are resolved from the current request.
	 */
	public static void setExpireTime(int pMin) {
		
		ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(reqAttr == null) {
        	logger.error("[setExpireTime] RequestAttributes is null");
    		return;
        }
		HttpServletRequest request = reqAttr.getRequest();
		boolean mobile = BaseClientInfoHelper.isMobile(request);
		String key = SessionHelper.getSessionKey(request, mobile);
		
		setExpireTime(mobile, key, pMin, null);
	}
	
	/**
	 * Writes one entry under the explicit key pKey without using the request. The field name is
	 * pName, and the configured expiry restarts.
	 */
	public static void setSSoSession(String pKey, String pName, String pValue) {
		
		int sessionExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600"));
		CoviMap obj = new CoviMap();
		RedisShardsUtil redisUtil = RedisShardsUtil.getInstance();
		obj = CoviMap.fromObject(redisUtil.get(pKey));
		obj.put(pName, pValue);
		redisUtil.setex(pKey, sessionExpirationTime, obj.toString());
	}	
	
	/**
	 * The cookie value takes priority. Only for mobile, and only when that value is empty, is the
	 * HttpSession "KEY" attribute used. request.getSession() creates an HttpSession if none exists
	 * yet.
	 */
	public static String getSessionKey(HttpServletRequest request, boolean mobile) {
		HttpSession session = request.getSession();
		CookiesUtil cUtil = new CookiesUtil();
		
		String key = cUtil.getCooiesValue(request);
		if (mobile && key.isEmpty() && session.getAttribute("KEY") != null) {
			key = (String) session.getAttribute("KEY");
		}
		
		return key;
	}
}
