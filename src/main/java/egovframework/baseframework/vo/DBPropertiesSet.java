/*
 * Builds connection settings for one of several configured databases, chosen by a slot string.
 * Each getter first reads a database name: db.mapper.one.sql for "1", db.mapper.two.sql for "2",
 * and db.mapper.three.sql for any other value. It then uses that name to form a further key or
 * path. The URL, user name and password values pass through PropertiesUtil.getDecryptedProperty
 * before they are returned.
 */
package egovframework.baseframework.vo;

import egovframework.baseframework.util.BaseStringUtil;
import egovframework.baseframework.util.PropertiesUtil;

public class DBPropertiesSet {

	public DBPropertiesSet() {
	}
	/**
	 * If db.mapper.one.sql holds "x", getDriver("1") returns the property db.x.driver. A missing
	 * name property gives the key db.null.driver, because string concatenation writes null as
	 * "null".
	 */
	public String getDriver(String num) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		String getDriver = "";
		if(func.f_NullCheck(num).equals("1")) {
			getDriver = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getDriver = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else{
			getDriver = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}
		getDriver = "db."+ getDriver +".driver";
		getDriver = PropertiesUtil.getDBProperties().getProperty(getDriver);
		
		return getDriver;
	}
	
	/**
	 * Uses the same slot lookup as getDriver, with the .url suffix. Only the resolved value goes
	 * through getDecryptedProperty; the database name is read as it is.
	 */
	public String getUrl(String num) {
		
		BaseStringUtil func = new BaseStringUtil();
		
		String getUrl = "";
		if(func.f_NullCheck(num).equals("1")) {
			getUrl = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getUrl = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else{
			getUrl = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}
		getUrl = "db."+ getUrl +".url";
	    getUrl = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty(getUrl));

		return getUrl;
	}
	
	/**
	 * Resolves db.<name>.username in the same way as getUrl.
	 */
	public String getUserName(String num) {
		BaseStringUtil func = new BaseStringUtil();
		
		String getUserName = "";
		if(func.f_NullCheck(num).equals("1")) {
			getUserName = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getUserName = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else{
			getUserName = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}
		getUserName = "db."+ getUserName +".username";
	    getUserName = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty(getUserName));

		return getUserName;
	}
	
	/**
	 * Resolves db.<name>.password in the same way as getUrl and returns whatever
	 * getDecryptedProperty gives back.
	 */
	public String getPassword(String num) {
		BaseStringUtil func = new BaseStringUtil();
		
		String getPassword = "";
		if(func.f_NullCheck(num).equals("1")) {
			getPassword = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getPassword = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else{
			getPassword = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}
		getPassword = "db."+ getPassword +".password";
	    getPassword = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getDBProperties().getProperty(getPassword));
	    
		return getPassword;
	}
	
	public String getClassPath(String num) {
		BaseStringUtil func = new BaseStringUtil();
		
		String getClassPath = "";
		if(func.f_NullCheck(num).equals("1")) {
			getClassPath = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getClassPath = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else{
			getClassPath = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}
		getClassPath = "classpath*:/sqlmap/sql/"+ getClassPath +"/*.xml";
		
		return getClassPath;
	}
	
	/**
	 * Unlike the other getters, only "3" selects db.mapper.three.sql, and any other value reads
	 * db.mapper.legacy.sql. The name is then mapped to a test query instead of being used as a
	 * key.
	 */
	public String getValidationQuery(String num) {
		BaseStringUtil func = new BaseStringUtil();
		
		String getValidationQuery = "";
		if(func.f_NullCheck(num).equals("1")) {
			getValidationQuery = PropertiesUtil.getDBProperties().getProperty("db.mapper.one.sql");
		}else if(func.f_NullCheck(num).equals("2")) {
			getValidationQuery = PropertiesUtil.getDBProperties().getProperty("db.mapper.two.sql");
		}else if(func.f_NullCheck(num).equals("3")){
			getValidationQuery = PropertiesUtil.getDBProperties().getProperty("db.mapper.three.sql");
		}else{
			getValidationQuery = PropertiesUtil.getDBProperties().getProperty("db.mapper.legacy.sql");
		}
		
		// The name is lowercased and Unicode space separators are removed before comparing, so "
		// MS SQL " matches "mssql"; an unset name counts as "". Only mssql gets SELECT 1; every
		// other name, oracle included, gets SELECT 1 FROM DUAL.
		if(func.f_NullCheck(BaseStringUtil.replaceNull(getValidationQuery).toLowerCase().replaceAll("\\p{Z}","")).equals("oracle")) {
			getValidationQuery = "SELECT 1 FROM DUAL";
		} else if(func.f_NullCheck(BaseStringUtil.replaceNull(getValidationQuery).toLowerCase().replaceAll("\\p{Z}","")).equals("mssql")) {
			getValidationQuery = "SELECT 1";
		} else {
			getValidationQuery = "SELECT 1 FROM DUAL";
		}
		
		return getValidationQuery;
	}	
}
