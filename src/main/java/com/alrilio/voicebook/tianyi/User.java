/*
 * Serializable holder for an account's profile values, with one private field per value, a plain
 * getter and setter for each, and no logic or validation. YueDianPayActivity gets a User from
 * parsed user-info JSON and uses getRead_point as the balance that a book's price is subtracted
 * from.
 */
package com.alrilio.voicebook.tianyi;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * Fixed so serialized instances stay readable across builds; changing it makes previously
     * stored objects fail to deserialize.
     */
    private static final long serialVersionUID = 6252252949435974573L;

    private String email;

    private int experience;

    private String interest;

    private String next_level;

    private String nick_name;

    /**
     * If never set this reads 0, so any book with a positive price counts as unaffordable on the
     * payment screen.
     */
    private int read_point;

    private int status;

    private String user_age;

    private String user_level;

    private String user_phone;

    private int user_score;

    private int user_sex;

    /**
     * Unset String fields read as null and int fields read as 0.
     */
    public String getEmail() {
        return email;
    }

    public int getExperience() {
        return experience;
    }

    public String getInterest() {
        return interest;
    }

    public String getNext_level() {
        return next_level;
    }

    public String getNick_name() {
        return nick_name;
    }

    public int getRead_point() {
        return read_point;
    }

    public int getStatus() {
        return status;
    }

    public String getUser_age() {
        return user_age;
    }

    public String getUser_level() {
        return user_level;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public int getUser_score() {
        return user_score;
    }

    public int getUser_sex() {
        return user_sex;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setNext_level(String next_level) {
        this.next_level = next_level;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    /**
     * Accepts any value, negative included, since nothing here bounds the balance.
     */
    public void setRead_point(int read_point) {
        this.read_point = read_point;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUser_age(String user_age) {
        this.user_age = user_age;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public void setUser_score(int user_score) {
        this.user_score = user_score;
    }

    public void setUser_sex(int user_sex) {
        this.user_sex = user_sex;
    }

}
