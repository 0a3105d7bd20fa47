/*
 * Escapes HTML special characters so a value shows as text; the reflective caller depends on this
 * class and method name.
 */
package egovframework.coviframework.util;

import org.springframework.web.util.HtmlUtils;

/**
 * The XSS filter that egovframework.baseframework.filter.XSSUtils calls by reflection.
 */
public class XSSUtils {

	/**
	 * The value HTML-escaped (&amp;, &lt;, &gt;, quotes); null stays null.
	 */
	public static String XSSFilter(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}
}
