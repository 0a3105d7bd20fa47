/*
 * Keeps a login token in a cookie named by the security property token.cok, beside a second cookie
 * with "_EXP" appended that holds the expiry instant in epoch milliseconds. The four-argument
 * setCookies writes the token cookie and then calls setExpireCookies, which takes its expiry from
 * the sessionExpirationTime config (3600 seconds when unset). getCooiesValue reads both cookies
 * back, copies the token into the session attribute KEY, and returns the empty string once the
 * expiry has passed. removeCookies sends both cookies back with zero max age and drops a Redis
 * entry.
 */
package egovframework.baseframework.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

public class CookiesUtil {
	private Logger log = Logger.getLogger(this.getClass());
	private String dateFormat = "yyyyMMddHHmmss";

	/**
	 * Returns the token from the cookie or, in Unify mode, from the session. If several cookies
	 * carry the token name, the last one wins. getSession creates a session when none exists.
	 */
	public String getCooiesValue(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String key = "";
		String keyDate ="";
		Cookie[] cookies = request.getCookies();

		if (cookies != null) {
			
			String tokenCok = PropertiesUtil.getSecurityProperties().getProperty("token.cok");
			String tokenCokDate = PropertiesUtil.getSecurityProperties().getProperty("token.cok") + "_EXP";
			
			for (int i = 0; i < cookies.length; i++) {
				if (tokenCok.equals(cookies[i].getName())) {
					session.setAttribute("KEY", cookies[i].getValue());
					key = cookies[i].getValue();
				}else if (tokenCokDate.equals(cookies[i].getName())) {
					keyDate = cookies[i].getValue();
				}
			}
		}
		
		/* Unify 연동 시 쿠키에 키가 없으면 세션의 KEY 사용 */
		String loginAuthType = PropertiesUtil.getSecurityProperties().getProperty("loginAuthType");
		// Only in Unify mode may the session's KEY stand in for a missing cookie.
		if(loginAuthType.equalsIgnoreCase("Unify")) {
			if(key.isEmpty() && session.getAttribute("KEY") != null) {
				key = (String) session.getAttribute("KEY");
			}
		}
			
		// 쿠키 만료시간 확인
		if(!key.equals("") && !keyDate.equals("")) {
			// keyDate is epoch milliseconds, as written by setExpireCookies; a value that is no number
			// reads as 0, already past. Formatting both times as yyyyMMddHHmmss makes two 14-digit
			// numbers that compare in time order.
			Timestamp ts = new Timestamp(NumberUtils.toLong(keyDate));
			DateFormat formatter = new SimpleDateFormat(this.dateFormat);
			String expDate = formatter.format(ts);
			if(Long.parseLong(expDate) < Long.parseLong(BaseDateHelper.getCurrentDay(this.dateFormat))) {
				return "";
			}
		}
		return key;
	}

	/**
	 * 쿠키 만료시간 Set
	 * @param response
	 * @param sessionExpirationTime
	 */
	public void setExpireCookies(HttpServletResponse response, int sessionExpirationTime, String subDnUrl) {
		try {
			// The expiry instant is stored in the "_EXP" cookie as milliseconds so getCooiesValue
			// can check it. With expires mode Y the cookie is kept for the whole hours that cover it.
			String accessDate = String.valueOf((sessionExpirationTime + 3599) / 3600);
			String periodDate = BaseDateHelper.getAddDate(BaseDateHelper.getCurrentDay(this.dateFormat), this.dateFormat, sessionExpirationTime, Calendar.SECOND);

			SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormat);
			// Parsing the formatted stamp back drops milliseconds, so the stored expiry has
			// whole-second precision.
			Date date = sdf.parse(periodDate);

			setCookies(response, String.valueOf(date.getTime()), accessDate, subDnUrl, (PropertiesUtil.getSecurityProperties().getProperty("token.cok") + "_EXP"));
		} catch(Exception ex) {}
	}
	
	public void setCookies(HttpServletResponse response, String key, String accessDate, String subDnUrl) {
		// A null or empty token writes neither cookie.
		if(key == null || "".equals(key))
			return;
		setCookies(response, key, accessDate, subDnUrl, PropertiesUtil.getSecurityProperties().getProperty("token.cok"));

		// 쿠키 만료시간 Set
		setExpireCookies(response, Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"), "3600")), subDnUrl);
	}
	
	public void setCookies(HttpServletResponse response, String key, String accessDate, String subDnUrl, String name) {
		if(key == null || "".equals(key) || response == null)
			return;
		// Removing CR and LF keeps the value on a single header line.
		String filtered_key = key.replaceAll("\r", "").replaceAll("\n", "");
		Cookie cookie = new Cookie(name, filtered_key);
		
		// Without mode Y no max age is set, and the servlet default makes this a browser-session
		// cookie.
		if( "Y".equals( PropertiesUtil.getSecurityProperties().getProperty("token.cok.expires.mode") ) ) {
			cookie.setMaxAge( 3600 * Integer.parseInt(accessDate) );
		}
		cookie.setPath("/");
		
		String cokMode = PropertiesUtil.getSecurityProperties().getProperty("token.cok.mode");
		
		// Mode O marks the cookie secure with the configured domain, and mode C marks it secure
		// with the caller's subDnUrl. Any other mode sets neither.
		if( "O".equals( cokMode ) ){
			cookie.setSecure(true);
			cookie.setDomain(PropertiesUtil.getSecurityProperties().getProperty("token.cok.domain"));
		} else if( "C".equals( cokMode ) ){
			cookie.setSecure(true);
			cookie.setDomain(subDnUrl);
		}
		
		response.addCookie(cookie);
	}
	
	/**
	 * sr "D" invalidates the session first. re "Y" redirects to the SSO logout URL last, after the
	 * cookies and the Redis entry are handled.
	 */
	public void removeCookies(HttpServletResponse response, HttpServletRequest request, String key, String sr, String re, String subDnUrl) throws Exception {
		BaseStringUtil func = new BaseStringUtil();		
		if(func.f_NullCheck(sr).equals("D")){
			HttpSession session = request.getSession();
			session.invalidate();			
		}
		RedisShardsUtil instance = RedisShardsUtil.getInstance();
				
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			String cokMode = PropertiesUtil.getSecurityProperties().getProperty("token.cok.mode");

			String tokenCok = PropertiesUtil.getSecurityProperties().getProperty("token.cok");
			String cokDomain = PropertiesUtil.getSecurityProperties().getProperty("token.cok.domain");
			String tokenExpCok = tokenCok + "_EXP"; // 쿠키 만료시간

			for (int i = 0; i < cookies.length; i++) { 
				if (tokenCok.equals(cookies[i].getName()) || tokenExpCok.equals(cookies[i].getName())) {
					// Max age zero deletes the cookie. Path, domain and secure are set as
					// setCookies sets them, so the browser matches the stored cookie.
					cookies[i].setMaxAge(0);
					cookies[i].setPath("/");
					if( "O".equals( cokMode ) ){
						cookies[i].setSecure(true);
						cookies[i].setDomain( cokDomain );
					} else if( "C".equals( cokMode ) ){
						cookies[i].setSecure(true);
						cookies[i].setDomain(subDnUrl);
					}
					response.addCookie(cookies[i]);
				}
			}
		}		
		
		if(!func.f_NullCheck(key).equals("")) {
			// The Redis removal runs whether or not any cookie was present.
			instance.remove(key);
		}
		if(func.f_NullCheck(re).equals("Y")){
			response.sendRedirect( PropertiesUtil.getSecurityProperties().getProperty("sendLogoutRedirectSSO.Url").replaceAll("\r", "").replaceAll("\n", "") );
		}
	}
}
