/*
 * Copies a selected row into a map whose values all serialize as plain JSON.
 */
package egovframework.baseframework.data;

import java.util.List;
import java.util.Map;

/**
 * Turns selected rows into JSON-ready data.
 */
public class CoviSelectSet {

	/**
	 * A copy of the row in which null becomes "" and any value that is not a JSON string, number,
	 * boolean, object or array (a date, for instance) becomes its text.
	 */
	public static CoviMap coviSelectMapJSON(CoviMap row) {
		CoviMap result = new CoviMap();
		for (Object key : row.keySet()) {
			Object value = row.get(key);
			if (value == null) {
				value = "";
			} else if (!(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map || value instanceof List)) {
				value = value.toString();
			}
			result.put(key, value);
		}
		return result;
	}
}
