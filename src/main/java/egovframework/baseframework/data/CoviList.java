/*
 * JSON array type for list results, adding only a getter that returns an element as a CoviMap.
 */
package egovframework.baseframework.data;

import egovframework.baseframework.util.json.JSONArray;

import java.util.Collection;

public class CoviList extends JSONArray {

	private static final long serialVersionUID = -3769066081890880251L;

	public CoviList() {
		super();
	}

	public CoviList(Collection collection) {
		super(collection);
	}

	public CoviList(JSONArray source) {
		super(source);
	}

	public CoviList(String source) throws Exception {
		super(source);
	}
	
	public CoviList(String source, boolean unEscapeHtmlCharactersOnPut)  throws Exception {
		super(source, unEscapeHtmlCharactersOnPut);
	}


	/**
	 * Casts the element at idx, so an element that is not a CoviMap throws ClassCastException.
	 */
	public CoviMap getMap(int idx) {
		return (CoviMap) super.get(idx);
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
