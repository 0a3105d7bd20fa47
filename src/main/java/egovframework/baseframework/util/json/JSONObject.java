/*
 * Adds nothing of its own; it is the named type between json-simple and CoviMap.
 */
package egovframework.baseframework.util.json;

/**
 * JSON object of the library, over json-simple's; CoviMap is the one in use.
 */
public class JSONObject extends org.json.simple.JSONObject {

	private static final long serialVersionUID = 1L;
}
