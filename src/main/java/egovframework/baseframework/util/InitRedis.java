/*
 * Holds Redis connection and pool settings, read once from the DB properties when the class is
 * first loaded. The username, password and host list go through decryption, while the ports stay
 * as read.
 */
package egovframework.baseframework.util;

public class InitRedis {
	public static final String ROOT_PATH = System.getProperty("user.dir");
	public static final String SERVER_USERNAME = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty("db.redis.username"));
	public static final String SERVER_PASSWORD = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty("db.redis.password"));
	public static final String SERVER_HOSTS = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty("db.redis.ips"));
	public static final String SERVER_PORTS = PropertiesUtil.getDBProperties().getProperty("db.redis.ports");
	
	/**
	 * A missing or non-numeric pool value makes parsing throw during class loading, which surfaces
	 * as ExceptionInInitializerError.
	 */
	public static final int REDIS_TOTAL = Integer.parseInt(PropertiesUtil.getDBProperties().getProperty("db.redis.pool.maxtotal"));
	public static final int REDIS_IDLE = Integer.parseInt(PropertiesUtil.getDBProperties().getProperty("db.redis.pool.maxIdle"));
	public static final long REDIS_WAIT = Long.parseLong(PropertiesUtil.getDBProperties().getProperty("db.redis.pool.maxWait"));
	
	/**
	 * parseBoolean gives true only for "true" in any letter case, so a missing property gives
	 * false.
	 */
	public static final boolean REDIS_BORROW = Boolean.parseBoolean(PropertiesUtil.getDBProperties().getProperty("db.redis.pool.testOnBorrow"));
	public static final boolean REDIS_RETURN = Boolean.parseBoolean(PropertiesUtil.getDBProperties().getProperty("db.redis.pool.testOnReturn"));
	
}
