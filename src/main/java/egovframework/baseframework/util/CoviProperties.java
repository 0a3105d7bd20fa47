/*
 * Properties whose single-key getProperty returns each stored value after passing it through
 * PropertiesUtil.getDecryptedProperty.
 */
package egovframework.baseframework.util;

import java.util.Properties;

public class CoviProperties extends Properties{
	
	private static final long serialVersionUID = -4151963283734702261L;
	
	@Override
	public String getProperty(String key){
		String oval = super.getProperty(key);
		return PropertiesUtil.getDecryptedProperty(oval);
	}
}
