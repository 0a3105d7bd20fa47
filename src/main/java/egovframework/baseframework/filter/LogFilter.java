/*
 * Servlet filter that records each requested URI as a page-move log entry through
 * BaseLoggerHelper, skipping paths containing the layout view folder, and then passes the request
 * down the chain. A failure while logging is printed and does not block the request.
 */
package egovframework.baseframework.filter;

import egovframework.baseframework.logging.BaseLoggerHelper;
import egovframework.baseframework.util.BaseStringUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogFilter implements Filter {
			
	public void destroy() {

	}

	public void doFilter(ServletRequest servRequest, ServletResponse servResponse, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) servRequest;
		HttpServletResponse res = (HttpServletResponse) servResponse;
		BaseStringUtil func = new BaseStringUtil();
		
		try {

			String requestURI = req.getRequestURI().toString();
			// A URI that BaseStringUtil.f_NullCheck turns into an empty string is not logged.
			if (!func.f_NullCheck(requestURI).equals("")) {
				String exceptedURL = "WEB-INF/views/layout";

				// 예외처리로 출력시키지 않을 경로 추가 
				if (!requestURI.contains(exceptedURL)) {
					// 페이지 이동 로그 기록
					BaseLoggerHelper.pageMoveLogger(requestURI);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed outside the try, so the chain runs whether or not logging succeeded.
		chain.doFilter(req, res);
	}

	public void init(FilterConfig config) throws ServletException {
	}

}
