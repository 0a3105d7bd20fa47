/*
 * Finds the deepest cause by following getCause, e.g. A caused by B caused by C returns C.
 */
package egovframework.baseframework.exception;

/*
 * 엑섹션 관련 도움 처리
 */
public class ExceptionHelper {
	
	/*
	 * 재일 근본원인 구함
	 */
	public static Throwable getCause(Throwable e) {
		Throwable cause = null; 
		Throwable result = e;

		while(null != (cause = result.getCause()) && (result != cause) ) {
			result = cause;
		}
		return result; 
	}

}
