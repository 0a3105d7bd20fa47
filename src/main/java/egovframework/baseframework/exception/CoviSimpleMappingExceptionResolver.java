/*
 * Turns exceptions thrown by Spring MVC handlers into error views and picks the response style
 * from the request. Handlers named setSamlIDPData or login always get the default mapping.
 * Multipart uploads get a view holding the exception, the request URL and an upload message.
 * Requests whose Accept header mentions json get a view that carries only the exception message.
 * Everything else falls back to SimpleMappingExceptionResolver.
 */
package egovframework.baseframework.exception;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

public class CoviSimpleMappingExceptionResolver extends SimpleMappingExceptionResolver {
	private Logger LOGGER = LogManager.getLogger(CoviSimpleMappingExceptionResolver.class);

	@Override
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
    {
        String methodName = "";
        // Only a HandlerMethod yields a method name; any other handler leaves it empty, so the
        // name checks below never match it.
        if(handler instanceof HandlerMethod) {
        	HandlerMethod method = (HandlerMethod)handler;
      	  	methodName = method.getMethod().getName();
        }
        if ("setSamlIDPData".equals(methodName)) return super.doResolveException(request, response, handler, ex);
        if ("login".equals(methodName)) return super.doResolveException(request, response, handler, ex);

        String accept = request.getHeader("Accept");
        // Lower-cased so the json match below ignores case; a missing Accept header becomes an
        // empty string and matches nothing.
        String str = accept != null ? accept.toLowerCase() : "";
            // The multipart test comes first, so an upload whose Accept header mentions json still
            // takes this branch.
            if(request.getHeader("Content-Type") != null && request.getHeader("Content-Type").toLowerCase().indexOf("multipart") > -1) { // 파일업로드시 오류 발생시
            	String viewName = determineViewName(ex, request);
            	Integer statusCode = determineStatusCode(request, viewName);

            	// determineStatusCode can yield null, in which case the response status is left
            	// unchanged.
            	if (statusCode != null) {
        			applyStatusCodeIfPossible(request, response, statusCode);
            	}
            	ModelAndView mv = new ModelAndView(viewName);

            	mv.addObject("exception", ex);
            	mv.addObject("url", request.getRequestURL());

            	if (ex instanceof MaxUploadSizeExceededException){
            		MaxUploadSizeExceededException e = (MaxUploadSizeExceededException) ex;
            		// Bytes are turned into whole megabytes by integer division, e.g. a limit of
            		// 10485760 bytes shows as 10mb.
            		mv.addObject("message","Upload files is Maximum upload size of [" + e.getMaxUploadSize()/(1024 * 1024) +"mb] exceeded  " );
            	}
            	else if (ex instanceof MultipartException){
            		MultipartException e = (MultipartException) ex;
            		mv.addObject("message",e.getMessage());
            	}
            	return mv;
            }
            else if (str.indexOf("json") > -1) { // ajax(json) 요청 오류 발생시
				// Unlike the multipart branch, no status code is applied and only the message goes
				// into the model.
				String viewName = determineViewName(ex, request);
	            ModelAndView mv = new ModelAndView(viewName);

	        	mv.addObject("ajax", ex.getMessage());
	        	return mv;
			}
            else
            {
            	return super.doResolveException(request, response, handler, ex);
            }
    }

}
