/*
 * Bundles the deposit rules: whether deposits are allowed, the overall min, max and multiple, the
 * per-weekday times in DepositDays, and a list of DepositPayment methods, each with its own
 * limits. All values are plain fields set from outside. Nothing here validates an amount against
 * them, so any caller that validates must do so itself.
 */
package com.app.model;

import java.util.ArrayList;

/**
 * The deposit rules: limits, opening days and the payment methods allowed.
 */
public class DepositTerms {

    /**
     * Defaults to false until setAllowDeposit runs.
     */
    private boolean allowDeposit;
    /**
     * min, max and multiple are ints that start at 0 until set; nothing here checks that min is at
     * most max.
     */
    private int min;
    private int max;
    private int multiple;
    private DepositDays days;
    /**
     * getPayments returns the list itself, not a copy, so adding or removing items through it
     * changes these terms. The list is null until setPayments runs.
     */
    private ArrayList<DepositPayment> payments;

    public boolean isAllowDeposit() {
        return allowDeposit;
    }

    public void setAllowDeposit(boolean allowDeposit) {
        this.allowDeposit = allowDeposit;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setDays(DepositDays days) {
        this.days = days;
    }

    public ArrayList<DepositPayment> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<DepositPayment> payments) {
        this.payments = payments;
    }

    /**
     * Opening hours of each weekday.
     */
    public static class DepositDays {

        /**
         * Each weekday is a free-form String, null until set; nothing here parses it.
         */
        private String sunday;
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;

        public void setSunday(String sunday) {
            this.sunday = sunday;
        }

        public void setMonday(String monday) {
            this.monday = monday;
        }

        public void setTuesday(String tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday) {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday) {
            this.thursday = thursday;
        }

        public void setFriday(String friday) {
            this.friday = friday;
        }

        public void setSaturday(String saturday) {
            this.saturday = saturday;
        }
    }

    /**
     * A payment method for deposits with its own limits.
     */
    public static class DepositPayment {

        private String id;
        private String name;
        /**
         * rate, round, min and max are ints that start at 0. This min and max are kept apart from
         * the overall limits of DepositTerms.
         */
        private int rate;
        private int round;
        private int min;
        private int max;
        private String template;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setRound(int round) {
            this.round = round;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public void setTemplate(String template) {
            this.template = template;
        }
    }
}
