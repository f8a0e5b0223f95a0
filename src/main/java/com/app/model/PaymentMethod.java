/*
 * Describes one payment method with its name, template, rate and round values and two flags,
 * confirmButton and disabled.
 */
package com.app.model;

/**
 * A payment method of the "payments" start-up data; id is its code.
 */
public class PaymentMethod {

    /**
     * A String, so compare it with equals rather than ==.
     */
    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    /**
     * Both flags start false, so a method whose data never sets disabled counts as enabled.
     */
    private boolean confirmButton;
    private boolean disabled;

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

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public boolean isConfirmButton() {
        return confirmButton;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
