/*
 * Gives tests a request context like a live web request. Constructing one puts a new mock request
 * and response into RequestContextHolder for the current thread, so code that reads the holder
 * sees them.
 */
package egovframework.baseframework;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A mock request and response bound to the thread, as a web request binds them.
 */
public class BoundRequest {

	public final MockHttpServletRequest request = new MockHttpServletRequest();

	public final MockHttpServletResponse response = new MockHttpServletResponse();

	public BoundRequest(Cookie... cookies) {
		if (cookies.length > 0) {
			request.setCookies(cookies);
		}
		// Each new BoundRequest replaces the thread's previous binding; nothing here removes it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
	}
}
