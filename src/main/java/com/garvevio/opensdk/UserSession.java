/*
 * Holds the tokens and user data of one login. GarveVioOpenSDK reads isSessionValid to decide when
 * a query needs a session refresh first, and checks the user id to decide whether the user is
 * logged in.
 */
package com.garvevio.opensdk;

import com.garvevio.opensdk.util.Logger;

public class UserSession {

    private String token;
    private String scope;
    private String sessionKey;
    private String accessToken;
    /**
     * checkInitialized in GarveVioOpenSDK treats a null value as not logged in.
     */
    private String userId;
    private long expireTime;
    private String refreshToken;
    private String nickname;

    /**
     * Needs both an access token and a time check. With accessToken set and expireTime 0 this is
     * always true; with expireTime 1700 and current 1800 it is false, and so is any case with a
     * null access token.
     */
    public boolean isSessionValid() {
        return accessToken != null && !isExpired();
    }

    /**
     * expireTime is in seconds, the unit of the current value computed below. Zero or negative
     * means it never expires, and a value at or below current counts as expired.
     */
    private boolean isExpired() {
        long current = System.currentTimeMillis() / 1000L;
        Logger.d("expire = " + expireTime + ", current = " + current);
        // Example: expireTime 1000 with current 1000 counts as expired, and at current 999 it does
        // not.
        return expireTime > 0 && expireTime <= current;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Must be in seconds to match isExpired; a millisecond value would stay far in the future and
     * never expire.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
