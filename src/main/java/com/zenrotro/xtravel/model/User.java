/*
 * Plain bean for the account; XTravel.putUserData and getUserData map each field to and from the
 * JSON keys listed, so a new field needs adding in both places. Every field is null when its key
 * is missing from the stored JSON.
 */
package com.zenrotro.xtravel.model;

/**
 * The signed-in user as the server describes it (phone, access_token, uid, avatar, city_code,
 * gender, nickname, city_name, reg_time).
 */
public class User {

    /**
     * All fields are strings, gender and reg_time included, as they are stored.
     */
    private String phone;
    /**
     * Stored under the key access_token.
     */
    private String token;
    private String uid;
    private String avatar;
    private String city_code;
    private String gender;
    private String nickname;
    /**
     * Stored under the key city_name.
     */
    private String cityName;
    private String reg_time;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCity_code() {
        return city_code;
    }

    public void setCity_code(String city_code) {
        this.city_code = city_code;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getReg_time() {
        return reg_time;
    }

    public void setReg_time(String reg_time) {
        this.reg_time = reg_time;
    }
}
