/*
 * Every entry goes through put: single puts, the copying and parsing constructors, and putAll. So
 * the two flags apply to all of them alike. put changes a value once, when it is stored, so
 * setting a flag later leaves values already stored as they are. The copying and parsing
 * constructors always run with the default flags: they convert nested containers but never
 * unescape.
 */
package egovframework.baseframework.data;

import egovframework.baseframework.util.json.JSONObject;
import egovframework.baseframework.util.json.JSONParser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.springframework.web.util.HtmlUtils;

/**
 * The library's map: what put stores follows two flags. While convertJSONObject is on (the
 * default), a nested Map or List is stored as a CoviMap or CoviList; the mappers turn it off for
 * MyBatis parameters. With unEscapeHtmlCharactersOnPut, HTML entities in String values are
 * unescaped on put. toString() is the JSON text.
 */
public class CoviMap extends JSONObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Read only by put; only the boolean constructor turns it on.
	 */
	private boolean unEscapeHtmlCharactersOnPut = false;

	/**
	 * Read only by put; setConvertJSONObject is its only setter.
	 */
	private boolean convertJSONObject = true;

	public CoviMap() {
		super();
	}

	public CoviMap(boolean unEscapeHtmlCharactersOnPut) {
		this.unEscapeHtmlCharactersOnPut = unEscapeHtmlCharactersOnPut;
	}

	/**
	 * Copies a Map; any other object gives an empty map.
	 */
	@SuppressWarnings("rawtypes")
	public CoviMap(Object source) {
		if (source instanceof Map) {
			putAll((Map) source);
		}
	}

	/**
	 * Throws when the text is not a JSON object.
	 */
	public CoviMap(String source) throws Exception {
		// What the parser returns decides the case: a JSON array or scalar is not a Map and ends
		// in the Exception below.
		Object obj = new JSONParser().parse(source);
		if (!(obj instanceof Map)) {
			throw new Exception("Parse Error. source : " + source);
		}
		putAll((Map<?, ?>) obj);
	}

	public void setConvertJSONObject(boolean convertJSONObject) {
		this.convertJSONObject = convertJSONObject;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object put(Object key, Object value) {
		if (convertJSONObject) {
			// A CoviMap or CoviList is stored as it is. Any other Map is copied through
			// CoviMap(Object), whose own puts convert its nested maps in turn.
			if (value instanceof Map && !(value instanceof CoviMap)) {
				value = new CoviMap(value);
			} else if (value instanceof List && !(value instanceof CoviList)) {
				value = new CoviList((List) value);
			}
		}
		// Runs after conversion and only on a String at this level. Strings inside a copied nested
		// map are not unescaped, because that copy has the flag off.
		if (unEscapeHtmlCharactersOnPut && value instanceof String) {
			value = HtmlUtils.htmlUnescape((String) value);
		}
		return super.put(key, value);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putAll(Map source) {
		// Each entry goes through this class's put rather than the parent's, so copied values are
		// converted and unescaped like single puts.
		for (Object entry : source.entrySet()) {
			put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
		}
	}

	/**
	 * "" when the key is missing or its value is null.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? "" : value.toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			// A Long or Double is narrowed, so 4.9 gives 4.
			return ((Number) value).intValue();
		}
		// Any other value is read as trimmed text: " 42 " gives 42. A missing key gives "" and
		// "4.5" is not an int, so both throw NumberFormatException.
		return Integer.parseInt(getString(key).trim());
	}

	/**
	 * null or blank text gives an empty map, a Map a copy, anything else is parsed as JSON text.
	 */
	public static CoviMap fromObject(Object source) throws JSONException {
		// Blank text returns before parsing, so " " gives an empty map rather than a parse error.
		if (source == null || StringUtils.isBlank(source.toString())) {
			return new CoviMap();
		}
		if (source instanceof Map) {
			return new CoviMap(source);
		}
		try {
			// Anything else is parsed from its toString(). A failure, such as "not json" or a JSON
			// array, is rethrown as JSONException with the same message.
			return new CoviMap(source.toString());
		} catch (Exception e) {
			throw new JSONException(e.getMessage(), e);
		}
	}
}
