/*
 * Parses JSON text into a CoviList, taking the text either directly or from RedisDataUtil as the
 * ACL for a user and domain. Any failure, including a parse result that is not a CoviList, is
 * logged, and an empty list is returned.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.util.json.JSONParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtil {
	private Logger LOGGER = LogManager.getLogger(JsonUtil.class);

	public JsonUtil() {}

	public CoviList jsonGetRedisACL(String usrId, String domainID) {
		
		JSONParser jsonObjParser = new JSONParser();
		 
		try {
			return (CoviList) jsonObjParser.parse(RedisDataUtil.getACL(usrId,domainID));
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			return new CoviList();
		}

	}
	
	public CoviList jsonGetObject(String obj) {
		
		JSONParser jsonObjParser = new JSONParser();
		 
		try {
			return (CoviList) jsonObjParser.parse(obj);
		} catch (Exception e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			return new CoviList();
		}
	}
}
