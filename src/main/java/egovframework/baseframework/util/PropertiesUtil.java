/*
 * Loads configuration as Properties, either from a classpath file kept in one shared slot or from
 * a deploy-folder file with a classpath fallback. The four named sets (db, globals, security,
 * extension) are each loaded on first use and kept until reloadProperties clears and reloads one
 * of them. Values written as ENC(...) are decrypted on request with PBE.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.sec.PBE;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * properties 통합 관리 util
 *
 */
public class PropertiesUtil {

	private static final String ENCRYPTED_VALUE_PREFIX = "ENC(";
	private static final String ENCRYPTED_VALUE_SUFFIX = ")";

	/**
	 * 파라미터에 대해 properties를 리턴한다.
	 * @param config - properties 파일명
	 * @param charset
	 * @return Properties
	 */
	private static Properties p = null;
	/**
	 * Names the file whose contents p currently holds.
	 */
	private static String config;
	public static synchronized Properties getProperties(String config, String charset) {
		// One Properties object serves every config name. Asking for another file replaces it, and
		// the charset is not part of the cache check. Callers are served one at a time, so each
		// gets its own file, whole.
		if(p == null || !config.equals(PropertiesUtil.config)){
			p = new CoviProperties();
			PropertiesUtil.config = config;
	    	try {
	    		// A missing resource throws, is logged, and leaves p empty while config is already
	    		// set, so later calls for that name return the empty set without retrying.
	    		try (InputStreamReader reader = new InputStreamReader(PropertiesUtil.class.getClassLoader().getResourceAsStream(config), charset)) {
	    			p.load(reader);
	    		}
			} catch(Exception e) {
				LogUtil.getInstance().getLogger(PropertiesUtil.class).error("not found properties：" + e.getMessage());
			}
		}
    
		return p;
	}

	/**
	 * Reads from disk on every call and never returns null; on any failure the result may be
	 * empty.
	 */
	public static Properties getFileProperties(String fileName) {
		Properties prop = new CoviProperties();
		InputStream fi = null;
		InputStreamReader isr = null;
		
		try {
			
			// The deploy-folder copy wins over the classpath copy under "property/".
			String full_path = getConfigPropPath(fileName);
			File fp = new File(full_path);
			if(fp.exists())
			{
				fi = new FileInputStream(fp);
				isr = new InputStreamReader(fi,Charset.forName("UTF-8"));
				prop.load(isr);
			}
			else
			{	
				isr = new InputStreamReader(PropertiesUtil.class.getClassLoader().getResourceAsStream("property/" + fileName), "utf-8");
				prop.load(isr);
			}				
				
		} catch(Exception e) {
			LogUtil.getInstance().getLogger(PropertiesUtil.class).error("not found properties：" + e.getMessage());
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {}
			}
		}
    
		return prop;
	}
	
	private static Properties propGlobal = null;
	private static Properties propDb = null;
	private static Properties propSecurity = null;
	private static Properties propExtension = null;
	
	/**
	 * Loaded on first call and reused until reloadProperties clears it.
	 */
	public static Properties getDBProperties(){
		
		if(propDb == null)
			propDb = getFileProperties("db.properties");
		
		return propDb;
	}
	 public static  Properties getGlobalProperties(){

		 if(propGlobal == null)
			 propGlobal = getFileProperties("globals.properties");
		 
		 return propGlobal;
	 }
	 
	 public static Properties getSecurityProperties(){
		 
		 if(propSecurity == null)
			 propSecurity = getFileProperties("security.properties");
		 
		 return propSecurity;
	 }
	 
	 public static Properties getExtensionProperties(){
		 if(propExtension == null)
			 propExtension = getFileProperties("extension.properties");
		 
		 return propExtension;
	 }
	
	
	/**
	 * 파라미터에 대해 properties를 리턴한다.
	 * @param config - properties 파일명
	 * @return Properties
	 */
	public static Properties getProperties(String config) {
		return getProperties(config, "utf-8");
	}

	/**
	 *<globals.properties> 파일에서 구성된 모든 프로퍼티 정보를 가져온다.
	 * @return Properties
	 */
	public static Properties getProperties() {
		return getProperties("globals.properties");
	}

	/**
	 * <globals.properties> 파일에서 명칭에 따른 프로퍼티를 가져온다.
	 * @param pKey - 속성명
	 * @return String
	 */
	public static String getProperty(String pKey) {
		return getProperties().getProperty(pKey);
	}

	
	/**
	 * DEPLOY_PATH 아래 covi_property 폴더 하위의 설정 경로를 리턴한다.
	 * @param pPostfixPath - 하위 파일명
	 * @return pPostfixPath - 설정파일 경로
	 */
	public static String getConfigPropPath(String pPostfixPath) {
		// With DEPLOY_PATH "/app" on Unix, "db.properties" gives
		// "/app/covi_property/db.properties"; if DEPLOY_PATH is unset, string concatenation puts
		// "null" at the front.
		String path = "";
		path += System.getProperty("DEPLOY_PATH");
		path += File.separator;
		path += ("covi_property");
		path += File.separator;
		path += (pPostfixPath);
		return path;
	}
	
	
	public static boolean isEncryptedValue(String value) {
		if (value == null) {
			return false;
		}
		// Whitespace around the marker is ignored, so " ENC(abc) " counts as encrypted.
		String trimmedValue = value.trim();
		return trimmedValue.startsWith(ENCRYPTED_VALUE_PREFIX) && trimmedValue.endsWith(ENCRYPTED_VALUE_SUFFIX);
	}

	public static String getInnerEncryptedValue(String value) {
		// Strips the marker without trimming: "ENC(abc)" gives "abc", so input should have no
		// outer spaces.
		return value.substring(ENCRYPTED_VALUE_PREFIX.length(), value.length() - ENCRYPTED_VALUE_SUFFIX.length());
	}


	
	public static String getDecryptedProperty(String value) {
		String propRet = "";
		String propEncKey = "PROPERTY_ENC_KEY_PLACEHOLDER";
		
		// Blank or unmarked values are returned unchanged; a failed decode is logged and returns
		// "".
		if (StringUtils.isNoneBlank(value) && isEncryptedValue(value)) {
			try {
				propRet = PBE.decode(getInnerEncryptedValue(value), propEncKey);
				
			} catch (Exception e) {
				LogUtil.getInstance().getLogger(PropertiesUtil.class).error(e.getMessage());
			}
		} else {
			propRet = value;
		}
		
		return propRet;
	}

	public static void reloadProperties(String filename){

		// Other file names do nothing, and the single-slot cache in getProperties is not touched.
		switch (filename){
			case "db.properties":
				propDb = null;
				getDBProperties();
				break;
			case "globals.properties":
				propGlobal = null;
				getGlobalProperties();
				break;
			case "security.properties":
				propSecurity = null;
				getSecurityProperties();
				break;
			case "extension.properties":
				propExtension = null;
				getExtensionProperties();
				break;
		}
	}
}
