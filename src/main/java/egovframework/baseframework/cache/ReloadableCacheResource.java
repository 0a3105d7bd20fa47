/*
 * Resolves message codes by their first dot-separated segment. DIC and Cache codes read a
 * per-domain, per-language term from Redis, CONFIG codes read a Redis base config, and any other
 * code is read from property files. The domain comes from the code prefix or, failing that, from
 * the session. Every failure is logged and yields the default text.
 */
package egovframework.baseframework.cache;

import egovframework.baseframework.util.BaseRedisDataUtil;
import egovframework.baseframework.util.SessionHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class ReloadableCacheResource extends ReloadableResourceBundleMessageSource{
	private Logger LOGGER = LogManager.getLogger(ReloadableCacheResource.class);
	
	private String[] basenames = new String[0];

	// 0 이상이면 파일별 속성을 조회하고, 음수이면 병합된 속성을 사용
	private long cacheMillis = -1;

	
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		String returnedMessage = "No message found.";
		
		try{
			String[] codeBits = code.split("\\.");
			String key = codeBits[codeBits.length-1];
			String domainID = "0";
			String prefix = codeBits[0];
			// A prefix such as DIC_5 gives domain 5, taken from after its first underscore, and
			// the key is always the last segment. With no underscore, the domain is read from the
			// session key DN_ID.
			if(prefix.contains("_")) {
				domainID = codeBits[0].split("_")[1];
			} else {
				domainID = SessionHelper.getSession("DN_ID");
			}
			
			if(prefix.contains("DIC") || prefix.contains("Cache")) {
				// 용어사전 및 Cache 데이터 처리
				String strLocale = locale.toString();
				// The locale string is matched by substring in the order shown, so en_US gives En,
				// and any unmatched locale keeps Ko.
				String strLocaleDBKey = "Ko";
				if(strLocale.contains("ko")) strLocaleDBKey = "Ko";
				else if(strLocale.contains("en")) strLocaleDBKey = "En";
				else if(strLocale.contains("ja")) strLocaleDBKey = "Ja";
				else if(strLocale.contains("zh")) strLocaleDBKey = "Zh";
				else if(strLocale.contains("e1")) strLocaleDBKey = "Lang1";
				else if(strLocale.contains("e2")) strLocaleDBKey = "Lang2";
				else if(strLocale.contains("e3")) strLocaleDBKey = "Lang3";
				else if(strLocale.contains("e4")) strLocaleDBKey = "Lang4";
				else if(strLocale.contains("e5")) strLocaleDBKey = "Lang5";
				else if(strLocale.contains("e6")) strLocaleDBKey = "Lang6";
				
				String colName = "";
				
				// The second segment picks the column: Full gives, for example, EnFull, and any
				// other value gives EnShort. A one-segment code fails here and ends in the catch.
				if(codeBits[1].equals("Full")) {
					colName = strLocaleDBKey + "Full";
				} else {
					colName = strLocaleDBKey + "Short";
				}
				
				String dicReturn = BaseRedisDataUtil.getDicElement(key, domainID, colName);
				
				// A blank term falls back to the key, so a missing term shows its key rather than
				// the default text.
				if(StringUtils.isNoneBlank(dicReturn)) {
					returnedMessage = dicReturn;
				} else {
					returnedMessage = key;
				}
			} else if(code.contains("CONFIG")) {
				// Unlike the branch above, this tests the whole code for CONFIG. A blank value
				// leaves the default text.
				String configReturn = BaseRedisDataUtil.getBaseConfig(key, domainID);
				
				if(StringUtils.isNoneBlank(configReturn)) {
					returnedMessage = configReturn;
				}
			} else {
				// cacheMillis starts at -1 and is never changed in this class, so lookups take the
				// merged properties for the locale.
				if (this.cacheMillis >= 0) {
					// basename 별 속성 파일에서 조회
					for (String basename : this.basenames) {
						List<String> filenames = calculateAllFilenames(basename, locale);
						for (String filename : filenames) {
							PropertiesHolder propHolder = getProperties(filename);
							String result = propHolder.getProperty(code);
							// Every file is scanned, and a later match overwrites an earlier one.
							if (result != null) {
								returnedMessage = result;
							}
						}
					}
				} else { 
					PropertiesHolder propHolder = getMergedProperties(locale);
					String result = propHolder.getProperty(code);
					if (result != null) {
						returnedMessage = result;
					}
				}
			}
		} catch(Exception e) {
			// Reached by any failure, such as a null code. The default No message found. text is
			// returned.
			LOGGER.error("ReloadableResource", e);
		}

		return returnedMessage;
	}
}
