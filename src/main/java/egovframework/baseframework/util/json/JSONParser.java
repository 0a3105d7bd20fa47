/*
 * Parses a JSON string with json-simple, building each object as a CoviMap and each array as a
 * CoviList. It returns the top-level value as it is, which may also be a String, Number, Boolean
 * or null. A ParseException passes to the caller.
 */
package egovframework.baseframework.util.json;

import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.ParseException;

public class JSONParser {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object parse(String source) throws ParseException {
        
        Object obj = (new org.json.simple.parser.JSONParser()).parse(source, new ContainerFactory() {
            @Override
            public Map createObjectContainer() {
                return new CoviMap();
            }
            @Override
            public List creatArrayContainer() {
                return new CoviList();
            }
        });
        return obj;
    }

}
