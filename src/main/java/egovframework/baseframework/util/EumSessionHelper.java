/*
 * Keeps per-user session fields as a JSON map stored under one Redis key. getEumSession reads one
 * field. setEumSession reads the whole map, adds or replaces one field and writes the map back.
 * setEumExpireTime rewrites the value unchanged. Each write uses setex with the
 * sessionExpirationTime config, 3600 seconds when unset, so every write restarts the expiry.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviMap;

import org.egovframe.rte.fdl.cmmn.EgovAbstractServiceImpl;

public class EumSessionHelper extends EgovAbstractServiceImpl{
	
	/**
	 *  세션 정보를 Redis에서 추출
	 * @param key - Redis 데이터 KEY
	 * @param pKey - 세션 내부의 키 
	 * @return - 키에 해당하는 값
	 */
	public static String getEumSession(String key, String pKey){							
		BaseStringUtil func = new BaseStringUtil();
		
		// A blank Redis key, or a field absent from the map, yields the empty string.
		if(!func.f_NullCheck(key).equals(""))
		{
			func = null;
			CoviMap obj = new CoviMap();
			
			RedisShardsUtil instance = RedisShardsUtil.getInstance();
			obj = CoviMap.fromObject(instance.get(key));
			
			if(obj.containsKey(pKey))
				return obj.get(pKey).toString();
			else
				return "";
		}
		else
		{
			func = null;
			return "";
		}		
	}
	
	/**
	 * 세션 정보를 Redis에 설정
	 * @param key- Redis에서 사용할 Key
	 * @param pKey - 세션 내부 Key
	 * @param pValue - Set할 값
	 */
	public static void setEumSession(String key, String pKey, String pValue){
		BaseStringUtil func = new BaseStringUtil();
		
		if(!func.f_NullCheck(key).equals(""))
		{
			func = null;
			int eumExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"),"3600"));			
			CoviMap obj = new CoviMap();
			
			RedisShardsUtil instance = RedisShardsUtil.getInstance();
			
			obj = CoviMap.fromObject(instance.get(key));
			
			// Other fields of the map are kept; only pKey is replaced.
			obj.put(pKey, pValue);
			
			instance.setex(key, eumExpirationTime, obj.toString());			
			
			obj = null;		
		}
		else
		{
			func = null;
		}
	}
	
	public static void setEumExpireTime(String key){
		BaseStringUtil func = new BaseStringUtil();

		if(!func.f_NullCheck(key).equals(""))
		{
			func = null;
			int eumExpirationTime = Integer.parseInt(BaseStringUtil.replaceNull(BaseRedisDataUtil.getBaseConfig("sessionExpirationTime"),"3600"));

			RedisShardsUtil instance = RedisShardsUtil.getInstance();

			// An absent key is created holding "{}", so a later getEumSession finds an empty map.
			instance.setex(key, eumExpirationTime, instance.get(key)==null ? "{}" : instance.get(key));
		}
		else
		{
			func = null;
		}
	}
}
