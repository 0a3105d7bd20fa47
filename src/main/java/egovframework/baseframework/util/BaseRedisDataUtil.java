/*
 * Reads data back through RedisShardsUtil.getInstance(). Dictionary text takes one hash-field
 * lookup. Row lists are built by scanning keys under a prefix, parsing each value as JSON and
 * filtering on a column. getRows is package-visible so RedisDataUtil can reuse it.
 */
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
	 * The code rows of a group, in code order.
	 */
	public static CoviList getBaseCode(String pCodeGroup, String pDn_id) {
		// The trailing "_" ends the group in the prefix, so group A does not match keys of group
		// AB.
		return getRows("BASECODE_" + pDn_id + "_" + pCodeGroup + "_", "CodeGroup", pCodeGroup);
	}

	/**
	 * The rows that saveList wrote under keys beginning with the prefix, in key order. The prefix
	 * also matches longer values ("<pValue>_..."), so a row is kept only when its own column holds
	 * pValue.
	 */
	static CoviList getRows(String pKeyPrefix, String pColumn, String pValue) {
		RedisShardsUtil instance = RedisShardsUtil.getInstance();
		CoviList rows = new CoviList();
		// The TreeSet sorts keys as strings, so "_10" comes before "_9".
		for (String key : new TreeSet<>(instance.keys(pKeyPrefix, ""))) {
			// A key deleted between keys and get yields null, which becomes an empty map. The
			// filter drops it unless pValue is "". Bad JSON throws JSONException out of getRows.
			CoviMap row = CoviMap.fromObject(instance.get(key));
			// Example: prefix BASECODE_d_A_ also matches BASECODE_d_A_B_x, a row whose CodeGroup
			// is A_B, so it is skipped.
			if (pValue.equals(row.getString(pColumn))) {
				rows.add(row);
			}
		}
		return rows;
	}
}
