/*
 * Forwards XSS filtering to egovframework.coviframework.util.XSSUtils by reflection, so this class
 * needs no compile-time link to it; if that class or method cannot be loaded or called, the input
 * comes back unchanged.
 */
package egovframework.baseframework.filter;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XSSUtils {

	private static Logger logger = LogManager.getLogger(XSSUtils.class);

	/**
	 * <pre>
	 *  1. 개요 : egovframework.coviframework.util.XSSUtils 의 XSSFilter를 리플렉션으로 호출한다.
	 *  2. 처리내용 : 호출에 실패하면 원래 값을 그대로 반환한다.
	 * </pre>
	 * 
	 * @Method Name : XSSFilter
	 * @param orgValue
	 * @return String
	 */
	public static String XSSFilter(String orgValue) {
				
		try {
			
			Class<?> c = Class.forName ("egovframework.coviframework.util.XSSUtils");
			Method method = c.getMethod("XSSFilter", String.class);
	        // Passing the Class object as the receiver works because invoke ignores the receiver
	        // for a static method.
	        return (String) method.invoke(c, orgValue);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return orgValue;
		}		
		
	}
}
