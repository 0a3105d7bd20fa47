/*
 * Defines the Redis client operations the framework relies on and provides one shared
 * implementation that is chosen at runtime. The class to use is named by the DB property
 * "db.redis.client.instance.class". getInstance uses double-checked locking on a volatile field.
 * The first caller loads the named class by reflection, calls its static no-argument getInstance
 * and caches the result. Later callers get the cached object without taking the lock. Callers such
 * as SessionHelper only use the abstract methods, so changing the client is a configuration
 * change.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.data.CoviMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RedisShardsUtil {
	
	/**
	 * Volatile so that a thread reading the field outside the lock sees a fully published
	 * reference, not a partly built one.
	 */
	private static volatile RedisShardsUtil uniqueInstance;	
	public static RedisShardsUtil getInstance(){
		
		if(uniqueInstance == null){
			synchronized(RedisShardsUtil.class){
				if(uniqueInstance == null){
					try
					{						
						// When the property is absent, this default class name is used.
						String className = PropertiesUtil.getDBProperties().getProperty("db.redis.client.instance.class", "egovframework.coviframework.util.RedisJedisUtil");						
						Class<?> c = Class.forName(className);			            
			            // getDeclaredMethod only finds methods declared on that class itself, so
			            // the static getInstance must be declared there and not just inherited;
			            // invoke(null) works because the method is static.
			            Method m = c.getDeclaredMethod("getInstance");
			            uniqueInstance = (RedisShardsUtil)m.invoke(null);			            
					}
					catch(Exception e) 
			        {
		            	// Any lookup or cast failure is thrown. The field stays null, so the next
		            	// call tries the lookup again.
		            	throw new IllegalStateException("Redis client not loaded", e);
			        }	
				  }
			  }
		  }
		return uniqueInstance ;
	}
	
	public abstract void close();
	public abstract void save(String key, String value);
	public abstract void saveDicInfo(CoviMap dicList);
	public abstract void saveDicList(List<?> dicList);
	public abstract void saveList(List<?> list, String key1, String key2);
	public abstract void saveList(List<?> list, String key1, String key2, String key3, String key4);
	public abstract void saveList(List<?> list, String key1, String key2, String key3, String key4, String key5);
	public abstract void remove(String key);
	public abstract void flushAll();
	public abstract boolean containsKey(String key);
	public abstract String get(String key);
	public abstract Set<String> keys(String key, String ext);
	/**
	 * SessionHelper passes seconds here: the configured expiry, which defaults to 3600, or minutes
	 * multiplied by 60.
	 */
	public abstract void setex(String key, int exp, String val);
	public abstract void saveUserInfo(CoviMap userData);
	public abstract void hset(String key, String field, String val);
	public abstract String hget(String key, String field);
	public abstract void hmset(String key, Map<String,String> val);
	public abstract void setExpireTime(String rKey, int minutes);
	public abstract void removeAll(String key);
	public abstract void removeAll(String key, String val);
}
