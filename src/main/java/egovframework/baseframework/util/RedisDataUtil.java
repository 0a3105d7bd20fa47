package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The user's data held in Redis, in the layout that RedisJedisUtil describes.
 */
public class RedisDataUtil {

	/**
	 * The user's ACL rows as one JSON array text ("[]" when there are none). The key pattern also
	 * matches users whose code starts with "<pUserCode>_", so a row is kept only when its UserCode is the one asked for.
	 */
	public static String getACL(String pUserCode, String pDn_id) {
		RedisShardsUtil instance = RedisShardsUtil.getInstance();
		List<String> rows = new ArrayList<>();
		for (String key : new TreeSet<>(instance.keys("ACL_" + pDn_id + "_" + pUserCode + "_", ""))) {
			String row = instance.get(key);
			if (pUserCode.equals(CoviMap.fromObject(row).getString("UserCode"))) {
				rows.add(row);
			}
		}
		return "[" + String.join(",", rows) + "]";
	}
}
