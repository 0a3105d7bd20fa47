/*
 * Tells whether a request comes from a mobile device from its User-Agent header.
 */
package egovframework.baseframework.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * What the client is, from its request.
 */
public class BaseClientInfoHelper {

	private static final Pattern MOBILE = Pattern.compile("Mobile|Android|iPhone|iPad|iPod|BlackBerry|Windows Phone|Opera Mini");

	public static boolean isMobile(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		// find() matches anywhere in the header and is case-sensitive. A request without the
		// header counts as not mobile.
		return userAgent != null && MOBILE.matcher(userAgent).find();
	}
}
