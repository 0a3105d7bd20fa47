package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;

import java.util.TreeSet;

/**
 * Base settings (ConfigHelper's), the dictionary and base codes, read from Redis in the layout
 * that RedisJedisUtil describes.
 */
public class BaseRedisDataUtil extends ConfigHelper {

	/**
	 * The dictionary entry's text in one column (KoFull, EnShort, ...); null when there is none.
	 */
	public static String getDicElement(String pKey, String pDn_id, String pColumn) {
		return RedisShardsUtil.getInstance().hget("DIC_" + pDn_id + "_" + pKey, pColumn);
	}

	/**
	 * The code rows of a group, in code order; only rows whose own CodeGroup is the one asked for
	 * (the key pattern also matches groups named "<pCodeGroup>_...").
	 */
	public static CoviList getBaseCode(String pCodeGroup, String pDn_id) {
		RedisShardsUtil instance = RedisShardsUtil.getInstance();
		CoviList codes = new CoviList();
		for (String key : new TreeSet<>(instance.keys("BASECODE_" + pDn_id + "_" + pCodeGroup + "_", ""))) {
			CoviMap code = CoviMap.fromObject(instance.get(key));
			if (pCodeGroup.equals(code.getString("CodeGroup"))) {
				codes.add(code);
			}
		}
		return codes;
	}
}
