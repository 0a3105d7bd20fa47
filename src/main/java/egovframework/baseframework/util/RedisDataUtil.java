/*
 * Builds the ACL prefix from domain and user and leaves scanning and filtering to
 * BaseRedisDataUtil.getRows.
 */
package egovframework.baseframework.util;

/**
 * The user's data held in Redis, in the layout that RedisJedisUtil describes.
 */
public class RedisDataUtil {

	/**
	 * The user's ACL rows as one JSON array text ("[]" when there are none).
	 */
	public static String getACL(String pUserCode, String pDn_id) {
		return BaseRedisDataUtil.getRows("ACL_" + pDn_id + "_" + pUserCode + "_", "UserCode", pUserCode).toString();
	}
}
