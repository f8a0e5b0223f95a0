/*
 * Holds one account's profile, balance figures and counters, with its verification and security
 * settings in the nested Verification object. Every field is private and set one at a time through
 * its setter, and nothing checks one field against another. Java serialization carries the whole
 * object graph, so Verification must stay Serializable as well, or writing an Account fails.
 */
package com.app.model;

import java.io.Serializable;

/**
 * The signed-in account as AccountActivity reads it; travels to the settings screens in the
 * "account" extra.
 */
public class Account implements Serializable {

    /**
     * No constructor fills anything, so numeric fields start at 0 and String or object fields at
     * null until their setter runs.
     */
    private int id;
    private String username;
    private String name;
    private String email;
    private String gender;
    private String phone;
    private String address;
    /**
     * balance and balanceStr are set separately and nothing ties them together, so whoever changes
     * the amount must also set its text form, or the two will disagree.
     */
    private int balance;
    private String balanceStr;
    private String status;
    private String type;
    /**
     * Null until setVerification runs, so callers of getVerification must allow for null.
     */
    private Verification verification;
    private int totalTrx;
    private String regDate;

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the held object itself, not a copy, so changes made through it show up in this
     * account.
     */
    public Verification getVerification() {
        return verification;
    }

    public void setVerification(Verification verification) {
        this.verification = verification;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /**
     * Verification state and security settings of the account ("data" of the account details).
     */
    public static class Verification implements Serializable {

        /**
         * Each flag is false until its setter runs, so false alone cannot tell an unverified state
         * from one that was never filled in.
         */
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        /**
         * otp and orderVerifyPassword stay null until set, so code comparing them should handle
         * null.
         */
        private String otp;
        private boolean loginNotify;
        private String orderVerifyPassword;

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        public String getOtp() {
            return otp;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public String getOrderVerifyPassword() {
            return orderVerifyPassword;
        }

        public void setOrderVerifyPassword(String orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }
    }
}
