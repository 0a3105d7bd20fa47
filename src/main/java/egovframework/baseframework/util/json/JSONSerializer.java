/*
 * Turns text into CoviMap and CoviList structures through the package's JSONParser, with a
 * different way of handling failure in each method.
 */
package egovframework.baseframework.util.json;

import egovframework.baseframework.data.CoviList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

@SuppressWarnings("rawtypes")
public class JSONSerializer {

	/**
	 * 로거
	 */
	private Logger LOGGER = LogManager.getLogger(JSONSerializer.class);
    
    /**
     * Parses object.toString(). A ParseException is printed and gives null, while a null argument
     * throws NullPointerException.
     */
    public static Object toJSON(Object object) {
        try {
            JSONParser parser = new JSONParser();
            return parser.parse(object.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
	/**
	 * Any failure is logged and gives an empty CoviList, including a top-level JSON object that
	 * fails the cast.
	 */
	public CoviList jsonGetObject(String obj)
	{
		JSONParser jsonObjParser = new JSONParser();
		try {
			return (CoviList) jsonObjParser.parse(obj);
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			return new CoviList();
		} 
	}

}
