/*
 * Takes a single sign-on token from the coviTok request parameter, or from the CSJTK cookie if
 * that parameter is absent. It Base64-decodes the token, decrypts it with AES-CBC and checks it as
 * a compact JWS signed with HMAC-SHA256, then checks that it has not expired. Validation and
 * getErrorMessage report the result; the other public readers return one claim from the token's
 * JSON payload. Each public method repeats the whole chain on its own: find the token, build the
 * AES key, decode, call CipherText, parse, recompute the MAC, compare it with signatureMatches,
 * then check expiry. The secrets sit in instance fields, and the only state written outside a call
 * is the session attribute that getCooiesValue sets. Failures never propagate; they become false,
 * an empty string or a short message.
 */
package egovframework.baseframework.sec;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.util.Base64URL;

import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.util.PropertiesUtil;
import egovframework.baseframework.util.json.JSONParser;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;

public class CoviSignOne2 {





    /**
     * The three secrets are read when the instance is constructed, each through
     * PropertiesUtil.getDecryptedProperty. aeskey supplies the AES key text, aesiv the CBC
     * initialisation vector text and hMac the HMAC-SHA256 secret.
     */
    String aeskey = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.aes.key"));
    String aesiv = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.aes.iv"));
    String hMac = PropertiesUtil.getDecryptedProperty(PropertiesUtil.getSecurityProperties().getProperty("coviSignOne.token.hmac.secret"));

    /**
     * Returns true only when the token decrypts, parses as a compact JWS, its HMAC-SHA256
     * signature matches and it has not expired. Every failure, including any exception, returns
     * false.
     */
    public boolean Validation(HttpServletRequest request){

        String token = "";

        // Java zero-fills this array, so it becomes a 16-byte AES-128 key whatever the length of
        // aeskey.
        byte[] keyBytes = new byte[16];
        String coktoken = "";

        // A non-blank coviTok parameter takes precedence; the cookie is consulted only when the
        // parameter is missing, blank, or the text null or NULL as filtered by f_NullCheck.
        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            // Form decoding of a query string turns '+' into a space, which would corrupt the
            // Base64 token, so spaces are turned back into '+' before decoding.
            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        // With no token from either source, the method returns before any cryptography runs.
        if ( f_NullCheck(coktoken).equals("") ) return false;

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            // The key is clipped or padded to 16 bytes of its UTF-8 encoding. For example, a
            // 24-byte key keeps its first 16 bytes, and a 10-byte key fills bytes 0 to 9 and
            // leaves bytes 10 to 15 zero.
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            // This is the first of two Base64 decodes; CipherText decodes these bytes again before
            // decrypting. The transported value is therefore Base64 text of Base64 text of the
            // ciphertext.
            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);

            // CipherText returns "" on any decryption failure, so an empty result here means the
            // key, the IV or the padding did not fit.
            if ( f_NullCheck(token).equals("") ) return false;

            // A token that is not a three-part compact JWS throws here, which lands in the catch and
            // returns false. The parsed payload is read only for its expiry.
            JWSObject jwsObject = JWSObject.parse(token);

            // Because parse above succeeded, the split yields three segments, so parts[2] is
            // present.
            Base64URL[] parts = JOSEObject.split(token);

            // The signing input is the header and payload segments in their Base64URL text, joined
            // by a dot, exactly as they appear in the token.
            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            // The HMAC key and the signing input are converted with the platform default charset,
            // unlike the AES key, which is converted as UTF-8.
            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            // The computed MAC is rendered as standard Base64 text and compared with the text of
            // the token's third segment.
            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            // The signature check comes before any payload is read, so claims are never returned
            // from an unverified token. An expired token (see CoviSSO.expired) fails the same way.
            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return false;

        }catch(Exception e){

            return false;
        }
        // Reached only when decryption, parsing, the signature comparison and the expiry check
        // have all passed.
        return true;
    }

    /**
     * Runs the same checks as Validation and returns the "id" claim, or "" if any check fails.
     */
    public String getID(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);


            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            // Claims are read only after this line, so an unsigned or expired token never yields
            // an id.
            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            // The payload is the JSON text of the already verified token, parsed with the
            // project's JSONParser.
            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);
            // If the payload does not parse to a CoviMap, the cast throws ClassCastException,
            // which the catch turns into "".
            jsonObj = (CoviMap)obj;
            // A claim whose value is not a String also throws on this cast and ends in "".
            return (String)jsonObj.get("id");

        }catch(Exception e){

            return "";
        }
    }

    /**
     * Returns the "urcode" claim. Unlike getID, it also builds a MACVerifier from hMac before the
     * comparison.
     */
    public String getUserCode(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);
            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);
            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            // fails when the HMAC secret is too short
            new MACVerifier(hMac);

            // The MACVerifier has already been built at this point; if it threw, control went to
            // the catch and the method returned "".
            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("urcode");

        }catch(Exception e){

            return "";

        }

    }

    /**
     * Returns the "dn" claim of a verified, unexpired token, or "" on any failure.
     */
    public String getDN(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);
            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("dn");

        }catch(Exception e){

            return "";
        }
    }
    /**
     * Returns the "en" claim. Here the MACVerifier is built right after parsing, so its check runs
     * before the segments are split.
     */
    public String getEN(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);
            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            // fails when the HMAC secret is too short
            new MACVerifier(hMac);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);
            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("en");

        }catch(Exception e){

            return "";

        }

    }

    /**
     * Returns the "dnUrl" claim under the same chain of decryption, signature and expiry checks.
     */
    public String getDNURL(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);
            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("dnUrl");

        }catch(Exception e){
            return "";
        }
    }

    /**
     * Returns the "attribute" claim as a String; a non-string value fails the cast and yields "".
     */
    public String getAttribute(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);
            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("attribute");

        }catch(Exception e){
            return "";
        }
    }

    /**
     * Returns the "lang" claim of a verified token, or "" when any step fails.
     */
    public String getLanguage(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        CoviMap jsonObj = null;

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        if ( f_NullCheck(coktoken).equals("") ) return "";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);

            if ( f_NullCheck(token).equals("") ) return "";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "";


            token = jwsObject.getPayload().toString();
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(token);

            jsonObj = (CoviMap)obj;
            return (String)jsonObj.get("lang");

        }catch(Exception e){
            return "";
        }
    }

    /**
     * Follows the same steps as Validation but reports which stage failed. It returns "" only when
     * the token decrypts, parses, its signature matches and it has not expired.
     */
    public String getErrorMessage(HttpServletRequest request){

        String token = "";

        byte[] keyBytes = new byte[16];

        String coktoken = "";

        if ( !f_NullCheck(request.getParameter("coviTok")).equals("") ){

            coktoken = request.getParameter("coviTok").replaceAll(" ","+");
        }else{

            coktoken = getCooiesValue(request);
        }

        // A missing token is the only case told apart before the try block.
        if ( f_NullCheck(coktoken).equals("") ) return "No Token information.";

        try {
            byte[] b = aeskey.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec seKeySpec = new SecretKeySpec(keyBytes, "AES");
            Key keySpec = seKeySpec;

            byte[] byteStr = Base64.decodeBase64(coktoken.getBytes());

            token = CipherText(keySpec , aesiv, byteStr);

            // Decryption failed inside CipherText; the cause itself is not reported.
            if ( f_NullCheck(token).equals("") ) return "Cipher Verify Fail.";

            JWSObject jwsObject = JWSObject.parse(token);

            Base64URL[] parts = JOSEObject.split(token);

            String message = parts[0] + "." + parts[1];
            String tokenSignature = parts[2].toString();

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(hMac.getBytes(), "HmacSHA256");

            sha256_HMAC.init(secret_key);

            String sig = Base64.encodeBase64String(sha256_HMAC.doFinal(message.getBytes()));

            // The signature did not match, or the token has expired. A malformed JWS does not reach
            // this line; it throws and returns "Error".
            if ( !signatureMatches(tokenSignature, sig) || CoviSSO.expired(jwsObject) ) return "Token Verify Fail.";

            // "" here means success, the reverse of the other readers, where "" means failure.
            return "";

        }catch(Exception e){

            // Covers a malformed JWS, a MAC setup failure and any other exception, none of which
            // are told apart.
            return "Error";

        }

    }

    /**
     * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
     * differ, and it returns false when the lengths differ.
     */
    private static boolean signatureMatches(String received, String expected) {
        return MessageDigest.isEqual(received.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts Base64 text that arrives as bytes. For example, the caller decodes a cookie value
     * to byteStr, this method decodes byteStr again to the ciphertext, then decrypts it and reads
     * the plaintext as UTF-8.
     */
    public String CipherText(Key keySpec, String aesiv, byte[] byteStr)
    {
        String token = "";

        try {

            Cipher c    = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // CBC needs a 16-byte IV, so aesiv must encode to exactly 16 UTF-8 bytes; any other
            // length throws and the method returns "".
            c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(aesiv.getBytes("UTF-8")));

            // A wrong key or altered ciphertext usually fails the PKCS5 padding check here, which
            // lands in the catch.
            byte[] decrypted = c.doFinal(Base64.decodeBase64(byteStr));

            token = new String(decrypted, "UTF-8");

        } catch (Exception e){
            // Every failure collapses to "", which the callers treat as decryption failure.
            return "";

        }
        return token;
    }


    /**
     * Returns the value of the CSJTK cookie, or "" when the request has no cookies or none with
     * that name.
     */
    public String getCooiesValue(HttpServletRequest request){
        // getSession() with no argument creates a session if none exists, so this call can start a
        // session even when no token cookie is present.
        HttpSession session = request.getSession();
        String key = "";

        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // The loop does not stop at a match, so with duplicate CSJTK cookies the last one
                // wins, both for the return value and for the session attribute.
                if ( "CSJTK".equals( cookies[i].getName() ) ) {

                    // The raw cookie value is also stored in the session under "KEY", and each
                    // matching cookie overwrites it.
                    session.setAttribute("KEY", cookies[i].getValue() );
                    key = cookies[i].getValue();
                }
            }
            return key;
        }else{

            return key;
        }
    }

    /**
     * Returns null for null or an empty argument and the argument itself otherwise. Calls here
     * pass String values, so Java picks the String overload below.
     */
    public Object f_NullCheck(Object arg) {
        Object rtnVal = null;
        if (arg != null && !arg.equals("")){
            rtnVal = arg;
        }
        return rtnVal;
    }

    /**
     * Normalises a string to "" for null, "null" or "NULL", and otherwise trims it, so "  abc "
     * becomes "abc" while "Null" passes through unchanged.
     */
    public String f_NullCheck(String arg) {
        String rtnVal = "";
        // The reference test against "null" is followed by equals, so a "null" built at run time
        // is still caught by the equals check.
        if ( arg != null && arg != "null" && !arg.equals("null") && !arg.equals("NULL") ) {
            rtnVal = arg.trim();
        }
        return rtnVal;
    }
}
