/*
 * Decides whether a user may be served under the license terms and caches each step of that
 * decision in Redis under keys such as LICENSE_<domain>_<user>_LicenseState and _LicenseCheck.
 * checkLicense drives the flow. A user with no state is first checked against the licensed user
 * count, which covers regular plus temporary seats ranked by a per-domain sort sequence held in a
 * static in-memory table. The user is then checked against the allowed host names and finally
 * against the expiry date, with the stored state rising to 1, 2 and then 3. License values come
 * from a Redis JSON cache that is filled from the database on a miss, and they are decrypted with
 * a key built from the domain URL and an item code. Refusals and grace-period conditions queue at
 * most one HTML alert per domain, type and day in a static list that callers drain with
 * getLicenseMaliDailyList.
 */
package egovframework.baseframework.util;

import egovframework.baseframework.base.Enums;
import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.data.CoviMapperOne;
import egovframework.baseframework.data.CoviSelectSet;
import egovframework.baseframework.sec.PBE;

import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean so that registerInstance can copy the injected mapper into a static
 * field. Every static method that queries the database depends on that having happened first.
 */
@Component
public class LicenseHelper {
    @Resource(name="coviMapperOne")
    private CoviMapperOne coviMapperOneBean;
    /**
     * Static copy of the injected mapper, so static callers can run queries. It stays null until
     * registerInstance runs.
     */
    private static CoviMapperOne coviMapperOne;

    /**
     * Runs once after injection and publishes the bean to the static field.
     */
    @PostConstruct
    public void registerInstance() {
        coviMapperOne = coviMapperOneBean;
    }

    private static Logger LOGGER = LogManager.getLogger(LicenseHelper.class);

    /*Suffix*/
    public static final String SUF_LIC_INFO = "_LicenseInfo";
    /**
     * These suffixes complete the Redis keys. The state key holds the step reached (0 to 3), the
     * check key holds a LicenseLimitCode value, the info key holds the cached license row as JSON,
     * and the mail key marks a daily alert as already queued.
     */
    public static final String SUF_LIC_STATE = "_LicenseState";
    public static final String SUF_LIC_CHECK = "_LicenseCheck";
    public static final String SUF_LIC_MAIL = "_LicenseDailyMail";

    /**
     * Maps each domain ID to a table of user code to sort sequence. checkUserCount fills it lazily
     * from the database, and resetLicenseSortKey drops a domain's entry.
     */
    private static Hashtable<String, Hashtable<String, Integer>> licenseSortKeyByDomain = new Hashtable<>();

    /**
     * Pending alert mails. sendLicenseMailDaily appends to the end and getLicenseMaliDailyList
     * removes from the head, so mails leave in the order they were queued.
     */
    private static CoviList clMailQueue = new CoviList();

    /**
     * coviMapperOne Return
     * @return
     */
    public static CoviMapperOne getCoviMapperOne() {
        // Returns null if registerInstance has not yet run.
        return coviMapperOne;
    }


    /**
     * Keys are domain IDs, matching the keys checkUserCount uses when it loads ranks.
     */
    public static boolean isLicenseSortKey(String key) { return licenseSortKeyByDomain.containsKey(key); }
    public static Hashtable<String, Integer> getLicenseSortKey(String key) { return licenseSortKeyByDomain.get(key); }
    public static void putLicenseSortKey(String key, Hashtable<String, Integer> val) { licenseSortKeyByDomain.put(key, val); }

    /**
     * 사용자 라이선스 적용 여부 확인을 위한 User Code, Domain Code 전달 받음
     */
    public static Enums.LicenseConfirmCode checkLicense(String pURL, String pUserCode, String pDomainID, String pDomainUrl) throws Exception {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();

        // A non-SaaS install puts every user under domain 0, matching the keys built by
        // getLicenseInfo and resetUserLicenseCheck.
        String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");
        if(isSaaS.equalsIgnoreCase("N"))
            pDomainID = "0";

        // The state key holds 0 (refused), 1 (count passed), 2 (domain passed) or 3 (period
        // passed). For example, domain 5 and user U1 give LICENSE_5_U1_LicenseState.
        String stateKey = "LICENSE_" + pDomainID + "_" + pUserCode + SUF_LIC_STATE;

        // A blank user or domain skips every check and returns LicenseConfirm.
        if(!BaseStringUtil.isNull(pUserCode) && !BaseStringUtil.isNull(pDomainID)) {
            /*라이선스 점검 상태가 없거나 3 미만인 경우(점검 미완료) 진행*/
            if (!instance.containsKey(stateKey) || BaseStringUtil.parseInt(instance.get(stateKey)) < 3) {
                /*점검할 라이선스 상태가 없는 경우 라이선스 적용 가능 수량 초과 여부 확인*/
                if (!instance.containsKey(stateKey)) {
                    /*라이선스 적용 가능 수량 초과 여부 확인*/
                    if (!LicenseHelper.checkUserCount(pUserCode, pDomainID, pDomainUrl)) {
                        /*라이선수 적용내용 확인*/
                        Enums.LicenseLimitCode limitCode = LicenseHelper.getUserLicenseLimitPoint(pUserCode, pDomainID);
                        // When checkUserCount returns false, the limit code it stored picks the
                        // refusal. Any other code falls through to the domain and period steps.
                        if(limitCode == Enums.LicenseLimitCode.LIUCOver) {
                            return Enums.LicenseConfirmCode.UserCountLimit;
                        } else if(limitCode == Enums.LicenseLimitCode.LIExUPExpired) {
                            return Enums.LicenseConfirmCode.PeriodLimit;
                        }
                    }
                } else {
                	/*라이선스 적용 가능 수량 초과 결과 확인*/
                	/*라이선수 적용내용 확인*/
                    Enums.LicenseLimitCode limitCode = LicenseHelper.getUserLicenseLimitPoint(pUserCode, pDomainID);
                    // A state already exists but is below 3, so the user was counted on an earlier
                    // call. Only the stored limit code is consulted here, and the user is not
                    // recounted.
                    if(limitCode == Enums.LicenseLimitCode.LIUCOver) {
                        return Enums.LicenseConfirmCode.UserCountLimit;
                    } else if(limitCode == Enums.LicenseLimitCode.LIExUPExpired) {
                        return Enums.LicenseConfirmCode.PeriodLimit;
                    }
                }

                /*라이선스 도메인 적용 여부 확인*/
                /*라이선스 도메인을 적용해야 하는 경우:1 - 라이선스 도메인 이슈시 사용자 적용하지 않음 */
                if(BaseStringUtil.parseInt(instance.get(stateKey)) == 1 && !LicenseHelper.checkDomain(pURL, pUserCode, pDomainID, pDomainUrl)) {
                    // The host check runs only while the state is exactly 1. Once checkDomain
                    // raises it to 2, the host check is not repeated.
                    return Enums.LicenseConfirmCode.UnConfirmedDomain;
                }

                /*라이선스 사용 기간 적용 여부 확인*/
                if(BaseStringUtil.parseInt(instance.get(stateKey)) < 3 && !LicenseHelper.checkPeriod(pUserCode, pDomainID, pDomainUrl)) {
                    // The state is re-read because checkDomain may have just raised it. Success in
                    // checkPeriod sets 3, after which later calls go straight to LicenseConfirm.
                    return Enums.LicenseConfirmCode.PeriodExpiration;
                }
            }
        }

        return Enums.LicenseConfirmCode.LicenseConfirm;
    }

    /**
     * 라이선스 적용 수량 여부 확인
     *
     * @param pUserCode
     * @return
     */
    private static boolean checkUserCount(String pUserCode, String pDomainID, String pDomainUrl) {
        // Returns true when the user's rank fits within the seats. The user's cached state and
        // limit code are cleared first, so only this run's outcome remains.
        boolean isValidLicense = false;
        RedisShardsUtil instance = RedisShardsUtil.getInstance();
        try {
            String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");

            // Seat counts are stored encrypted. The domain URL and the item code form the
            // decryption key.
            String LIC_USERCOUNT = LicenseHelper.getDecryptedProperty(LicenseHelper.getLicenseInfo("LicUserCount", pDomainID), pDomainUrl, "LIUC");
            String LIC_EXUSERCOUNT = LicenseHelper.getDecryptedProperty(LicenseHelper.getLicenseInfo("LicExUserCount", pDomainID), pDomainUrl, "LIExUC");

            int userSortSeq = 0;
            // A missing count becomes 0. A decrypted value that is not numeric throws
            // NumberFormatException, which is caught below and yields false.
            int serviceCount = Integer.parseInt(BaseStringUtil.nullToZero(LIC_USERCOUNT));
            int exServiceCount = Integer.parseInt(BaseStringUtil.nullToZero(LIC_EXUSERCOUNT));

            /*라이선스 점검 확인 REDIS 초기화 - 점검: 라이선스 적용 여부 및 적용수량 정보*/
            instance.remove("LICENSE_" + pDomainID + "_" + pUserCode + SUF_LIC_STATE);
            instance.remove("LICENSE_" + pDomainID + "_" + pUserCode + SUF_LIC_CHECK);

            /*라이선스 적용 순번 인덱스*/
            Hashtable<String, Integer> licenseSortKey = new Hashtable<>();
            // The first call for a domain loads every user's rank into a new table, filtered by
            // domain only in SaaS mode, and caches it. Later calls reuse the cached table.
            if(!licenseSortKeyByDomain.containsKey(pDomainID)) {
                CoviMap params = new CoviMap();
                if(isSaaS.equalsIgnoreCase("Y"))
                    params.put("domainID", pDomainID);
                /*라이선스 순번 조회*/
                CoviList userSortList = coviMapperOne.list("framework.license.selectAllUserSortSeq", params);
                for(Object obj : userSortList) {
                    CoviMap sortMap = (CoviMap) obj;
                    licenseSortKey.put(sortMap.getString("UserCode"), sortMap.getInt("SortSeq"));
                }
                licenseSortKeyByDomain.put(pDomainID, licenseSortKey);
            } else {
                licenseSortKey = licenseSortKeyByDomain.get(pDomainID);
            }
            // userSortSeq stays 0 for a user who is missing from the table until the lookup below.
            if(licenseSortKey.containsKey(pUserCode)) userSortSeq = licenseSortKey.get(pUserCode);
            /*라이선스 적용 조건 확인 setting HashTable에 기록되어 있지 않거나, 라이선스 수량을 초과한 경우에만 Setting*/
            if(!licenseSortKey.containsKey(pUserCode) || userSortSeq > serviceCount + exServiceCount) {
                // A user who is absent from the table, or ranked beyond all seats, is re-queried
                // individually because the cached rank may be stale. For example, with 10 regular
                // and 5 temporary seats, a cached rank of 16 triggers this query.
                CoviMap params = new CoviMap();
                params.put("userCode", pUserCode);
                if(isSaaS.equalsIgnoreCase("Y"))
                    params.put("domainID", pDomainID);
                // The returned number is narrowed to int and written back into the shared domain
                // table.
                userSortSeq = (int) coviMapperOne.getNumber("framework.license.selectUserSortSeq", params);
                licenseSortKey.put(pUserCode, userSortSeq);
            }


            /*1. 사용자의 순번을 정식 라이선스 수량과 체크하여 정식 라이선스 순번에 있다면 라이선선스 적용
             *  1-1. 정식 라이선스 순번 외의 사용자는 임시 라이선스 여부에 따라 2단계 체크 진행
             *  1-2. 임시 라이선스 순번 외의 사용자가 임시 라이선스 순번과 비교하여 라이선스 적용을 하지 않음.
             */
            if(userSortSeq <= serviceCount) {
                // With 10 regular and 5 temporary seats: rank 7 gets state 1 here, rank 12 goes to
                // the temporary-period check, and rank 16 is refused below.
                isValidLicense = true;
                /*라이선스 기본 점검 완료 상태 등록*/
                setUserLicenseState(pUserCode, pDomainID, 1);
            } else if(userSortSeq <= serviceCount + exServiceCount) {
                /*임시 사용기간 체크*/
                isValidLicense = checkExPeriodCheck(pUserCode, pDomainID, pDomainUrl);
            } else {
                /*라이선스 적용 제외 세션 Setting*/
                isValidLicense = false;
                // The rank is stored in the session only in the refused case.
                SessionHelper.setSession("UR_SortSeq", String.valueOf(userSortSeq));
                /*라이선스 기본 적용 여부 및 수량 초과 상태 Setting*/
                setUserLicenseState(pUserCode, pDomainID, 0);
                // This limit code lets later checkLicense calls return UserCountLimit without
                // recounting the user.
                setUserLicenseLimitPoint(pUserCode, pDomainID, Enums.LicenseLimitCode.LIUCOver);
                /*관리자용 일별 알림 메일 처리*/
                sendLicenseMailDaily(pDomainID, "LIUCOver", String.format("[%s]님이 라이선스 사용 수량을 초과(%s/정식(%s)+임시(%s)) 하였습니다.<br />라이선스를 갱신하여 주십시요.<br /><br /><font color='red'>※ 라이선스 수량을 초과한 사용자들은 로그인이 제한됩니니다.</font>", pUserCode, userSortSeq, serviceCount, exServiceCount));
            }
        } catch(Exception e) {
            // Any failure is logged and yields false.
            LOGGER.error("서비스 사용자 수 라이선스 체크 중 에러가 발생하였습니다:" + pDomainID + ":" + pUserCode, e);
        }

        return isValidLicense;
    }

    /**
     * 임시 사용기간 체크
     * @param pUserCode
     * @param pDomainID
     * @param pDomainUrl
     * @return
     */
    private static boolean checkExPeriodCheck(String pUserCode, String pDomainID, String pDomainUrl) {
        // A temporary seat is valid up to the temporary end date and for 14 more days after it,
        // with a daily alert during those days. After that the user is refused with state 0 and
        // the LIExUPExpired code.
        boolean isValidLicense = false;
        try {
            String LIC_EX1DATE = LicenseHelper.getDecryptedProperty(LicenseHelper.getLicenseInfo("LicEx1Date", pDomainID), pDomainUrl, "LIEx1UP");
            String nowDate = BaseDateHelper.getCurrentDay("yyyyMMdd");

            // A missing date becomes 00000000, which sorts before any real yyyyMMdd date, so the
            // user counts as past the end date.
            String notifyDate = BaseStringUtil.replaceNull(LIC_EX1DATE, "00000000");
            String periodDate = BaseDateHelper.getAddDate(notifyDate, "yyyyMMdd", 14, Calendar.DATE);

            /*일정 비교 기준(현재 날짜가 기준 날짜와 비교) - equals : 0, before : -1, after : 1*/
            int nofifyCompare = nowDate.compareTo(notifyDate);
            // Plain string comparison works because both dates are fixed-width yyyyMMdd. For
            // example, an end date 5 days ago puts now after notifyDate but before periodDate, so
            // the grace branch applies.
            int periodCompare = nowDate.compareTo(periodDate);

            /*임시 사용기간 안에 있는 경우*/
            if (nofifyCompare <= 0) {
                // If the end date is today or later, the seat is allowed.
                isValidLicense = true;
                setUserLicenseState(pUserCode, pDomainID, 1);
            } else {
                /*임시 사용기간은 지났지만 14일 Period 기간 안에 있는 경우 알림 메일 발송*/
                if (periodCompare <= 0) {
                    isValidLicense = true;
                    setUserLicenseState(pUserCode, pDomainID, 1);
                    // During the grace days the seat is still allowed, and an alert is queued at
                    // most once per day.
                    sendLicenseMailDaily(pDomainID, "LIExUPExpired", String.format("제품의 임시 사용기간 라이선스가 %s일로 만료되었습니다. <br />14일 이내로 임시 라이선스를 갱신 하십시요.<br /><br /><font color='red'>※ 기간내 라이선스 미갱신시 임시 라이선스를 사용하는 사용자들은 서비스 이용이 제한됩니다.</font>", LIC_EX1DATE));
                } else {
                    /*임시 라이선스 사용기간이 만료된 경우로 라이선스 적용 불가*/
                    isValidLicense = false;
                    setUserLicenseState(pUserCode, pDomainID, 0);
                    setUserLicenseLimitPoint(pUserCode, pDomainID, Enums.LicenseLimitCode.LIExUPExpired);
                }
            }
        } catch (Exception e) {
            LOGGER.error("서비스 임시 기간 라이선스 체크 중 에러가 발생하였습니다", e);
        }
        return isValidLicense;
    }

    /**
     * 라이선스 도메인 적용 여부 확인
     *
     * @return
     */
    public static boolean checkDomain(String pURL, String pUserCode, String pDomainID, String pDomainUrl) {
        // The licensed host list is separated by "|", and the request URL's host must equal one
        // entry, ignoring case. For example, the list hostA|hostB accepts a URL whose host is
        // HOSTB.
        boolean isValidLicense = false;
        try {
            String LIC_DOMAIN = LicenseHelper.getDecryptedProperty(LicenseHelper.getLicenseInfo("LicDomain", pDomainID), pDomainUrl, "LIUD");

            // A malformed pURL throws MalformedURLException, which is caught below, so the check
            // fails.
            URL url = new URL(pURL);
            String currentDomain = url.getHost();

            // The host localhost passes whatever the license list contains.
            if(!currentDomain.equalsIgnoreCase("localhost")) {
            	String[] domainArr = LIC_DOMAIN.split("\\|");
        		for(String domain : domainArr) {
        			if(currentDomain.equalsIgnoreCase(domain)) {
        				isValidLicense = true;
        				break;
        			}
        		}
            } else {
            	isValidLicense = true;
            }
            /*라이선스 도메인 체크 완료 상태 설정*/
            if(isValidLicense) {
                // Only success raises the state to 2. On failure the state stays at 1, so the
                // domain check repeats on the next checkLicense call.
                setUserLicenseState(pUserCode, pDomainID, 2);
            }
        } catch(Exception e) {
            LOGGER.error("서비스 도메인 라이선스 체크 중 에러가 발생하였습니다", e);
        }

        return isValidLicense;
    }



    /**
     * 라이선스 적용 기간 확인
     *
     * @return
     */
    private static boolean checkPeriod(String pUserCode, String pDomainID, String pDomainUrl) {
        // Uses the same date logic as checkExPeriodCheck, but against the regular expiry date;
        // success or the 14-day grace sets state 3. Past the grace period it returns false without
        // touching the state, so checkLicense answers PeriodExpiration and runs this check again
        // next time.
        boolean isValidLicense = false;
        try {
            /*lic Info에서 Expired Date를 읽어옴. Decrypting */
            String LIC_EXPIRED = LicenseHelper.getDecryptedProperty(LicenseHelper.getLicenseInfo("LicExpireDate", pDomainID), pDomainUrl, "LIUP");
            String nowDate = BaseDateHelper.getCurrentDay("yyyyMMdd");

            String notifyDate = BaseStringUtil.replaceNull(LIC_EXPIRED, "00000000");
            String periodDate = BaseDateHelper.getAddDate(notifyDate, "yyyyMMdd", 14, Calendar.DATE);

            /*일정 비교 기준(현재 날짜가 기준 날짜와 비교) - equals : 0, before : -1, after : 1*/
            int nofifyCompare = nowDate.compareTo(notifyDate);
            int periodCompare = nowDate.compareTo(periodDate);

            /*정식 사용기간 안에 있는 경우*/
            if (nofifyCompare <= 0) {
                isValidLicense = true;
                setUserLicenseState(pUserCode, pDomainID, 3);
            } else {
                /*정식 사용기간은 지났지만 14일 Period 기간 안에 있는 경우 알림 메일 발송*/
                if (periodCompare <= 0) {
                    isValidLicense = true;
                    setUserLicenseState(pUserCode, pDomainID, 3);
                    // The alert cites notifyDate, so a missing date is reported as 00000000.
                    sendLicenseMailDaily(pDomainID, "LIUPExpired", String.format("제품의 정식 사용기간 라이선스가 %s일로 만료되었습니다. <br />14일 이내로 라이선스를 갱신 하십시요.<br /><br /><font color='red'>※ 기간내 라이선스 미갱신시 모든 사용자의 서비스 이용이 제한됩니다.</font>", notifyDate));
                }
            }
        } catch(Exception e) {
            LOGGER.error("서비스 기간 라이선스 체크 중 에러가 발생하였습니다", e);
        }

        return isValidLicense;
    }

    /**
     * 기간 Over 여부 체크
     *
     * @param pPeriod
     * @return
     */
    private static boolean checkPeriodOver(String pPeriod) {
        // Returns true (over) unless today is on or before pPeriod in yyyyMMdd string order. An
        // exception also leaves true.
        boolean isOver = true;
        try {
            String nowDate = BaseDateHelper.getCurrentDay("yyyyMMdd");

            /*일정 비교 기준(현재 날짜가 기준 날짜와 비교) - equals : 0, before : -1, after : 1*/
            int nofifyCompare = nowDate.compareTo(pPeriod);

            /*기간 안에 있는 경우*/
            if (nofifyCompare <= 0) isOver = false;
        } catch(Exception e) {
            LOGGER.error("기간 Over 여부 체크 중 에러가 발생하였습니다", e);
        }

        return isOver;
    }

    /**
     * 관리자 이메일 조회
     *
     * @return
     */
    public static String getLicenseAdmins(String pDomainID) {
        // Reads the ChargerEmail license field. Returns an empty string on failure.
        String adminMail = "";

        try {
            String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");

            if(isSaaS.equalsIgnoreCase("N"))
                pDomainID = "0";

            adminMail = LicenseHelper.getLicenseInfo("ChargerEmail", pDomainID);
        } catch(Exception e) {
            LOGGER.error("관리자 이메일 조회 중 에러가 발생하였습니다", e);
        }

        return adminMail;
    }

    /**
     * 사용자 라이선스 적용 상태 Redis 등록
     *
     * @param pState
     */
    public static void setUserLicenseState(String pUserCode, String pKey, int pState) {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();
        // pKey is normally a domain ID, but resetUserLicenseCheck can use domain_licSeq. A key
        // must be built the same way here to be cleared there.
        instance.save("LICENSE_" + pKey + "_" + pUserCode + SUF_LIC_STATE, String.valueOf(pState));
    }

    /**
     * 사용자 라이선스 제한 사유 Redis 등록
     *
     * @param pLimitCode
     */
    public static void setUserLicenseLimitPoint(String pUserCode, String pKey, Enums.LicenseLimitCode pLimitCode) {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();
        // Stores the enum's numeric value, which getUserLicenseLimitPoint converts back.
        instance.save("LICENSE_" + pKey + "_" + pUserCode + SUF_LIC_CHECK, String.valueOf(pLimitCode.getValue()));
    }

    /**
     * 사용자 라이선스 제한 사유 확인
     *
     * @param pUserCode
     * @param pKey
     * @return
     */
    public static Enums.LicenseLimitCode getUserLicenseLimitPoint(String pUserCode, String pKey) {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();
        // A missing key means no limit was recorded, so the result is NONE.
        if(instance.containsKey("LICENSE_" + pKey + "_" + pUserCode + SUF_LIC_CHECK)) {
            return Enums.LicenseLimitCode.valueOf(BaseStringUtil.parseInt(instance.get("LICENSE_" + pKey + "_" + pUserCode + SUF_LIC_CHECK)));
        } else {
            return Enums.LicenseLimitCode.NONE;
        }
    }

    /**
     * 사용자 코드와 Domain 코드로 라이선스 상태 초기화
     *
     * @param pUserCode
     * @param pDomainID
     */
    public static void resetUserLicenseCheck(String pUserCode, String pDomainID) throws Exception {
        // An empty sequence keeps the plain domain key that checkLicense uses.
        resetUserLicenseCheck(pUserCode, pDomainID, "");
    }

    /**
     * 사용자 코드와 Domain 코드로 라이선스 상태 초기화
     *
     * @param pUserCode
     * @param pDomainID
     */
    public static void resetUserLicenseCheck(String pUserCode, String pDomainID, String pLicSeq) throws Exception {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();
        String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");

        if(isSaaS.equalsIgnoreCase("N"))
            pDomainID = "0";

        String key = pDomainID;

        // pLicSeq must not be null, since equals is called on it. With a sequence, for example
        // domain 5 and sequence 2, the keys become LICENSE_5_2_<user>_LicenseState and the
        // matching check key.
        if(!pLicSeq.equals(""))
            key = pDomainID + "_" + pLicSeq;

        // Removing both keys makes the next checkLicense call rerun every step, starting from the
        // user count.
        instance.remove("LICENSE_" + key + "_" + pUserCode + SUF_LIC_STATE);
        instance.remove("LICENSE_" + key + "_" + pUserCode + SUF_LIC_CHECK);
    }

    /**
     * 메모리에 저장된 라이선스 순번 키 초기화
     *
     * @param pDomainID
     */
    public static void resetLicenseSortKey(String pDomainID) {
        // The next checkUserCount call for this domain reloads all ranks from the database.
        licenseSortKeyByDomain.remove(pDomainID);
    }


    /**
     * 라이선스 알림 메일 일 1회 보냄 (Redis 검사하여 없을 경우)
     * @param pDomainID
     * @param pNotifyType
     * @param pMessage
     */
    public static void sendLicenseMailDaily(String pDomainID, String pNotifyType, String pMessage) {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();

        try {
            // The key includes the yyMMdd day and the notify type, so each domain gets at most one
            // mail per type per day, for example LICENSE_5_<yyMMdd>_LIUCOver_LicenseDailyMail.
            String checkKey = "LICENSE_" + pDomainID + "_" + String.format("%s_%s", BaseDateHelper.getCurrentDay("yyMMdd"), pNotifyType) + SUF_LIC_MAIL;
            if(instance.containsKey(checkKey)) return;

            String mailSubject = "";
            String mailContext = "";
            String title = "";
            // An unrecognised type leaves the subject and title empty.
            switch (pNotifyType) {
                case "LIUCOver":
                    mailSubject = "※라이선스 수량 초과 알림";
                    title = "Unauthorized service user!!";
                    break;
                case "LIUPExpired":
                    mailSubject = "※정식 라이선스 기간 만료 알림";
                    title = "Unauthorized service Period!!";
                    break;
                case "LIExUPExpired":
                    mailSubject = "※임시 라이선스 만료 알림";
                    title = "Unauthorized service Period!!";
                    break;
            }

            mailSubject = String.format("%s (%s)", mailSubject, PropertiesUtil.getGlobalProperties().getProperty("AppName"));

            // The HTML body holds a title bar, the application name with its server URL, the
            // notify type and the message. The server URL comes from per-domain config in SaaS
            // mode and from smart4j.path otherwise.
            mailContext = String.format("<center style='padding:30px 30px 30px 30px'><table width='650' border='0' cellpadding='5' cellspacing='1' bgcolor='#b6b6b6' style='font-size: 12px; font-family: 돋움; color: #313131;'>"
                    + "<tr><td colspan='2' height='50' align='center' bgcolor='#cd0100' style='font-size:20px; font-weight:bold; color:#fff; font-family:Georgia, 'Times New Roman', Times, serif;'>%s</td></tr>"
                    + "<tr><td width='115' height='25' valign='middle' bgcolor='f2f0ec' align='center'><strong>어플리케이션 명칭</strong><br />(AppName)</td><td align='left' valign='middle' bgcolor='#FFFFFF' style='font-size: 14px; font-weight: bold;'>%s</td></tr>"
                    + "<tr><td height='25' valign='middle' bgcolor='f2f0ec' align='center'><strong>라이선스 항목 </strong><br />(License Item)</td><td align='left' valign='middle' bgcolor='#FFFFFF'>%s</td></tr>"
                    + "<tr><td height='25' valign='middle' bgcolor='f2f0ec' align='center'><strong>알림 내용 </strong><br />(Notice)</td><td align='left' valign='middle' bgcolor='#FFFFFF'><br /><span style='line-height:18px;'>%s</span><br /><br /></td></tr></table>"
                    + "<br /><br /><br /><br /><br />위와 같은 라이선스 관련한 문제가 발생 하였거나 발생할 수 있습니다.<br />"
                    + "㈜예시벤더(<a href='http://www.vendor.example' title='예시벤더'>www.vendor.example</a>)에 고객센터에 문의하시기 바랍니다."
                    + "<br /><br /><br /><br /><br /><br /><br /><br /><font color='gray' size='2pt'>이 메일은 하루에 한 번 첫번째 발생시에만 발송됩니다.</font></center>",
                    title,
                    PropertiesUtil.getGlobalProperties().getProperty("AppName") + "["+ (PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "").equals("Y") ? BaseRedisDataUtil.getBaseConfig("PCGWServerURL", pDomainID) : PropertiesUtil.getGlobalProperties().getProperty("smart4j.path")) + "]",
                    pNotifyType,
                    pMessage);

            // The day's marker is saved before the mail is queued. This method only queues the
            // mail; whoever drains clMailQueue does the sending.
            instance.save(checkKey, "1");

            CoviMap mailInfo = new CoviMap();
            mailInfo.put("domainID", pDomainID);
            mailInfo.put("mailSubject", mailSubject);
            mailInfo.put("mailContext", mailContext);

            clMailQueue.add(mailInfo);

        } catch (Exception e) {
            LOGGER.error("라이선스 알림 메일 발송 중 에러가 발생하였습니다", e);
        }
    }

    /**
     * 라이선스 알림 이메일 전송 리스트 획득
     * @return
     */
    public static CoviMap getLicenseMaliDailyList() throws Exception {
        // Null signals an empty queue. Otherwise the oldest mail is removed and returned.
        if(clMailQueue.isEmpty()) return null;

        CoviMap mailInfo = (CoviMap) clMailQueue.get(0);

        clMailQueue.remove(0);

        return mailInfo;
    }

    /**
     * 라이선스 정보 검색
     * @param pKey
     * @param pDomainID
     * @return
     * @throws Exception
     */
    public static String getLicenseInfo(String pKey, String pDomainID) throws Exception { return getLicenseInfo(pKey, pDomainID, null); }

    /**
     * Looks up one license field from the whole license row, read as JSON from Redis or, on a
     * miss, from the database. A non-null pLicSeq selects a per-service row and a separate Redis
     * key.
     */
    public static String getLicenseInfo(String pKey, String pDomainID, String pLicSeq) throws Exception {
        RedisShardsUtil instance = RedisShardsUtil.getInstance();

        String strInfo = "";
        try {
            String isSaaS = PropertiesUtil.getGlobalProperties().getProperty("isSaaS", "");

            if(isSaaS.equalsIgnoreCase("N"))
                pDomainID = "0";

            // For example, domain 5 without a sequence gives LICENSE_5_LicenseInfo, and with
            // sequence 2 gives LICENSE_5_2_LicenseInfo.
            String redisKey = "LICENSE_" + pDomainID + (pLicSeq == null ? "" : "_" + pLicSeq) + SUF_LIC_INFO;

            String strJson = instance.get(redisKey);
            if(BaseStringUtil.isNotNull(strJson)) {
                CoviMap jsonObj = (CoviMap) new ObjectMapper().readValue(strJson, CoviMap.class);
                // A field absent from the cached JSON yields an empty string.
                if(jsonObj.get(pKey) != null) {
                    strInfo = BaseStringUtil.replaceNull(jsonObj.getString(pKey));
                }
            } else {
                CoviMap licenseInfo;
                CoviMap params = new CoviMap();
                params.put("domainID", pDomainID);

                if(pLicSeq == null)
                    licenseInfo = coviMapperOne.select("framework.license.selectLicenseInfo", params);
                else {
                    params.put("licSeq", pLicSeq);
                    licenseInfo = coviMapperOne.select("framework.license.selectLicenseInfoByService", params);
                }
                strInfo = licenseInfo.getString(pKey);

                ObjectMapper mapperObj = new ObjectMapper();
                // The whole row is cached, so later lookups of other fields for the same key come
                // from Redis without a query.
                instance.save(redisKey, mapperObj.writeValueAsString(CoviSelectSet.coviSelectMapJSON(licenseInfo)));
            }
        } catch(Exception e) {
            // Any error is logged and yields an empty string.
            LOGGER.error("라이선스 정보 조회 중 에러가 발생하였습니다." + "[" + pKey + ":" + pDomainID + "]", e);
        }
        return strInfo;
    }


    /**
     * 라이선스 Property로 부터 값을 복호하는 함수
     * (복호 결과가 없으면 원래 값 반환)
     * @param value encrypted 값
     * @return decrypted 값
     */
    public static String getDecryptedProperty(String value, String encKey, String item) {
        // Handles two formats. Values PropertiesUtil marks as encrypted are decoded with a fixed
        // key. All other values are passed through getDecrypt with a key made from encKey and
        // item.
        String propRet = "";

        String propEncKey = "CHANGE_ME_LICENSE_KEY";

        if (StringUtils.isNoneBlank(value) && PropertiesUtil.isEncryptedValue(value)) {
            try {
                propRet = PBE.decode(PropertiesUtil.getInnerEncryptedValue(value), propEncKey);
            } catch (Exception e) {
                LogUtil.getInstance().getLogger(PropertiesUtil.class).error(e.getMessage());
            }
        } else {
            try {
                value = getDecrypt(value, encKey, item);
            } catch (Exception e) {
                LogUtil.getInstance().getLogger(PropertiesUtil.class).error(e.getMessage());
            }
            propRet = value;
        }
        // Only the marked-encrypted branch can fall back to the original value here. In the other
        // branch, value was already replaced by getDecrypt's result, so a failed decode there
        // returns an empty string.
        if(propRet.equals("")) propRet = value;

        return propRet;
    }

    /**
     * 하나의 값을 암호화
     * @param val
     * @return
     */
    public static String getEncrypt(String val, String key, String item) {
        // Empty input gives empty output. The key embeds the domain URL and item, so encrypt and
        // decrypt must use the same pair.
        if(val.equals("")) return "";

        String propEncKey = "CHANGE_ME_LICENSE_KEY_" + key + "_" + item;
        String param = val;

        return PBE.encode(param, propEncKey);
    }

    /**
     * 하나의 값을 복호화
     * @param val
     * @return
     */
    public static String getDecrypt(String val, String key, String item) {
        // Empty input gives empty output. The key is built exactly as in getEncrypt.
        if(val.equals("")) return "";

        String propEncKey = "CHANGE_ME_LICENSE_KEY_" + key + "_" + item;

        String param = "";
        try {
            // A decode failure is logged and leaves param empty.
            param = PBE.decode(val, propEncKey);
        } catch (Exception e) {
            LogUtil.getInstance().getLogger(PropertiesUtil.class).error(e.getMessage());
        }

        return param;
    }
}
