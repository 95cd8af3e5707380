/*
 * Builds the request URLs, URIs and parameter maps that the SDK sends to its account, payment,
 * messaging, statistics and update servers, all from static fields. init stores the merchant, app,
 * server and key values and collects the channel, screen size, device hash and device stats;
 * setServerId later replaces only the server id. Each builder reads those fields when it is called
 * and signs its request in one of three ways: an MD5 of the token or app id joined to the app key
 * with "|", a pay signature over order data, or a par_sig from DatabaseUtil.signParams over the
 * base fields. The shared query tail from getCommonParams is cached, so init, and setServerId when
 * the server changes, must run before any builder for the tail to carry current values.
 */
package com.dorrevik.url;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.collect.CollectEvent;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.RemarkItem;
import com.dorrevik.util.KeyUtil;
import com.dorrevik.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, so the values set by init are shared by every caller of every builder,
 * and a later init or setServerId changes what all subsequent calls produce.
 */
public final class SdkUrlBuilder {

    /**
     * merchantId and appId are public and are written by init. The payment signatures,
     * getTransactionKey and nearly every query read them.
     */
    public static String merchantId;
    public static String appId;
    private static String serverId;
    /**
     * The app key is never written into a query as a value. It is only mixed into MD5 strings or
     * passed to DatabaseUtil.signParams, so changing it changes every sig, pay_sig and par_sig.
     */
    private static String appKey;
    /**
     * Device key from KeyUtil.getDeviceKey. It is sent as key in the common tail and the guest
     * URIs, and as imei in getAddImeiMemberUri.
     */
    private static String key;
    
    /**
     * init copies channel into cid. getSoUri later updates channel but leaves cid alone, so the
     * two can differ after getSoUri runs.
     */
    private static String cid;
    private static String screenSize;
    /**
     * platformType goes out as pf and is the fourth signParams argument. platform goes out only as
     * platform in the common tail.
     */
    private static String platformType = "1";
    private static String platform = "android";
    /**
     * This default is replaced in init by DatabaseUtil.getVersion, so queries built before init
     * carry this value as sov.
     */
    private static String sdkVersion = "1.0";
    private static String deviceId;
    private static String sinfo;
    
    /**
     * Defaults until init or getSoUri replaces it with Util.getPackageChannel. It is sent as
     * channel in the common tail and as cid in getSoUri and getCommonQuery.
     */
    private static String channel = "dj";

    /**
     * A null value means the tail has not been built. When it is non-null, getCommonParams returns
     * it unchanged, so a later change to a field it covers has no effect until the cache is
     * cleared and rebuilt.
     */
    private static String cachedCommonParams;
    
    private static final String ngsdkHost = "http://portal.example/";
    /**
     * The API base is the portal host plus "api/", fixed when the class loads. Only
     * getVerifyRegisterUri swaps its scheme by useHttps; every other builder that uses it keeps
     * the scheme written here.
     */
    private static String ngsdkApiUrl = ngsdkHost + "api/";

    /**
     * Both pay-async hosts are stored without a scheme. getPayAsyncBaseUrl and getPayAsyncUrl add
     * one according to useHttps.
     */
    private static final String paysrvPayAsyncHost = "billing.example/open/pay-async/";
    private static final String paysrvPayAsyncHostAlt = "billing.example/open/pay-async/";

    /**
     * Protocol version sent as version in getBaseQuery and in the common tail, and always the
     * first argument to DatabaseUtil.signParams.
     */
    private static String version = "4.0";
    /**
     * Read on every call to getBaseUrl, getPayAsyncBaseUrl, getPayAsyncUrl and
     * getVerifyRegisterUri. Setting it affects only URLs built afterwards, never ones already
     * returned.
     */
    public static boolean useHttps = true;

    private static String httpsBaseUrl = "https://gateway.example/";
    private static String httpBaseUrl = "http://gateway.example/";

    /**
     * Each path ends in "/", so a builder can append either a query starting with "?act=" or a
     * further segment such as "logout" directly after it.
     */
    private static final String memberPath = "open/member/";
    private static final String payAsyncPath = "open/pay-async/";
    private static final String commonPath = "open/common/";

    /**
     * Builds the charge page URL as a plain String rather than a Uri. The pay_sig hashes order_no,
     * money, time and the app key in that order. With orderNo "A1" and amount 6f the hashed text
     * is order_no=A1&money=6.0&time=T&key=K, where T is the same timestamp sent as time and K is
     * the app key. Because one local time value feeds both, the two always match within a call.
     */
    private static String getGoChargeUrl(long mid, String token, float amount,
            String ext, String subject, String payPassword, String orderNo) {
        // UTF-8 is a charset every Java platform must support, so this catch does not run in
        // practice. If it did, the values would stay unencoded.
        try {
            subject = URLEncoder.encode(subject, "UTF-8");
            ext = URLEncoder.encode(ext, "UTF-8");
            if (!TextUtils.isEmpty(payPassword)) {
                payPassword = URLEncoder.encode(payPassword, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        // The pattern gives a 14-digit, second-precision timestamp in the device's default time
        // zone. A new SimpleDateFormat is created on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());

        String sig = Util.md5(new StringBuffer().append("order_no=")
                .append(orderNo).append("&money=").append(amount)
                .append("&time=").append(time).append("&key=").append(appKey)
                .toString());

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append("open/payment/go_charge.html");
        sb.append("?app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        // This token signature, the MD5 of token + "|" + appKey, is repeated in almost every
        // member and pay-async builder. A token of "t" hashes the text "t|" followed by the key.
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&money=").append(amount);
        sb.append("&time=").append(time);
        sb.append("&order_no=").append(orderNo);
        sb.append("&eif=").append(ext);
        sb.append("&product_name=").append(subject);
        // The payment password is added only when non-empty. The encoding step above also skips an
        // empty password, so the two checks agree.
        if (!TextUtils.isEmpty(payPassword)) {
            sb.append("&pay_pwd=").append(payPassword);
        }
        sb.append("&pay_sig=").append(sig);
        // The redirect target is the djconnect scheme constant and is appended without URL
        // encoding.
        sb.append("&redirect_uri=").append(paymentFinishUrl);
        sb.append("&showudpay=1");
        // The cached tail itself begins with "&", so it follows the separator added here.
        sb.append("&").append(getCommonParams());

        return sb.toString();
    }

    /**
     * Builds the quick-pay URI under the pay-async path. encodedSubject and encodedExt start as
     * the raw values, so they fall back to them if encoding fails. The pay_sig below hashes the
     * raw ext while the query carries the encoded one: with merchant "m", app "a", server "s",
     * amount 6f and ext "x y", the hash covers m|a|s|6.0|x y|K, and the query sends ext_info=x+y.
     */
    public static Uri getQuickPayAlipayUri(long mid, String token,
            float amount, String ext, String subject, String orderNo) {
        String encodedSubject = subject;
        String encodedExt = ext;
        try {
            encodedSubject = URLEncoder.encode(subject, "UTF-8");
            encodedExt = URLEncoder.encode(ext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());

        // Order signature is computed but not sent with this request
        String sig = Util.md5(new StringBuffer().append("order_no=")
                .append(orderNo).append("&money=").append(amount)
                .append("&time=").append(time).append("&key=").append(appKey)
                .toString());

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        // This literal is the same text as payAsyncPath, followed by a quickpay_alipay segment,
        // before the query starts.
        sb.append("open/pay-async/").append("quickpay_alipay/");
        sb.append("?app_id=").append(appId);
        sb.append("&merchant_id=").append(merchantId);
        sb.append("&serverId=").append(serverId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&money=").append(amount);
        sb.append("&product_name=").append(encodedSubject);
        sb.append("&ext_info=").append(encodedExt);
        // The field order merchantId, appId, serverId, amount, ext, appKey must stay identical to
        // the one in getGoPayUri, because both send the result as pay_sig.
        sb.append("&pay_sig=").append(
                Util.md5(new StringBuffer().append(merchantId).append("|")
                        .append(appId).append("|").append(serverId)
                        .append("|").append(amount).append("|").append(ext)
                        .append("|").append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Builds the go_pay2 page URI. It shares its token sig and pay_sig with getQuickPayAlipayUri
     * and additionally sends an optional encoded pay password and an is_use_balance flag. No time
     * value is sent.
     */
    private static Uri getGoPayUri(long mid, String token, float amount,
            String ext, String subject, String payPassword, String orderNo,
            boolean useBalance) {
        String encodedSubject = subject;
        String encodedExt = ext;
        try {
            encodedSubject = URLEncoder.encode(subject, "UTF-8");
            encodedExt = URLEncoder.encode(ext, "UTF-8");
            if (!TextUtils.isEmpty(payPassword)) {
                payPassword = URLEncoder.encode(payPassword, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        // Order signature is computed but not sent with this request
        Util.md5(new StringBuffer().append("order_no=")
                .append(orderNo).append("&money=").append(amount)
                .append("&time=").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .append("&key=").append(appKey).toString());

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append("open/payment/go_pay2.html");
        sb.append("?app_id=").append(appId);
        sb.append("&merchant_id=").append(merchantId);
        sb.append("&serverId=").append(serverId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        if (!TextUtils.isEmpty(payPassword)) {
            sb.append("&pay_pwd=").append(payPassword);
        }
        sb.append("&money=").append(amount);
        sb.append("&product_name=").append(encodedSubject);
        sb.append("&ext_info=").append(encodedExt);
        sb.append("&pay_sig=").append(
                Util.md5(new StringBuffer().append(merchantId).append("|")
                        .append(appId).append("|").append(serverId)
                        .append("|").append(amount).append("|").append(ext)
                        .append("|").append(appKey).toString()));
        // The flag is always present, as 1 or 0, so the request never relies on a server-side
        // default.
        if (useBalance) {
            sb.append("&is_use_balance=1");
        } else {
            sb.append("&is_use_balance=0");
        }
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Sends the device key captured by init as imei, not anything passed in by the caller. A
     * failed password encoding prints the stack trace and sends the raw password.
     */
    private static Uri getAddImeiMemberUri(long mid, String token, String pwd) {
        try {
            pwd = URLEncoder.encode(pwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(addImeiMemberAction);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&imei=").append(key);
        sb.append("&password=").append(pwd);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Only the answer is URL-encoded. quesId is appended as given, so it must already be safe in a
     * query string.
     */
    private static Uri getChangePwdProtectUri(long mid, String token,
            String quesId, String ans) {
        try {
            ans = URLEncoder.encode(ans, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(changePwdProtectAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&question=").append(quesId);
        sb.append("&answer=").append(ans);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * pageNo and pageSize are passed through without range checks.
     */
    private static Uri getMemberMsgListUri(long mid, String token, int pageNo,
            int pageSize) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(listMsgAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&pageNo=").append(pageNo);
        sb.append("&pageSize=").append(pageSize);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The same encoded password fills both password and rePass, so the confirmation always
     * matches. This request goes under the pay-async path.
     */
    private static Uri getSetPswUri(long mid, String token, String pwd) {
        try {
            pwd = URLEncoder.encode(pwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(setPswAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&password=").append(pwd);
        sb.append("&rePass=").append(pwd);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Carries no token and no sig; only mid identifies the account. The password is appended
     * without encoding and doubled as rePass.
     */
    private static Uri getQuesFindPsw3Uri(long mid, String pwd) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(quesFindPsw3Act);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&password=").append(pwd);
        sb.append("&rePass=").append(pwd);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The common tail is added before the choice of credential. A non-empty answer wins and is
     * encoded; vcode is used only when there is no answer; with both empty, neither parameter is
     * sent. For example, answer "a b" with vcode "123" yields only answer=a+b.
     */
    private static Uri getQuesFindPsw2Uri(long mid, String ans, String vcode) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(quesFindPsw2Act);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&").append(getCommonParams());

        if (!TextUtils.isEmpty(ans)) {
            try {
                ans = URLEncoder.encode(ans, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            sb.append("&answer=").append(ans);
        } else if (!TextUtils.isEmpty(vcode)) {
            sb.append("&verifycode=").append(vcode);
        }

        return Uri.parse(sb.toString());
    }

    private static Uri getVerifyPwdProtectUri(long mid, String token,
            String ans) {
        try {
            ans = URLEncoder.encode(ans, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(verifyPwdProtectAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&answer=").append(ans);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Follows the same answer-over-verifycode precedence and ordering as getQuesFindPsw2Uri, but
     * the act value is written inline instead of coming from a constant.
     */
    private static Uri getVerifyAccountProtectUri(long mid, String ans,
            String vcode) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=verifyaccoountprotect");
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&").append(getCommonParams());

        if (!TextUtils.isEmpty(ans)) {
            try {
                ans = URLEncoder.encode(ans, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            sb.append("&answer=").append(ans);
        } else if (!TextUtils.isEmpty(vcode)) {
            sb.append("&verifycode=").append(vcode);
        }

        return Uri.parse(sb.toString());
    }

    /**
     * Both passwords are appended without URL encoding, and the new one is repeated as rePass.
     */
    private static Uri getModifyPasswordUri(long mid, String token,
            String oldPwd, String newPwd) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(modifyPasswordAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&oldPassword=").append(oldPwd);
        sb.append("&password=").append(newPwd);
        sb.append("&rePass=").append(newPwd);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    public static Uri getVerifyRegisterUri(String phoneNum, String email,
            String randomCode, String pwd) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, phoneNum, email, randomCode, pwd);

        sb.append(useHttps ? ngsdkApiUrl.replace("http://", "https://") : ngsdkApiUrl);
        sb.append("user/verifyRegisterAccount");
        // getBaseQuery starts with "?", so it must come directly after the path; the request
        // fields follow as "&" pairs.
        sb.append(getBaseQuery());
        sb.append("&phone=").append(phoneNum);
        sb.append("&email=").append(email);
        sb.append("&vcode=").append(randomCode);
        sb.append("&pwd=").append(pwd);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * The number is appended raw, before the token signature. Parameter order does not change the
     * sig, which covers only the token.
     */
    private static Uri getSendVerifyCodeUri(long mid, String number,
            String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(sendVerifyCodeAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&number=").append(number);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The verification code is sent as code with the token signature and the common tail.
     */
    private static Uri getBindNumberUri(long mid, String token, String code) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(bindNumberAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&code=").append(code);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The single argument is encoded and sent as username. No mid, token or sig is included.
     */
    private static Uri getQuesFindPsw1Uri(String ques) {
        try {
            ques = URLEncoder.encode(ques, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(quesFindPsw1Act);
        sb.append("&app_id=").append(appId);
        sb.append("&username=").append(ques);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Sends only the app, mid and number with the common tail. There is no signature of any kind.
     */
    private static Uri getFindPswSmsUri(long mid, String number) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(sendFindPwdSmsAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&number=").append(number);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The password fills both password and repass. is_need_url=1 is always set. mobile is optional
     * and is added after the common tail. li is always added, so a null li is written as the text
     * "null" by StringBuffer.
     */
    private static Uri getRegisterWithUrlUri(String username, String password,
            String mobile, String li) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(registerAct);
        sb.append("&appId=").append(appId);
        sb.append("&userId=").append(username);
        sb.append("&password=").append(password);
        sb.append("&repass=").append(password);
        sb.append("&is_need_url=1");
        sb.append("&").append(getCommonParams());

        if (!TextUtils.isEmpty(mobile)) {
            sb.append("&mobile=").append(mobile);
        }
        sb.append("&li=").append(li);

        return Uri.parse(sb.toString());
    }

    /**
     * Unlike getRegisterWithUrlUri, both bind fields are always present, even when empty.
     */
    private static Uri getRegisterUri(String username, String password,
            String bindnum, String bindnumvcode) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(registerAct);
        sb.append("&appId=").append(appId);
        sb.append("&userId=").append(username);
        sb.append("&password=").append(password);
        sb.append("&repass=").append(password);
        sb.append("&bindnum=").append(bindnum);
        sb.append("&bindnumvcode=").append(bindnumvcode);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * registerByAutoAct is added as a path segment after memberPath, not as an act parameter. The
     * IMEI goes out as num, and the app signature is placed after the common tail.
     */
    private static Uri getRegisterByAutoUri(String imei,String imsi) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append(registerByAutoAct);
        sb.append("?app_id=").append(appId);
        sb.append("&num=").append(imei);
        sb.append("&").append(getCommonParams());
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&li=").append(imsi);
        return Uri.parse(sb.toString());
    }

    /**
     * Encodes both credentials first. On failure it prints the stack trace and continues with
     * whatever was encoded so far. The li value is appended last.
     */
    private static Uri getLoginV20Uri(String username, String password,String imsi) {
		
    	try {
			username = URLEncoder.encode(username, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(loginV20Act);
        sb.append("&appId=").append(appId);
        sb.append("&userId=").append(username);
        sb.append("&password=").append(password);
        sb.append("&").append(getCommonParams());
        sb.append("&li=").append(imsi);
        return Uri.parse(sb.toString());
    }
    
    /**
     * Sends the number and its code with the app signature rather than a token signature, because
     * the account does not exist yet.
     */
    private static Uri getRegisterByNumUri(String num,String vcode,String imsi) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=registerbynum");
        sb.append("&app_id=").append(appId);
        sb.append("&num=").append(num);
        sb.append("&code=").append(vcode);
        sb.append("&").append(getCommonParams());
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&li=").append(imsi);
        return Uri.parse(sb.toString());
    }
    
    /**
     * Same path form as getRegisterByAutoUri, but the first argument is sent as imsi and the
     * second as li.
     */
    private static Uri getRegisterByAutoImsiUri(String imsi,String li) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append(registerByAutoAct);
        sb.append("?app_id=").append(appId);
        sb.append("&imsi=").append(imsi);
        sb.append("&").append(getCommonParams());
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&li=").append(li);
        return Uri.parse(sb.toString());
    }
    
    /**
     * The act value is written inline. The number is not encoded, and the app signature comes
     * after the common tail.
     */
    private static Uri getSendRegisterCodeUri(String num) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=sendregistercode");
        sb.append("&app_id=").append(appId);
        sb.append("&num=").append(num);
        sb.append("&").append(getCommonParams());
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        return Uri.parse(sb.toString());
    }
    
    /**
     * Uses the standard token-signed member query with accountInfoAct.
     */
    private static Uri getAccountInfoUri(long mid, String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(accountInfoAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Returns null unless the token is non-empty, mid is positive and the shared preference
     * holding the message host is set. The stored host is joined directly to "api/list_msg", so it
     * must carry its own trailing "/". channel_id and content_type are always 1 and 2.
     */
    public static Uri getMsgListUri(Context context, long mid, String token, int msgType) {
        if (TextUtils.isEmpty(token) || mid <= 0) {
            return null;
        }

        String host = Util.getFromSharedPreferences("dj_key_fqcy_url", context);
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(host).append("api/list_msg");
            sb.append("?mid=").append(mid);
            sb.append("&token=").append(token);
            sb.append("&channel_id=").append(1);
            sb.append("&appid=").append(appId);
            sb.append("&content_type=").append(2);
            // Only message types 2 and 3 are passed through. Any other value, such as 5 or 0, is
            // sent as 0.
            if (msgType == 2 || msgType == 3) {
                sb.append("&msg_type=").append(msgType);
            } else {
                sb.append("&msg_type=").append(0);
            }
            sb.append("&need_anns=").append(0);

            return Uri.parse(sb.toString());
        }
    }

    /**
     * Returns null for an empty token, a non-positive mid, or a null or empty id list. The ids are
     * joined with commas and no trailing separator: the list [7, 9, 12] gives "7,9,12".
     */
    public static Uri getUpdateMsgStatusUri(Context context, long mid, String token, List<Long> idList) {
        if (TextUtils.isEmpty(token) || mid <= 0 || idList == null || idList.isEmpty()) {
            return null;
        }

        String host = Util.getFromSharedPreferences("dj_key_fqcy_url", context);
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            int size = idList.size();
            StringBuffer idsBuffer = new StringBuffer();
            for (int i = 0; i < size; i++) {
                idsBuffer.append(idList.get(i));
                if (i != size - 1) {
                    idsBuffer.append(",");
                }
            }
            String ids = idsBuffer.toString();

            StringBuffer sb = new StringBuffer();
            sb.append(host).append("api/update_msg_status");
            sb.append("?mid=").append(mid);
            sb.append("&token=").append(token);
            sb.append("&ids=").append(ids);
            sb.append("&channel_id=").append(1);
            sb.append("&appid=").append(appId);
            sb.append("&msg_type=").append(0);

            return Uri.parse(sb.toString());
        }
    }

    /**
     * Needs no user; it returns null only when the message host preference is empty. It uses the
     * same channel_id and content_type as getMsgListUri.
     */
    public static Uri getFqcyAnnouncementUri(Context context) {

        String host = Util.getFromSharedPreferences("dj_key_fqcy_url", context);
        if (TextUtils.isEmpty(host)) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(host).append("api/list_ann");
            sb.append("?channel_id=").append(1);
            sb.append("&appid=").append(appId);
            sb.append("&content_type=").append(2);

            return Uri.parse(sb.toString());
        }
    }
    
    /**
     * The content is encoded. Unlike the other member builders, this one adds no common tail.
     */
    private static Uri getAddFeedbackUri(long mid, String token, String content) {
        try {
            content = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(addFeedbackAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&content=").append(content);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));

        return Uri.parse(sb.toString());
    }

    /**
     * Turns a 1-based page into an offset: pageNum 3 with amount 20 gives startpos 40 and limit
     * 20, and pageNum 1 gives 0. There is no check against zero or negative pages.
     */
    private static Uri getConsumeHistoryUri(long mid, String token, int pageNum,
            int amount) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(newConsumeHistoryAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&startpos=").append((pageNum - 1) * amount);
        sb.append("&limit=").append(amount);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Uses the same page-to-offset arithmetic as getConsumeHistoryUri, with the charge history
     * act.
     */
    private static Uri getChargeHistoryUri(long mid, String token, int pageNum,
            int amount) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(newChargeHistoryAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&startpos=").append((pageNum - 1) * amount);
        sb.append("&limit=").append(amount);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Recomputes the static screenSize and channel as a side effect, so later builders see the new
     * channel. The appId and appKey parameters hide the static fields, so this query and its sig
     * use the arguments instead of the values from init. The channel is sent as both cid and
     * channel.
     */
    public static Uri getSoUri(Context context, String appId, String appKey) {
        StringBuffer sb = new StringBuffer();
        screenSize = new StringBuffer().append(String.valueOf(Util.SCREEN_WIDTH)).append("x").append(String.valueOf(Util.SCREEN_HEIGHT)).toString();
        channel = Util.getPackageChannel(context);

        sb.append(ngsdkApiUrl).append("common/getso");
        sb.append("?appid=").append(appId);
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&pf=").append(platformType);
        sb.append("&cid=").append(channel);
        sb.append("&ss=").append(screenSize);
        sb.append("&version=").append(version);
        sb.append("&channel=").append(channel);

        return Uri.parse(sb.toString());
    }

    /**
     * The int action is signed as its decimal text, so what = 2 is signed as "2" and sent as
     * action=2.
     */
    public static Uri getSendSmsUri(String phone, int what) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, phone, String.valueOf(what));

        sb.append(ngsdkApiUrl).append("common/sendSms");
        sb.append(getBaseQuery());
        sb.append("&phone=").append(phone);
        sb.append("&action=").append(what);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * par_sig covers only the event code. The description is encoded after signing and is not part
     * of the signature. The stats host is fixed and does not follow useHttps.
     */
    public static Uri getCollectUri(CollectEvent event, String desc) {
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, event.getCode());
        try {
            desc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("http://stats.example/sdkv4/coll");
        sb.append(getBaseQuery());
        sb.append("&code=").append(event.getCode());
        sb.append("&code_desc=").append(desc);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * The vcode argument is sent as account_type, and phone as account. Both are signed in that
     * order.
     */
    public static Uri getCheckRegAccountUri(String phone, String vcode) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, phone, vcode);

        sb.append(ngsdkApiUrl).append("user/checkRegAccountValid");
        sb.append(getBaseQuery());
        sb.append("&account=").append(phone);
        sb.append("&account_type=").append(vcode);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * The MD5 inside the payload hashes username and password joined with no separator: "u" and
     * "p" hash "up". The encrypted text is u&p&<md5>, and par_sig covers only that encrypted blob.
     * nick is sent as vcode and is not signed.
     */
    public static Uri getRegByUsernameUri(String nick, String username,
            String password) {
        StringBuffer sb = new StringBuffer();
        String md5Str = Util.md5(new StringBuffer().append(username).append(
                password).toString());
        String data = DatabaseUtil.sdkEncrypt(new StringBuffer()
                .append(username).append("&").append(password).append("&")
                .append(md5Str).toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, data);

        sb.append(ngsdkApiUrl).append("user/regByUsername");
        sb.append(getBaseQuery());
        sb.append("&vcode=").append(nick);
        sb.append("&info=").append(data);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Unlike getRegByUsernameUri, the inner MD5 joins username and password with "|", so "u" and
     * "p" hash "u|p". The code goes out as evidence and is signed together with the email and
     * payload.
     */
    private static Uri getRegByEmailUri(String email, String vcode,
            String username, String password) {
        StringBuffer sb = new StringBuffer();
        String md5Str = Util.md5(new StringBuffer().append(username).append("|").append(password).toString());
        String data = DatabaseUtil.sdkEncrypt(new StringBuffer().append(username).append("&").append(password).append("&").append(md5Str).toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, email, vcode, data);

        sb.append(ngsdkApiUrl).append("user/regByEmail");
        sb.append(getBaseQuery());
        sb.append("&email=").append(email);
        sb.append("&evidence=").append(vcode);
        sb.append("&info=").append(data);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Returns null for a null or empty list. Each entry becomes appId,mid, and entries are joined
     * with ";": with appId "100" and mids 5 and 8, idInfos is "100,5;100,8". That exact string is
     * both signed and sent.
     */
    public static Uri getRemarkUri(List<RemarkItem> items) {
        if (items == null || items.size() == 0) return null;

        int size = items.size();
        StringBuffer idBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            idBuffer.append(appId).append(",").append(items.get(i).mid);
            if (i != size - 1) {
                idBuffer.append(";");
            }
        }
        String idInfos = idBuffer.toString();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, idInfos);

        StringBuffer sb = new StringBuffer();
        sb.append(ngsdkApiUrl).append("user/getRemark");
        sb.append(getBaseQuery());
        sb.append("&idInfos=").append(idInfos);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * The action is fixed at 1, and the literal "1" is signed to match. The name argument is sent
     * as pwd.
     */
    public static Uri getSendEmailUri(String email, String name) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, email, "1");

        sb.append(ngsdkApiUrl).append("common/sendEmail");
        sb.append(getBaseQuery());
        sb.append("&email=").append(email);
        sb.append("&action=").append(1);
        sb.append("&pwd=").append(name);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Signs and sends the access token over the shared API base query.
     */
    public static Uri getUserInfoUri(String accessToken) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, accessToken);

        sb.append(ngsdkApiUrl).append("user/info");
        sb.append(getBaseQuery());
        sb.append("&access_token=").append(accessToken);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * The payload encrypts phone&pwd&username. vcode is sent in the clear and is not part of
     * par_sig.
     */
    public static Uri getLoginUri(String phone, String pwd,String username, String vcode) {
        StringBuffer sb = new StringBuffer();
        String data = DatabaseUtil.sdkEncrypt(
                new StringBuffer().append(phone).append("&").append(pwd)
                        .append("&").append(username).toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, data);

        sb.append(ngsdkApiUrl).append("user/login");
        sb.append(getBaseQuery());
        sb.append("&vcode=").append(vcode);
        sb.append("&info=").append(data);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * vcode is optional and is never signed. Only the encrypted phone&pwd payload is covered.
     */
    public static Uri getLoginPhoneUri(String phone, String pwd, String vcode) {
        StringBuffer sb = new StringBuffer();
        String data = DatabaseUtil.sdkEncrypt(
                new StringBuffer().append(phone).append("&").append(pwd)
        .toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, data);

        sb.append(ngsdkApiUrl).append("user/loginPhone");
        sb.append(getBaseQuery());
        if (!TextUtils.isEmpty(vcode)) {
            sb.append("&vcode=").append(vcode);
        }
        sb.append("&info=").append(data);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Built exactly like getUserInfoUri, but aimed at the logout endpoint.
     */
    public static Uri getLogoutUri(String accessToken) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, accessToken);

        sb.append(ngsdkApiUrl).append("user/logout");
        sb.append(getBaseQuery());
        sb.append("&access_token=").append(accessToken);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Built exactly like getUserInfoUri, but aimed at the navi endpoint.
     */
    private static Uri getNaviUri(String accessToken) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, accessToken);

        sb.append(ngsdkApiUrl).append("user/navi");
        sb.append(getBaseQuery());
        sb.append("&access_token=").append(accessToken);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * The package signature is both signed and sent as pkg_sig.
     */
    public static Uri getInitUri(String packageSig) {
        StringBuffer sb = new StringBuffer();
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, packageSig);

        sb.append(ngsdkApiUrl).append("common/init");
        sb.append(getBaseQuery());
        sb.append("&pkg_sig=").append(packageSig);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }
    
    /**
     * Returns null for an empty package name. String.valueOf of an int is never empty, so
     * game_version is always added.
     */
    public static Uri getCheckUpdateUri(String packageName, int currentVersion) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        String cv = String.valueOf(currentVersion);
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, packageName, cv);
        sb.append(ngsdkApiUrl).append("common/checkUpdate");
        sb.append(getBaseQuery());
        sb.append("&pkg_name=").append(packageName);
        if (!TextUtils.isEmpty(cv)) {
            sb.append("&game_version=").append(cv);
        }
        sb.append("&par_sig=").append(sig);
        return Uri.parse(sb.toString());
    }
    
    /**
     * Its first eight pairs carry the same fields, in the same order, as the first eight arguments
     * every caller passes to signParams. Keep both in step. server_id is appended too, but no
     * caller includes it in par_sig.
     */
    private static String getBaseQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("?").append("version=").append(version);
        sb.append("&cid=").append(cid);
        sb.append("&ss=").append(screenSize);
        sb.append("&pf=").append(platformType);
        sb.append("&appid=").append(appId);
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&sov=").append(sdkVersion);
        sb.append("&di=").append(deviceId);
        sb.append("&sinfo=").append(sinfo);
        sb.append("&server_id=").append(serverId);
        return sb.toString();
    }
    
    /**
     * Uses the token given here for both token and the token signature, and sends no mid.
     */
    private static Uri getGoodGamesUri(String oaToken, int page, int size) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(listGoodGamesAct);
        sb.append("&app_id=").append(appId);
        sb.append("&token=").append(oaToken);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(oaToken).append("|")
                        .append(appKey).toString()));
        sb.append("&pageNo=").append(page);
        sb.append("&pageSize=").append(size);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * The timestamp string is passed through as datetimestamp without formatting or encoding.
     */
    private static Uri getBulletinUri(long mid, String token, String timestamp) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(lsBulletinAction);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&datetimestamp=").append(timestamp);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Looks up an IMEI member using the IMEI argument, with no signature.
     */
    private static Uri getGetImeiMemberUri(String imei) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(getImeiMemberAction);
        sb.append("&app_id=").append(appId);
        sb.append("&imei=").append(imei);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Signs with the app signature. The username is appended without encoding.
     */
    private static Uri getCheckUsernameUri(String username) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(checkUsernameAction);
        sb.append("&app_id=").append(appId);
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        sb.append("&username=").append(username);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }
    
    /**
     * Uses the same payload construction as getRegByEmailUri, with the "|"-joined MD5, but sends
     * phone instead of email. The phone, code and payload are all signed.
     */
    private static Uri getRegByPhoneNumberUri(String phone, String vcode,
            String username, String password) {
        StringBuffer sb = new StringBuffer();
        String md5Str = Util.md5(new StringBuffer().append(username).append(
                "|").append(password).toString());
        String data = DatabaseUtil.sdkEncrypt(new StringBuffer()
                .append(username).append("&").append(password).append("&")
                .append(md5Str).toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, phone, vcode, data);

        sb.append(ngsdkApiUrl).append("user/regByPhone");
        sb.append(getBaseQuery());
        sb.append("&phone=").append(phone);
        sb.append("&evidence=").append(vcode);
        sb.append("&info=").append(data);
        sb.append("&par_sig=").append(sig);

        return Uri.parse(sb.toString());
    }

    /**
     * Sends the device key from init and the app signature. No common tail is added.
     */
    private static Uri getGuestUri() {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath).append("?act=").append(getGuestAction);
        sb.append("&app_id=").append(appId);
        sb.append("&key=").append(key);
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString()));
        return Uri.parse(sb.toString());
    }
    
    /**
     * mid arrives as a String here and is appended as is. Username and password are not encoded.
     */
    private static Uri getGuestRegisterUri(String username, String password, String mid) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath).append("?act=").append(guestRegisterAction);
        sb.append("&app_id=").append(appId);
        sb.append("&key=").append(key);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(appId).append("|")
                        .append(appKey).toString()));
        sb.append("&username=").append(username);
        sb.append("&password=").append(password);
        sb.append("&mid=").append(mid);
        sb.append("&").append(getCommonParams());
        return Uri.parse(sb.toString());
    }

    /**
     * Targets the billing host, which stays on http regardless of useHttps. paySig covers token,
     * amount, the millisecond time, app key and SDK version. With amount 6f, both the signed and
     * the sent value are "6.0". customerId is sent as userName without encoding.
     */
    public static String getConsumeUrl(long mid, String token, float amount,
            String productDesc, String productName, String orderNo, String customerId) {
        try {
            productName = URLEncoder.encode(productName, "UTF-8");
            productDesc = URLEncoder.encode(productDesc, "UTF-8");

            orderNo = URLEncoder.encode(orderNo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String time = String.valueOf(System.currentTimeMillis());
        String paySig = DatabaseUtil.signParams(token, String.valueOf(amount), time, appKey, sdkVersion);

        StringBuffer sb = new StringBuffer();
        sb.append(paysrvUrl);
        sb.append("act/comsume.do");
        sb.append(getCommonQuery(mid, token));
        sb.append("&userName=").append(customerId);
        sb.append("&amount=").append(amount);
        sb.append("&transNo=").append(orderNo);
        sb.append("&body=").append(productDesc);
        sb.append("&subject=").append(productName);
        sb.append("&time=").append(time);
        sb.append("&paySig=").append(paySig);
        return sb.toString();
    }

    /**
     * Joins merchantId, appId, serverId, the transaction id and a 14-digit local timestamp with
     * "_". Merchant "m", app "a", server "s" and transId 42 give m_a_s_42_ followed by the
     * timestamp. Two calls in the same second with the same id produce the same key.
     */
    public static String getTransactionKey(long transId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());
        StringBuffer sb = new StringBuffer();
        sb.append(merchantId).append("_").append(appId).append("_")
                .append(serverId).append("_").append(transId).append("_")
                .append(time);
        return sb.toString();
    }

    /**
     * The common tail is appended with no "&" of its own. Because that string starts with "&", it
     * still begins a new pair after type=1.
     */
    private static String getGoRechargeUrl(long mid, String token, float amount) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());
        StringBuffer signature = new StringBuffer();
        signature.append("money=").append(amount).append("&time=").append(time)
                .append("&key=").append(appKey);
        // Recharge signature is computed but not sent with this request
        String sig = Util.md5(signature.toString());

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append("open/payment/go_recharge.html");
        sb.append("?app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&type=").append(1);
        sb.append(getCommonParams());

        return sb.toString();
    }

    /**
     * "logout" is a path segment after memberPath, not an act value.
     */
    private static Uri getLogoutMemberUri(long mid, String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("logout");
        sb.append("?app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Signs with the app signature. The username and mobile are sent raw.
     */
    private static Uri getSendRegisterBindNumVcodeUri(String username,
            String mobile) {
        StringBuffer sb = new StringBuffer();

        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append(sendRegisterBindNumVcodeAction);
        sb.append("&app_id=").append(appId);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(appId).append("|")
                        .append(appKey).toString()));
        sb.append("&username=").append(username);
        sb.append("&mobile=").append(mobile);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }
    
    /**
     * "info" is a path segment after memberPath, followed by the standard token-signed query.
     */
    private static Uri getMemberInfoUri(long mid, String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl()).append(memberPath);
        sb.append("info");
        sb.append("?app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());
        return Uri.parse(sb.toString());
    }

    /**
     * The username argument is sent as number, and the act value is written inline.
     */
    private static Uri getVerifyAccountProtectCodeUri(long mid,
            String username) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=getverfifyaccountprotectcode");
        sb.append("&mid=").append(mid);
        sb.append("&app_id=").append(appId);
        sb.append("&number=").append(username);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Returns null for an empty access token. The token is sent twice, as access_token and oa_at,
     * and appId is sent as both appid and oa_appid.
     */
    public static String getAccountIndexUrl(long mid, String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://portal.example/account/index");
            sb.append("?appid=").append(appId);
            sb.append("&pf=").append(platformType);
            sb.append("&sov=").append(sdkVersion);
            sb.append("&access_token=").append(accessToken);
            sb.append("&cid=").append(cid);
            sb.append("&sig=").append(Util.md5(new StringBuilder().append(appId).append("|").append(appKey).toString()));
            sb.append("&server_id=").append(serverId);
            sb.append("&oa_at=").append(accessToken);
            sb.append("&oa_appid=").append(appId);
            sb.append("&mid=").append(mid);
            return sb.toString();
        }
        return null;
    }

    /**
     * Stores the given URL in the static weiboLoginUrl field before using it. The returned string
     * appends the base query and a par_sig over only the eight base fields.
     */
    public static String setWeiboLoginUrl(String url) {
        weiboLoginUrl = url;
        
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo);

        StringBuffer sb = new StringBuffer();
        sb.append(weiboLoginUrl).append(getBaseQuery());
        sb.append("&par_sig=").append(sig);

        return sb.toString();
    }

    /**
     * Default login URL until setWeiboLoginUrl replaces it. It is initialized when the class
     * loads, even though it is declared after the setter.
     */
    private static String weiboLoginUrl = "http://portal.example/oauth/weibo/login.html";

    /**
     * The platform parameter hides the static platform field. The value is placed as a path
     * segment without encoding.
     */
    public static Uri getOauthCallbackUri(String platform) {
        StringBuffer sb = new StringBuffer();
        sb.append("http://portal.example/oauth/").append(platform)
                .append("/callback.html");
        return Uri.parse(sb.toString());
    }

    /**
     * Returns the remark endpoint with no query. Callers are expected to send the map from
     * buildMemberParams to it separately.
     */
    public static Uri getRemarkUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(ngsdkApiUrl).append("user/remark");
        return Uri.parse(sb.toString());
    }

    /**
     * The ids are appended as given, so the caller must supply an already joined, query-safe list.
     */
    private static Uri getSetMsgReadUri(long mid, String token, String ids) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(memberPath);
        sb.append("?act=").append("setmsgread");
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&ids=").append(ids);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Builds the pay-async consume request. The same timestamp is both sent as time and hashed
     * into pay_sig together with order_no, money and the app key, so the two always agree within a
     * call.
     */
    private static Uri getConsumeUri(long mid, String token, float amount,
            String ext, String subject, String payPassword, String orderNo) {
        try {
            subject = URLEncoder.encode(subject, "UTF-8");
            ext = URLEncoder.encode(ext, "UTF-8");
            if (!TextUtils.isEmpty(payPassword)) {
                payPassword = URLEncoder.encode(payPassword, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());

        String sig = Util.md5(new StringBuffer().append("order_no=")
                .append(orderNo).append("&money=").append(amount)
                .append("&time=").append(time).append("&key=").append(appKey)
                .toString());

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(consumeAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&money=").append(amount);
        sb.append("&eif=").append(ext);
        sb.append("&product_name=").append(subject);
        sb.append("&time=").append(time);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&order_no=").append(orderNo);
        if (!TextUtils.isEmpty(payPassword)) {
            sb.append("&pay_pwd=").append(payPassword);
        }
        sb.append("&pay_sig=").append(sig);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Uses the common path with the ingame act, and sends the user id as userId with no signature.
     */
    private static Uri getInGameUri(long userId) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(commonPath);
        sb.append("?act=ingame");
        sb.append("&app_id=").append(appId);
        sb.append("&userId=").append(userId);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Uses the token-signed pay-async query with the payaccountinfo act.
     */
    public static Uri getPayAccountInfoUri(long mid, String token) {
        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(payAccountInfoAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Only the pay password is encoded. The protect answer is appended raw.
     */
    private static Uri getCheckOldPayPswUri(long mid, String token,
            String protectAnswer, String payPassword) {
        try {
            payPassword = URLEncoder.encode(payPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getBaseUrl());
        sb.append(payAsyncPath);
        sb.append("?act=").append(checkOldPayPswAct);
        sb.append("&app_id=").append(appId);
        sb.append("&mid=").append(mid);
        sb.append("&token=").append(token);
        sb.append("&sig=").append(
                Util.md5(new StringBuffer().append(token).append("|")
                        .append(appKey).toString()));
        sb.append("&pwdprotectanswer=").append(protectAnswer);
        sb.append("&paypassword=").append(payPassword);
        sb.append("&").append(getCommonParams());

        return Uri.parse(sb.toString());
    }

    /**
     * Custom-scheme URLs. paymentFinishUrl is the redirect_uri in getGoChargeUrl.
     */
    public static final String paymentFinishUrl = "djconnect://payment_finish";
    public static final String memberCenterResultUrl = "djmembercenter://result";

    /**
     * These values are appended after act= by the member and pay-async builders. registerByAutoAct
     * is the exception: it is appended as a path segment.
     */
    private static final String modifyPasswordAct = "modifyPassword";
    private static final String verifyPwdProtectAct = "verifypwdprotect";
    private static final String changePwdProtectAct = "changepwdprotect";
    private static final String setPswAct = "set_psw";
    private static final String checkOldPayPswAct = "checkoldpaypsw";
    private static final String payAccountInfoAct = "payaccountinfo";
    private static final String consumeAct = "consume";
    private static final String quesFindPsw1Act = "quesFindPsw_1";
    private static final String quesFindPsw2Act = "quesFindPsw_2";
    private static final String quesFindPsw3Act = "quesFindPsw_3";
    private static final String sendVerifyCodeAct = "sendVerifyCode";
    private static final String bindNumberAct = "bindNumber";
    private static final String newConsumeHistoryAct = "newconsumehistory";
    private static final String newChargeHistoryAct = "newchargehistory";
    private static final String accountInfoAct = "accountinfo";
    private static final String infoAct = "info";
    private static final String addFeedbackAct = "addfeedback";
    private static final String listGoodGamesAct = "listgoodgames";
    private static final String listMsgAct = "listmsg";
    private static final String sendFindPwdSmsAct = "sendfindpwdsms";
    public static final String logoutAction = "logout";
    public static final String addImeiMemberAction = "addimeimember";
    public static final String getImeiMemberAction = "getimeimember";
    public static final String lsBulletinAction = "lsbulletin";
    public static final String checkUsernameAction = "checkusername";
    public static final String getGuestAction = "getguest";
    public static final String guestRegisterAction = "guestregister";
    public static final String sendRegisterBindNumVcodeAction = "sendregisterbindnumvcode";
    private static final String registerAct = "register";
    private static final String registerByAutoAct = "registerbyauto";
    private static final String loginV20Act = "loginv20";

    /**
     * Query shared by the billing builders. Its sig is signParams over appId, the customer id,
     * token, app key and SDK version, not the token MD5 used elsewhere. serverId is sent as seqNum
     * and channel as cid, and serviceType is always 2.
     */
    private static String getCommonQuery(long customerId, String token) {
        String paySig = DatabaseUtil.signParams(appId, String.valueOf(customerId), token, appKey, sdkVersion);

        StringBuffer sb = new StringBuffer();
        sb.append("?appid=").append(appId);
        sb.append("&sig=").append(paySig);
        sb.append("&pf=").append(platformType);
        sb.append("&sov=").append(sdkVersion);
        sb.append("&token=").append(token);
        sb.append("&mid=").append(customerId);
        sb.append("&serviceType=").append("2");
        sb.append("&cid=").append(channel);
        sb.append("&seqNum=").append(serverId);

        return sb.toString();
    }

    /**
     * Must run before the builders. Each field is set before anything that depends on it: channel
     * before cid, key and the other fields before the common tail is rebuilt.
     */
    public static void init(Context context, String merchantId0, String appId0,
            String serverId0, String appKey0) {
        // Clearing the cache first makes the getCommonParams call at the end rebuild the tail from
        // the new values instead of returning the previous one.
        cachedCommonParams = null;
        merchantId = merchantId0;
        appId = appId0;
        serverId = serverId0;
        appKey = appKey0;
        
        channel = Util.getPackageChannel(context);
        key = KeyUtil.getDeviceKey(context);
        
        // Reads Util.SCREEN_WIDTH and SCREEN_HEIGHT at this moment, so they must already be set.
        // For example, 1080 and 1920 give "1080x1920".
        screenSize = new StringBuffer().append(String.valueOf(Util.SCREEN_WIDTH)).append("x").append(String.valueOf(Util.SCREEN_HEIGHT)).toString();
        deviceId = DatabaseUtil.hashDeviceInfo(context);
        cid = channel;
        sdkVersion = DatabaseUtil.getVersion();
        sinfo = DatabaseUtil.getDeviceStats(context);
        // The tail is built last, once serverId, channel and key are all current, and is then
        // served from this cache.
        cachedCommonParams = getCommonParams();
    }

    /**
     * The server id is part of the cached tail, so the cache is cleared and rebuilt right after
     * the assignment. Without that step, later URLs would still carry the old server.
     */
    public static void setServerId(String serverId0, String... extras) {
        serverId = serverId0;
        cachedCommonParams = null;
        cachedCommonParams = getCommonParams();
        if (extras != null && extras.length != 0) {
            // Walks the extras up to the first empty entry; they are not used further
            for (int i = 0; i < extras.length && extras[i] != null && extras[i].length() != 0; i++) {
            }
        }
    }

    /**
     * Billing host used by getConsumeUrl, getChargeUrl and getGoCenterUrl. Its scheme is fixed and
     * not switched by useHttps.
     */
    private static String paysrvUrl = "http://billing.example/";

    /**
     * Adds the charge action and userName to the signed billing query. The name is not encoded.
     */
    private static String getChargeUrl(long mid, String token, String un) {
        StringBuffer sb = new StringBuffer();
        sb.append(paysrvUrl);
        sb.append("act/charge.do");
        sb.append(getCommonQuery(mid, token));
        sb.append("&userName=").append(un);
        return sb.toString();
    }

    /**
     * Returns the cache when it is set. Otherwise it builds a fresh tail on every call without
     * storing it. With server "s", channel "c" and key "k", the tail is
     * &serverId=s&platform=android&version=4.0&channel=c&key=k. Before init, null fields appear as
     * the text "null".
     */
    public static String getCommonParams() {
        if (cachedCommonParams != null) {
            return cachedCommonParams;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("&serverId=").append(serverId).append("&");
        sb.append("platform=").append(platform).append("&");
        sb.append("version=").append(version).append("&");
        sb.append("channel=").append(channel).append("&");
        sb.append("key=").append(key);
        return sb.toString();
    }

    /**
     * Picks the https or http gateway each time it is called, so it always follows the current
     * value of useHttps.
     */
    private static String getBaseUrl() {
        return useHttps ? httpsBaseUrl : httpBaseUrl;
    }

    /**
     * Adds the username, level and VIP level to the signed billing query, all without encoding.
     */
    public static String getGoCenterUrl(long mid, String token,
            String username, String level, String vipLevel) {
        StringBuffer sb = new StringBuffer();
        sb.append(paysrvUrl);
        sb.append("act/gocenter.do");
        sb.append(getCommonQuery(mid, token));
        sb.append("&userName=").append(username);
        sb.append("&level=").append(level);
        sb.append("&vip=").append(vipLevel);
        return sb.toString();
    }

    /**
     * Adds the scheme chosen by useHttps in front of the stored pay-async host.
     */
    public static String getPayAsyncBaseUrl() {
        return useHttps ? "https://" + paysrvPayAsyncHost : "http://"
                + paysrvPayAsyncHost;
    }

    /**
     * Works the same way as getPayAsyncBaseUrl, but uses the second host constant.
     */
    public static String getPayAsyncUrl() {
        return useHttps ? "https://" + paysrvPayAsyncHostAlt
                : "http://" + paysrvPayAsyncHostAlt;
    }

    /**
     * Returns form fields instead of a URL. sig is the app MD5, info encrypts openId&accessToken,
     * and par_sig covers the base fields plus only the access token. server_id is included, but it
     * is not signed.
     */
    public static HashMap<String, String> buildLoginParams(String code, String openId, String accessToken, String nick, String gender, String number) {
        HashMap<String, String> params = new HashMap<String, String>();

        String md5Str = Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString());
        String data = DatabaseUtil.sdkEncrypt(new StringBuffer().append(openId).append("&").append(accessToken).toString());
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, accessToken);

        String phone = number;
        // When no number is given, a fixed phone string is sent, so phone is never empty.
        if (TextUtils.isEmpty(number)) {
            phone = "12345678910";
        }

        params.put("version", version);
        params.put("cid", cid);
        params.put("ss", screenSize);
        params.put("pf", platformType);
        params.put("appid", appId);
        params.put("sig", md5Str);
        params.put("sov", sdkVersion);
        params.put("di", deviceId);
        params.put("sinfo", sinfo);
        params.put("info", data);
        params.put("server_id", serverId);

        params.put("code", code);
        params.put("openid", openId);
        params.put("access_token", accessToken);
        params.put("nick", nick);
        params.put("gender", gender);
        params.put("phone", phone);

        params.put("par_sig", sig);

        return params;
    }

    /**
     * The token is sent under the key remark, and name is sent as vcode only when non-empty.
     * par_sig covers the base fields plus mid and token as strings. Unlike buildLoginParams, this
     * map has no server_id.
     */
    public static HashMap<String, String> buildMemberParams(long mid, String token, String name) {
        HashMap<String, String> params = new HashMap<String, String>();
        
        String sig = DatabaseUtil.signParams(version, cid, screenSize, platformType, appId, sdkVersion, deviceId, sinfo, String.valueOf(mid), token);
        String md5str = Util.md5(new StringBuffer().append(appId).append("|").append(appKey).toString());

        params.put("version", version);
        params.put("cid", cid);
        params.put("ss", screenSize);
        params.put("pf", platformType);
        params.put("appid", appId);
        params.put("sig", md5str);
        params.put("sov", sdkVersion);
        params.put("di", deviceId);
        params.put("sinfo", sinfo);

        params.put("mid", String.valueOf(mid));
        params.put("remark", token);

        if (!TextUtils.isEmpty(name)) {
            params.put("vcode", name);
        }

        params.put("par_sig", sig);

        return params;
    }

}
