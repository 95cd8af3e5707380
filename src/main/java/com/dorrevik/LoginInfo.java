/*
 * Login result filled by Dorrevik in the same package; msg carries server or error text, and the
 * other fields are set only on success.
 */
package com.dorrevik;

/**
 * 登录返回值
 */
public final class LoginInfo {
    String umid;
    String userName;
    String nickName;
    String token;
    String msg;

    public String getUmid() {
        return umid;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getToken() {
        return token;
    }

    public String getMsg() {
        return msg;
    }
}
