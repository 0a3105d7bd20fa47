/*
 * Decides whether a user may use a licensed service and which business modules their session may
 * show. checkLicense reads the user's cached state from the shared store and runs only the checks
 * that state has not yet passed: user count, then domain, then expiry date. checkUserCount and
 * checkExPeriodCheck store state 1 or 0, and checkPeriod stores 3. Failures also store a limit
 * code that later calls turn into a result. getAssignedBizSection runs checkLicense on each
 * optional license and writes the allowed modules into the session.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.base.Enums;
import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Framework License 
 */
public class LicenseBizHelper extends LicenseHelper {

	/**
	 * Logs under the parent class's name, not this class's.
	 */
	private static Logger LOGGER = LogManager.getLogger(LicenseHelper.class);
	
	/**
	 * Holds the per-user "LICENSE_..._LicenseState" values that checkLicense reads and the check
	 * methods write through setUserLicenseState.
	 */
	private static RedisShardsUtil instance = RedisShardsUtil.getInstance();
	
	/**
	 * Read once at class load: "N" forces domain "0" in checkLicense, "Y" adds domainID to the
	 * queries, and any other value does neither.
	 */
	private static final String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");
	
	/**
	 * 라이선스 체크. 
	 * 서비스 운영일자 체크, 서비스 Domain 사용자 수 체크, 서비스별 Sub Domain 체크. 
	 * @param pURL
	 * @param pUserCode
	 * @param pDomainID
	 * @param pDomainUrl
	 * @param pLicSeq : 라이선스 일련번호
	 * @param bOpt : 추가 라이선스 체크여부
	 * @return Enums.LicenseConfirmCode
	 * @throws Exception
	 */
	public static Enums.LicenseConfirmCode checkLicense(String pURL, String pUserCode, String pDomainID, String pDomainUrl, String pLicSeq, boolean bOpt) throws Exception{
		
		if(isSaaS.equalsIgnoreCase("N")) {
			pDomainID = "0";
		}
		
		// With domain "0", user "u1" and sequence "3", licKey is "0_3" and stateKey is
		// "LICENSE_0_3_u1_LicenseState", the key setUserLicenseState writes.
		String licKey = new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString();		
		String stateKey = new StringBuilder().append("LICENSE_").append(licKey).append("_").append(pUserCode).append("_LicenseState").toString();
		
		// The state string is parsed here before the null checks, so it is read even when no check
		// will run.
		int userState = BaseStringUtil.parseInt(instance.get(stateKey));
		
		// When BaseStringUtil.isNull reports either the user code or the domain ID, no check runs
		// and LicenseConfirm is returned.
		if((!BaseStringUtil.isNull(pUserCode) && !BaseStringUtil.isNull(pDomainID))){
			//userState State : 0 > 라이선스 체크 Fail
			//userState State : 1 > 라이선스 체크 Pass
			//userState State : 2 이상 > 도메인 체크 생략
			//userState State : 3 > 기간 체크 완료
			
			if(!instance.containsKey(stateKey) || userState < 3) {
				
				// A stored state means an earlier call already ran; a recorded limit code from
				// that call is returned before anything is recounted.
				if(instance.containsKey(stateKey)){
					Enums.LicenseLimitCode limitCode = getUserLicenseLimitPoint(pUserCode, new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString());
					
					if(limitCode == Enums.LicenseLimitCode.LIUCOver)
						return Enums.LicenseConfirmCode.UserCountLimit;
					else if(limitCode == Enums.LicenseLimitCode.LIExUPExpired)
						return Enums.LicenseConfirmCode.PeriodLimit;
				}
				
				//라이선스 사용자 수 체크
				if(!checkUserCount(pUserCode, pDomainID, pDomainUrl, pLicSeq, bOpt)) {
					Enums.LicenseLimitCode limitCode = getUserLicenseLimitPoint(pUserCode, new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString());
					
					if(limitCode == Enums.LicenseLimitCode.LIUCOver)
						return Enums.LicenseConfirmCode.UserCountLimit;
					else if(limitCode == Enums.LicenseLimitCode.LIExUPExpired)
						return Enums.LicenseConfirmCode.PeriodLimit;
				}
				
				//라이선스 도메인 체크
				if(!bOpt && userState < 2) {
					if(!checkDomain(pURL, pUserCode, pDomainID, pDomainUrl)) 
						return Enums.LicenseConfirmCode.UnConfirmedDomain;
				}
				
				//라이선스 기간 체크
				if(userState < 3) {		
					if(!checkPeriod(pUserCode, pDomainID, pDomainUrl, pLicSeq))
						return Enums.LicenseConfirmCode.PeriodExpiration;
				}
			}
		}
		
		return Enums.LicenseConfirmCode.LicenseConfirm;
	}

	
	/**
	 * 라이선스 사용자 수 체크
	 * @param pUserCode
	 * @param pDomainID
	 * @param pDomainUrl
	 * @return Boolean
	 */
	@SuppressWarnings("unchecked")
	private static boolean checkUserCount(String pUserCode, String pDomainID, String pDomainUrl, String pLicSeq, boolean bOpt) {
		boolean isValidLicense = false;
		
		try {
			// A missing value becomes 0 through nullToZero, so with both counts missing no user
			// fits and the extra-count branch never applies.
			String LIC_USERCOUNT = getDecryptedProperty(getLicenseInfo("LicUserCount", pDomainID, pLicSeq), pDomainUrl, "LIUC");
			String LIC_EXUSERCOUNT = getDecryptedProperty(getLicenseInfo("LicExUserCount", pDomainID, pLicSeq), pDomainUrl, "LIExUC");
			
			int userSortSeq = 0;
			
			int serviceCount = Integer.parseInt(BaseStringUtil.nullToZero(LIC_USERCOUNT));
			int exServiceCount = Integer.parseInt(BaseStringUtil.nullToZero(LIC_EXUSERCOUNT));
			
			Hashtable<String, Integer> licenseSortKey = new Hashtable<String, Integer>();
			CoviMap params;
			
			String licKey = new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString();

			
			// The user-to-rank map is built from one query per licKey and cached, so later users
			// reuse it.
			if(!isLicenseSortKey(licKey))
			{
				params = new CoviMap();
				
				if(isSaaS.equalsIgnoreCase("Y")) {
					params.put("domainID", pDomainID);
				}
				
				params.put("licSeq", pLicSeq);
				params.put("isOpt", bOpt ? "Y" : "N");
				
				CoviList userSortList = getCoviMapperOne().list("framework.license.selectAllUserSortSeq", params);				
				
				for(Object obj : userSortList)
				{
					CoviMap sortMap = (CoviMap)obj;
					licenseSortKey.put(sortMap.getString("UserCode"), sortMap.getInt("SortSeq"));
				}
				
				putLicenseSortKey(licKey, licenseSortKey);
			}
			else
			{
				licenseSortKey = getLicenseSortKey(licKey);
			}
			
			if(licenseSortKey.containsKey(pUserCode))
			{
				userSortSeq = licenseSortKey.get(pUserCode);
			}

			// A user not in the map, or ranked past both counts, is looked up again alone, and the
			// fresh rank replaces the cached one in this map.
			if (!licenseSortKey.containsKey(pUserCode) || userSortSeq > serviceCount+exServiceCount)
			{				
				params = new CoviMap();
				params.put("userCode", pUserCode);
				
				if(isSaaS.equalsIgnoreCase("Y")) {
					params.put("domainID", pDomainID);
				}

				params.put("licSeq", pLicSeq);
				params.put("isOpt", bOpt ? "Y" : "N");
				userSortSeq = (int)getCoviMapperOne().getNumber("framework.license.selectUserSortSeq", params);
				
				licenseSortKey.put(pUserCode, userSortSeq);
			}
			
			
			// With 10 regular and 5 extra seats: rank 8 passes with state 1, rank 12 goes to the
			// extra-period check, and rank 16 fails.
			if (userSortSeq <= serviceCount)	
			{
				isValidLicense = true;
				
				setUserLicenseState(pUserCode,licKey, 1);
			}
			else if (userSortSeq <= serviceCount+exServiceCount)
			{				
				isValidLicense = checkExPeriodCheck(pUserCode, pDomainID, pDomainUrl, pLicSeq);
			}
			else
			{			
				isValidLicense = false;
				// The rank is kept in the session so later code can show how far over the limit
				// the user is.
				SessionHelper.setSession("UR_SortSeq", String.valueOf(userSortSeq)); 
				setUserLicenseState(pUserCode,licKey,0);
				setUserLicenseLimitPoint(pUserCode,licKey, Enums.LicenseLimitCode.LIUCOver);
			
				sendLicenseMailDaily(pDomainID, "LIUCOver", String.format("[%s]님이 라이선스 사용 수량을 초과(%s/정식(%s)+임시(%s)) 하였습니다.<br />라이선스를 갱신하여 주십시요.<br /><br /><font color='red'>※ 라이선스 수량을 초과한 사용자들은 로그인이 제한됩니니다.</font>", pUserCode, userSortSeq, serviceCount, exServiceCount));	
			}		

		} catch(Exception e) {
			LOGGER.error("서비스 사용자 수 라이선스 체크 중 에러가 발생하였습니다:" + pDomainID + ":" + pUserCode, e);
		}
		
		return isValidLicense;
	}
	
	
	
	/**
	 * 서비스 임시 사용기간 라이선스 체크
	 * @param pUserCode
	 * @param pDomainID
	 * @param pDomainUrl
	 * @return Boolean
	 */
	private static boolean checkExPeriodCheck(String pUserCode, String pDomainID, String pDomainUrl, String pLicSeq) {
		
		boolean isValidLicense = false;
		
		try 
		{
			
			// The extra seats are valid until this decrypted date; checkPeriod uses LicExpireDate
			// instead.
			String LIC_EX1DATE = getDecryptedProperty(getLicenseInfo("LicEx1Date", pDomainID, pLicSeq), pDomainUrl, "LIEx1UP");
			
			String licKey = new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString();;
			
			String nowDate = BaseDateHelper.getCurrentDay("yyyyMMdd");

			// A missing date becomes "00000000", which sorts before any real date, so the check
			// goes straight to the grace window.
			String notifyDate = BaseStringUtil.replaceNull(LIC_EX1DATE, "00000000") ;
			String periodDate = BaseDateHelper.getAddDate(notifyDate, "yyyyMMdd", 14, 5);
			
			// Same-width yyyyMMdd strings compare in date order, so compareTo needs no date
			// parsing.
			int nofifyCompare = nowDate.compareTo(notifyDate);
			int periodCompare = nowDate.compareTo(periodDate);
			
			// Up to and including the stored date the user passes silently; after it, a mail is
			// sent while within the window from getAddDate with offset 14.
			if (nofifyCompare <= 0)
			{
				isValidLicense = true;
				
				setUserLicenseState(pUserCode, licKey, 1);
			}
			else if (periodCompare <= 0) //14일 이내 일경우 알림
			{
				isValidLicense = true;
				
				setUserLicenseState(pUserCode, licKey, 1);
				
				sendLicenseMailDaily(pDomainID, "LIExUPExpired", String.format("제품의 임시 사용기간 라이선스가 %s일로 만료되었습니다. <br />14일 이내로 임시 라이선스를 갱신 하십시요.<br /><br /><font color='red'>※ 기간내 라이선스 미갱신시 임시 라이선스를 사용하는 사용자들은 서비스 이용이 제한됩니다.</font>", LIC_EX1DATE));
			}
			else
			{
				// Past the window the user gets state 0 and LIExUPExpired, which checkLicense
				// later returns as PeriodLimit.
				isValidLicense = false; 
				setUserLicenseState(pUserCode,licKey,0);						
				setUserLicenseLimitPoint(pUserCode,licKey, Enums.LicenseLimitCode.LIExUPExpired);
			}
		}
		catch (Exception e) {
			LOGGER.error("서비스 임시 기간 라이선스 체크 중 에러가 발생하였습니다", e);
		}
		
		return isValidLicense;
	}

	/**
	 * 서비스 기간 라이선스 체크
	 * @param pUserCode
	 * @param pDomainID
	 * @param pDomainUrl
	 * @return Boolean
	 */
	private static boolean checkPeriod(String pUserCode, String pDomainID, String pDomainUrl, String pLicSeq) {
		
		boolean isValidLicense = false;
		
		try 
		{
			String LIC_EXPIRED = getDecryptedProperty(getLicenseInfo("LicExpireDate", pDomainID, pLicSeq), pDomainUrl, "LIUP");
			
			String licKey = new StringBuilder().append(pDomainID).append("_").append(pLicSeq).toString();
			
			String nowDate = BaseDateHelper.getCurrentDay("yyyyMMdd");

			String notifyDate = BaseStringUtil.replaceNull(LIC_EXPIRED, "00000000") ;
			String periodDate = BaseDateHelper.getAddDate(notifyDate, "yyyyMMdd", 14, 5);
			
			int nofifyCompare = nowDate.compareTo(notifyDate);
			int periodCompare = nowDate.compareTo(periodDate);
			
			
			// A pass stores state 3, so later checkLicense calls skip every check for this user
			// and license.
			if (nofifyCompare <= 0)
			{
				isValidLicense = true;
				
				setUserLicenseState(pUserCode, licKey, 3);
			}
			else if (periodCompare <= 0) //14일 이내 일경우 알림
			{
				isValidLicense = true;
				
				setUserLicenseState(pUserCode, licKey, 3);
				
				sendLicenseMailDaily(pDomainID, "LIUPExpired", String.format("제품의 정식 사용기간 라이선스가 %s일로 만료되었습니다. <br />14일 이내로 라이선스를 갱신 하십시요.<br /><br /><font color='red'>※ 기간내 라이선스 미갱신시 모든 사용자의 서비스 이용이 제한됩니다.</font>", notifyDate));
			}
		}
		catch (Exception e) {
			LOGGER.error("서비스 기간 라이선스 체크 중 에러가 발생하였습니다", e);
		}
		
		return isValidLicense;
	}


	/**
	 * 라이센스 구분을 위한 기본값 정의
	 * @return list[]
	 */
	public static String[] getLicenseBizSection() {
		// Modules named here are sold separately; any other BizSection code is given to every
		// user.
		return BaseStringUtil.toTokenArray(PropertiesUtil.getSecurityProperties().getProperty("license.bizsection.module", "Account|Approval|Attend|Collab|Mail|Webhard"), "|");		
	}

	/**
	 * 사용자별 할당되는 모듈 정보를 세션에 저장
	 * @param usrId
	 */
	@SuppressWarnings("unchecked")
	public static void getAssignedBizSection(String usrId, String domainID, String domainUrl, String isManage) {
 		
		List<String> assingedOptLicArr = new ArrayList<String>();
 		 		
 		try { 	 			
 			CoviMap params = new CoviMap();
 			params.put("domainID", domainID);
 			params.put("userCode", usrId);
 			
 			CoviList userOptList = getCoviMapperOne().list("framework.license.selectLicenseUserOptList", params); 			

 			// Each optional license is checked with bOpt true and an empty URL, so domain checks
 			// are skipped; only confirmed sequences reach the module query.
 			for(int i=0; i<userOptList.size(); i++) {
 				String optLicSeq = ((CoviMap)userOptList.get(i)).getString("LicSeq");
 				if(checkLicense("", usrId,domainID, domainUrl, optLicSeq, true).equals(Enums.LicenseConfirmCode.LicenseConfirm)) {
 					assingedOptLicArr.add(optLicSeq);
 				}
 			}
 			
 		}
 		catch (Exception e) {
 			LOGGER.error("서비스 기간 라이선스 체크 중 에러가 발생하였습니다", e);
 		}
 		
 	
 		CoviMap params = new CoviMap();
 		params.put("userCode", usrId); 		 		
 		params.put("DomainID", domainID); 		 		
 		params.put("assingedOptLicArr", assingedOptLicArr);
 		params.put("isManage", isManage);
 		
 		List<String> myAssModule = new ArrayList<String>();
 		
 		try {
 			CoviList assignedModule= getCoviMapperOne().list("framework.license.selectAssignedModule", params);
 			 			
 			CoviList bizData = BaseRedisDataUtil.getBaseCode("BizSection", "0"); 			
 			String[] licBizData = getLicenseBizSection(); 			
 			
 			// An empty module list gives the user only "Common".
 			if (licBizData == null || licBizData.length == 0)
 			{
 				myAssModule.add("Common");
 			}
 			else
 			{
 				for(int i=0; i < bizData.size(); i++)
 				{ 			 				
 					String bizStr = bizData.getMap(i).getString("Code"); 
 					// Base codes outside the licensed list are added without a license check.
 					if (!bizStr.equals("") && !Arrays.asList(licBizData).contains(bizStr)){
 						myAssModule.add(bizStr); 
 					}
 				}
 				
 				for(int i=0; i < assignedModule.size(); i++)
 				{
 					if (assignedModule.getMap(i) != null) {
 						String licModule = BaseStringUtil.replaceNull(assignedModule.getMap(i).get("LicModule"), "");
 						if (!licModule.equals("")) {
 							// LicModule is stored encrypted and decrypts to a "|"-separated list,
 							// so one license row can add several modules.
 							licModule = PropertiesUtil.getDecryptedProperty(licModule);
 							myAssModule.addAll(Arrays.asList(BaseStringUtil.toTokenArray(licModule, "|")));
 						}
 					}
 				}
 			}
 			//메일 연동기능 비활성화시 Mail 라이선스를 부여받은 사용자라도 사용정보에 Mail 삭제 요청
 			if(SessionHelper.getSession("UR_UseMailConnect").equals("N")) myAssModule.remove("Mail");
 			
 			// Duplicates are kept; the session gets the modules joined by "|".
 			SessionHelper.setSession("UR_AssignedBizSection",String.join("|", myAssModule));
 			
 			
 		} catch (Exception e) { 			
 			// On failure the session still gets the modules collected so far, which may be none.
 			SessionHelper.setSession("UR_AssignedBizSection",String.join("|", myAssModule));
 			e.printStackTrace(); 			
 		}
 	}
}
