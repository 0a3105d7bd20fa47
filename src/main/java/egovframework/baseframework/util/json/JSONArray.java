/*
 * Extends the json-simple array so that parsed JSON comes back as CoviMap objects and CoviList
 * arrays. The constructors copy elements from a list, a collection or another array, or they parse
 * a string through fromObject. getJSONObject and getString read elements back, and getJSONObject
 * coerces maps and brace-wrapped strings into CoviMap.
 */
package egovframework.baseframework.util.json;

import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.ParseException;

public class JSONArray extends org.json.simple.JSONArray {
    
    private static final long serialVersionUID = 1L;
    
    public static Logger log = Logger.getLogger(JSONArray.class);
    

    public JSONArray() {
        super();
    }
  
    public JSONArray(List source) {
        addAll(source);
    }

    public JSONArray(JSONArray source) {
        addAll(source);
    }

    
    public JSONArray(String source) throws Exception {
        this(source, true);
    }

    /**
     * fromObject returns null on a ParseException. A malformed string such as "[1," therefore
     * becomes an Exception whose message carries the whole source. On success the parsed elements
     * are copied into this array.
     */
    public JSONArray(String source, boolean unEscapeHtmlCharactersOnPut) throws Exception {
        JSONArray arr = fromObject(source, unEscapeHtmlCharactersOnPut);
        if (arr == null) {
            throw new Exception("Parse Error. source : " + source);
        } else {
            addAll(arr);
        }
    }
    
    public JSONArray(Collection collection) {
        addAll(collection);
    }
    
    /**
     * Delegates to CoviList.fromObject with unescaping on, not to the two-argument overload below.
     */
    public static CoviList fromObject(Object source) throws JSONException {
        return CoviList.fromObject(source, true);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static CoviList fromObject(Object source, final boolean unEscapeHtmlCharactersOnPut) throws JSONException {
        try {
            if (source instanceof List) {
                List list = (List) source;
                return new CoviList(list);
            } else if (source instanceof String) {
                return (CoviList) (new org.json.simple.parser.JSONParser()).parse(source.toString(), new ContainerFactory() {
                    @Override
                    public Map createObjectContainer() {
                        return new CoviMap(unEscapeHtmlCharactersOnPut);
                    }

                    @Override
                    public List creatArrayContainer() {
                        return new CoviList();
                    }
                });
            } else {
                return (CoviList) (new org.json.simple.parser.JSONParser()).parse(source.toString(), new ContainerFactory() {
                    @Override
                    public Map createObjectContainer() {
                        return new CoviMap(unEscapeHtmlCharactersOnPut);
                    }

                    @Override
                    public List creatArrayContainer() {
                        return new CoviList();
                    }
                });
            }
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * A JSONObject element is cast and any other Map is wrapped. A String is parsed only when it
     * starts with "{" and ends with "}". Strings such as "[1]" give null, as do other types and
     * null elements, which are also logged.
     */
    public CoviMap getJSONObject(int index) throws JSONException {
        Object o = super.get(index);
        if (o instanceof JSONObject) {
            return (CoviMap) super.get(index);
        } else if  (o instanceof Map) {
            return new CoviMap(o);
        } else if (o instanceof String) {
            // String 문자열이 json 형식일 경우 json 으로 return 
            String value = (String) o;
            
            if (value.startsWith("{") && value.endsWith("}")) {
                // A parse failure such as "{a}" is logged and yields an empty CoviMap instead of
                // throwing.
                try {
                    CoviMap obj = new CoviMap(value);
                    if (obj == null || obj.size() == 0) {
                        return new CoviMap();
                    }
                    return obj;
                }catch (Exception e) {
                    log.warn("String value is not JSON Format, but called getJSONObject => Use get or getString [value] : " + value);
                    return new CoviMap();
                }
            } else {
                return null;
            }
            
        } else {
            String logVal = "";
            if (o != null) logVal = o.toString();
            log.warn("Object is not JSON formatted. index : " + index + ", value is [" + logVal +"]");
            return null;
        }
    }
    
    /**
     * A Long 5 gives "5", and a null element gives null rather than "null".
     */
    public String getString(int index) throws JSONException {
        Object obj = super.get(index);
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }

    
}
