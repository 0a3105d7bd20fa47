package egovframework.baseframework.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The user's data held in Redis, in the layout that RedisJedisUtil describes.
 */
public class RedisDataUtil {

	/**
	 * The user's ACL rows as one JSON array text ("[]" when there are none).
	 */
	public static String getACL(String pUserCode, String pDn_id) {
		RedisShardsUtil instance = RedisShardsUtil.getInstance();
		List<String> rows = new ArrayList<>();
		for (String key : new TreeSet<>(instance.keys("ACL_" + pDn_id + "_" + pUserCode + "_", ""))) {
			rows.add(instance.get(key));
		}
		return "[" + String.join(",", rows) + "]";
	}
}
