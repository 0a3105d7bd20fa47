/*
 * Reads a config value from Redis under the key "<domain id>_<key>". The one-argument form uses
 * domain id "1", so "x" is read as "1_x".
 */
package egovframework.baseframework.util;

import org.apache.log4j.Logger;

/**
 * <pre>
 * 기초 Config 정보를 추출하기 위한 Helper
 * </pre>
 */
public class ConfigHelper {
	
	public static Logger logger = Logger.getLogger(ConfigHelper.class);

	public static String getBaseConfig(String pKey, String pDn_id){	
		String resultStr = "";
		try{
			RedisShardsUtil instance = RedisShardsUtil.getInstance();
			resultStr = instance.get(pDn_id + "_" + pKey);		
		}catch(Exception e){
			// A failing lookup is logged, and the empty string is returned.
			logger.error("ConfigHelper",e);
		}
		return resultStr;
	}
	
	public static String getBaseConfig(String pKey){
		return getBaseConfig(pKey, "1");
	}
}
