/*
 * Reads a single sign-on token from the coviTok request parameter or the CSJTK cookie, decrypts it
 * with AES, and checks its HMAC signature and its exp claim. Validation reports whether every
 * check passes. getID, getDN and getEN each return one payload claim, and getErrorMessage names
 * the stage that failed. Each public method repeats the same steps and returns false, an empty
 * string or an error text instead of throwing. The key, IV and HMAC secret are read from the
 * security properties and decrypted once, when the object is built.
 */
package egovframework.baseframework.sec;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACVerifier;

import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.util.PropertiesUtil;
import egovframework.baseframework.util.json.JSONParser;

import java.security.Key;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;

public class CoviSSO {
	
	/**
	 * Read and decrypted at construction; each method then fits this key to 16 bytes before use.
	 */
	String aeskey = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.aes.key"));
	String aesiv = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.aes.iv"));
	String hMac = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.hmac.secret"));
	
    public CoviSSO() {}
	
	/** @Method : Validation
	 * @Description : 토큰 검증 유효성 검증 함수  
	 * @param request HttpServletRequest 
	 * @return 검증 결과 true / false 
	 */
	public boolean Validation( HttpServletRequest request ) 
	{
		String token = "";
		byte[] keyBytes=new byte[16];
		Key keySpec;
		String coktoken = "";
		
		// Query-string decoding turns '+' in Base64 text into spaces, so spaces are turned back
		// into '+'; the parameter wins over the cookie when both are present.
		if(!f_NullCheck(request.getParameter("coviTok")).equals("")){
			coktoken = request.getParameter("coviTok").replaceAll(" ","+");
		}else{
			coktoken = getCooiesValue(request);	
		}
		
		// Goes through f_NullCheck, so a missing token, or the text null, ends here with false.
		if(f_NullCheck(coktoken).equals("")) return false;
		
		try {
			//복호화 	
			byte[] b = aeskey.getBytes("UTF-8");
			int len = b.length;
			// Fits the key to 16 bytes for AES-128: a 20-byte key keeps its first 16 bytes, and a
			// 10-byte key is followed by 6 zero bytes.
			if(len > keyBytes.length) len = keyBytes.length;
			System.arraycopy(b,0,keyBytes,0,len);
			SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
			keySpec = seKeySpec;
			// Decoded from Base64 here, and CipherText decodes the result once more before
			// decrypting, so the token must be Base64 text encoded twice.
			byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());	
			token = CipherText(keySpec, aesiv, byteStr);
			// CipherText returns an empty string on any decryption failure, such as a wrong key, a
			// wrong IV or bad padding.
			if(f_NullCheck(token).equals("")) return false;
			
			//복호화 토큰 검증
			JWSObject jwsObject = JWSObject.parse(token);
			JWSVerifier verifier = new MACVerifier(hMac);
			// Fails when the signature does not match the configured secret or the exp claim has
			// passed.
			if(!jwsObject.verify(verifier) || expired(jwsObject)) return false;
			return true;
		} catch ( Exception e ) {
			// Parse, verifier and decoding errors all count as an invalid token.
			return false;
		}
	}

    /**
     * @Method : getID
     * @Description : 토큰에서 사용자 ID를 추출
     * @param request HttpServletRequest 
     * @return 사용자 ID
     */
	public String getID( HttpServletRequest request )
	{
		// Repeats the lookup, decryption and checks of Validation and returns an empty string
		// wherever Validation would return false, then reads the id claim from the payload.
		String token = "";
		byte[] keyBytes=new byte[16];
		Key keySpec;
		CoviMap jsonObj = null;
		String coktoken = "";
		
		if(!f_NullCheck(request.getParameter("coviTok")).equals("")){
			coktoken = request.getParameter("coviTok").replaceAll(" ","+");
		}else{
			coktoken = getCooiesValue(request);
		}
		if(f_NullCheck(coktoken).equals("")) return "";

		try{
			// 복호화
			byte[] b = aeskey.getBytes("UTF-8");
			int len = b.length;
			if(len > keyBytes.length) len = keyBytes.length;
			System.arraycopy(b,0,keyBytes,0,len);
			SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
			keySpec = seKeySpec;
			byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());	
			token = CipherText(keySpec, aesiv, byteStr);
			if(f_NullCheck(token).equals("")) return "";
			
			//복호화 토큰 검증
			JWSObject jwsObject;
			jwsObject = JWSObject.parse(token);
			JWSVerifier verifier = new MACVerifier(hMac);
			if(!jwsObject.verify(verifier) || expired(jwsObject)) return "";

			// ID추출
			token = jwsObject.getPayload().toString();
			JSONParser parser = new JSONParser();
			Object obj = parser.parse( token );
			// If the project's JSONParser yields anything other than a CoviMap, the cast throws
			// and the catch returns an empty string.
			jsonObj = (CoviMap) obj;
			return (String)jsonObj.get("id");
		} catch ( Exception e ) {
			return "";
		}
	}
	
    /**
     * @Method : getDN
     * @Description : 토큰에서 사용자 부서 정보를 추출
     * @param request HttpServletRequest 
     * @return 사용자 전체 부서 정보
     */
	public String getDN( HttpServletRequest request )
	{
		// Same steps as getID, but returns the dncm claim.
		String token = "";
		byte[] keyBytes=new byte[16];
		Key keySpec;
		CoviMap jsonObj = null;
		String coktoken = "";
		
		if(!f_NullCheck(request.getParameter("coviTok")).equals("")){
			coktoken = request.getParameter("coviTok").replaceAll(" ","+");
		}else{
			coktoken = getCooiesValue(request);	
		}
		if(f_NullCheck(coktoken).equals("")) return "";

		try{
			// 복호화
			byte[] b = aeskey.getBytes("UTF-8");
			int len = b.length;
			if(len > keyBytes.length) len = keyBytes.length;
			System.arraycopy(b,0,keyBytes,0,len);
			SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
			keySpec = seKeySpec;
			byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());	
			token = CipherText(keySpec, aesiv, byteStr);
			if(f_NullCheck(token).equals("")) return "";
			
			//토큰 검증
			JWSObject jwsObject;
			jwsObject = JWSObject.parse(token);
			JWSVerifier verifier = new MACVerifier(hMac);
			if(!jwsObject.verify(verifier) || expired(jwsObject)) return "";

			// 부서 정보 추출
			token = jwsObject.getPayload().toString();
			JSONParser parser = new JSONParser();
			Object obj = parser.parse( token );
			jsonObj = (CoviMap) obj;
			return (String)jsonObj.get("dncm");
		} catch ( Exception e ) {
			return "";
		}
	}

    /**
     * @Method : getEN
     * @Description : 토큰에서 사용자 주사업 부서 정보를 추출
     * @param request HttpServletRequest 
     * @return 사용자 주사업 부서 정보
     */
	public String getEN( HttpServletRequest request )
	{

		// Same steps as getID, but returns the emnm claim.
		String token = "";
		byte[] keyBytes=new byte[16];
		Key keySpec;
		CoviMap jsonObj = null;
		String coktoken = "";
		
		if(!f_NullCheck(request.getParameter("coviTok")).equals("")){
			coktoken = request.getParameter("coviTok").replaceAll(" ","+");
		}else{
			coktoken = getCooiesValue(request);	
		}
		if(f_NullCheck(coktoken).equals("")) return "";

		try{
			// 복호화
			byte[] b = aeskey.getBytes("UTF-8");
			int len = b.length;
			if(len > keyBytes.length) len = keyBytes.length;
			System.arraycopy(b,0,keyBytes,0,len);
			SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
			keySpec = seKeySpec;
			byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());	
			token = CipherText(keySpec, aesiv, byteStr);
			if(f_NullCheck(token).equals("")) return "";
			
			//복호화 토큰 검증
			JWSObject jwsObject;
			jwsObject = JWSObject.parse(token);
			JWSVerifier verifier = new MACVerifier(hMac);
			if(!jwsObject.verify(verifier) || expired(jwsObject)) return "";

			// 주사업 부서 정보 추출
			token = jwsObject.getPayload().toString();
			JSONParser parser = new JSONParser();
			Object obj = parser.parse( token );
			jsonObj = (CoviMap) obj;
			return (String)jsonObj.get("emnm");
		} catch ( Exception e ) {
			return "";
		}
	}
	
    /**
     * @Method : getErrorMessage
     * @Description : 토큰에서 생성/검증 Exception발생시 Exception Message 추출 (NULL이 아닐시 Exception)
     * @param request HttpServletRequest 
     * @return 오류 메시지, 정상일 경우 빈 문자열
     */
	public String getErrorMessage( HttpServletRequest request ){
		
		// Runs the same steps as Validation but reports where they stop: a missing token, a failed
		// decryption, a failed signature or expiry check and any thrown exception each get their
		// own text, and a valid token gives an empty string.
		String token = "";
		byte[] keyBytes=new byte[16];
		Key keySpec;
		String coktoken = "";
		
		if(!f_NullCheck(request.getParameter("coviTok")).equals("")){
			coktoken = request.getParameter("coviTok").replaceAll(" ","+");
		}else{
			coktoken = getCooiesValue(request);
		}
		if(f_NullCheck(coktoken).equals("")) return "No Token information.";

		try
		{
	    	byte[] b = aeskey.getBytes("UTF-8");
			int len = b.length;
			if(len > keyBytes.length) len = keyBytes.length;
			System.arraycopy(b,0,keyBytes,0,len);
			SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
			keySpec = seKeySpec;
			byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());		
			token = CipherText(keySpec, aesiv, byteStr);
			if(f_NullCheck(token).equals("")) return "Cipher Verify Fail.";
			
	    	JWSObject jwsObject;
	    	jwsObject = JWSObject.parse(token);
	    	JWSVerifier verifier = new MACVerifier(hMac);
	    	if(!jwsObject.verify(verifier) || expired(jwsObject)) return "Token Verify Fail.";

	    	return "";
		}catch (Exception e) {
			// Also covers text that does not parse as a JWS, so that case reads differently from
			// the verify failure above.
			return "Error";
		}
	}
	
	/**
	 * True when the payload's "exp" claim (seconds since the epoch, as in a JWT) is already past. A
	 * token without the claim does not expire here.
	 */
	static boolean expired(JWSObject jwsObject) {
		Map<String, Object> claims = jwsObject.getPayload().toJSONObject();
		Object exp = claims == null ? null : claims.get("exp");
		// For exp = 100 the check compares 100000 ms with the current time; an exp that is not a
		// number counts as not expired.
		return exp instanceof Number && ((Number) exp).longValue() * 1000 < System.currentTimeMillis();
	}

	/**
	 * Base64-decodes byteStr and decrypts it with AES/CBC/PKCS5Padding, returning the UTF-8
	 * plaintext, or an empty string on any failure.
	 */
	public String CipherText(Key keySpec, String aesiv, byte[] byteStr) 
	{
		String token = "";
		try{
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");      
			// The IV is the UTF-8 bytes of aesiv; CBC needs exactly 16 bytes, otherwise init
			// throws and the method returns an empty string.
			c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(aesiv.getBytes("UTF-8")));
			token = new String(c.doFinal(Base64.decodeBase64(byteStr)),"UTF-8");
			return token;
		}catch (Exception e) {
			return "";
		}
	}
	
	public String getCooiesValue(HttpServletRequest request){
		// getSession creates a session when the request has none, so even a request without
		// cookies gets one.
		HttpSession session = request.getSession();
		String key = "";
		Cookie[] cookies = request.getCookies(); //사용자의 브라우저가 서버로 보내준 쿠키정보를 저장한다.
		 
        if(cookies!=null){ //쿠키가 있으면
            for(int i=0;i<cookies.length;i++){ //CSJTK 쿠키 값을 찾아 세션에 저장
            	// Every CSJTK cookie is copied to the session attribute KEY; when there are
            	// duplicates the last one wins, and with none the result stays empty.
            	if("CSJTK".equals(cookies[i].getName())) {
            		session.setAttribute("KEY", cookies[i].getValue());
            		key = cookies[i].getValue();
            	}
            }
            return key;
        }
        else {
        	return key;
        }
	}
	
	public Object f_NullCheck(Object arg) {
		return arg != null && !arg.equals("") ? arg : null;
	}
	
	
	public String f_NullCheck(String arg) {
		// Treats null and the texts null and NULL as missing and trims anything else, so a blank
		// value such as two spaces also becomes empty.
		return (arg == null || arg == "null" || arg.equals("null") || arg.equals("NULL")) ? "" : arg.trim(); 
	}
	
}
