/*
 * Holds in-memory login state: the logged-in and paid flags, the user ID and password, save-option
 * flags, and the OAuth flag and SNS type read from P.auth() at construction. Logging out resets
 * the credentials and reloads the user ID from stored preferences. getUserID builds the account ID
 * with the app's domain resource appended. getUserID(int) chooses between that ID and a fixed one
 * according to an item's paid value.
 */
package com.galleza.crypto;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.storage.pref.P;
import com.galleza.utils.ResUtils;
import com.galleza.utils.StringUtils;

/**
 * Authorization
 */
public class Auth {
    private boolean paidUser = false;

    private boolean isLoggedIn = false;
    private String userID = "";
    private String userPW = "";
    private boolean idSave = false;
    private boolean pwSave = false;
    private boolean isOAuth = false;
    private String snsType = "";

    public Auth() {
        setOAuth(P.auth().getIsOAuth());
        setSNSType(P.auth().getSnsType());
        // Starts logged out, which also loads the saved user ID and clears the password and both
        // save options.
        setLogin(false, false);
    }

    public boolean isFreeUser() {  return !paidUser; }
    public boolean isPaidUser() { return paidUser; }

    public void setLogin(boolean boLogin, boolean boPaidUser) {
        isLoggedIn = boLogin;
        paidUser = boPaidUser;
        // Only a logout clears fields; a login keeps whatever ID, password and options were
        // already set.
        if(!boLogin) {  //로그아웃인 경우 변수 초기화
            // The ID is reloaded from stored preferences rather than emptied, so a stored ID is
            // still present after logout.
            userID =  P.auth().getUserID();
            userPW = "";
            idSave = false;
            pwSave = false;
        }
    }

    public boolean isLoggedIn() { return isLoggedIn; }
    public boolean isLoggedInPaid() { return isLoggedIn && isPaidUser(); }

    public void setIDSaveOption(boolean boSave) { idSave = boSave; }
    public boolean getIDSaveOption() { return idSave; }

    public void setPWSaveOption(boolean boSave) { pwSave = boSave; }
    public boolean getPWSaveOption() { return pwSave; }

    public void setOAuth(boolean entity) { isOAuth = entity; }
    public boolean isOAuth() { return isOAuth; }

    public void setSNSType(String entity) { snsType = entity; }
    public String getSnsType() { return snsType; }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    //앱별로 추가되는 도메인을 붙여서 반환한다.
    public String getUserID() {
        String id = getUserIDWithoutDomain();
        // 일반유저는 Free 공통계정이므로 도메인붙이기 제외시킨다.
        if(!"mltests".equals(id)) {
            String domain = ResUtils.getString(R.string.app_domain);
            if (!StringUtils.isNullOrWhitespace(domain)) {
                //형식에 따른 포멧팅 수행
                id = String.format("%s@%s", id, domain);
            }
        }
        return id;
    }

    //입력된 item에 따른 ID추출
    public String getUserID(int boPaid) {
        // Paid or bonus values return the domain-qualified account ID; every other value returns
        // the fixed "mltests" ID with no domain.
        if(LectureListItem.isPaid(boPaid) || LectureListItem.isBonus(boPaid) ) {
            return getUserID();
        }
        else return "mltests";
    }

    /** 앱도메인을 붙이기 전의 상태 */
    //도메인이 붙지 않은 실제 ID 반환
    public String getUserIDWithoutDomain() {
        return userID;
    }

    public void setUserPW(String userPW) {
        this.userPW = userPW;
    }

    public String getUserPW() {
        return userPW;
    }
}
