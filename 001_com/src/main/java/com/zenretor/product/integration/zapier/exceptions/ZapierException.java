package com.zenretor.product.integration.zapier.exceptions;

public class ZapierException extends Exception {

    protected String zenvolorErrorMessage;

    /**
     * The exception message joins both texts with no separator before "Event message:", while only
     * the second text is kept for getZenvolorErrorMessage.
     */
    public ZapierException(String zapierErrorMessage, String zenvolorErrorMessage) {
        super("Zapier Message: " + zapierErrorMessage + "Event message: " + zenvolorErrorMessage);
        this.zenvolorErrorMessage = zenvolorErrorMessage;
    }

    public String getZenvolorErrorMessage() {
        return zenvolorErrorMessage;
    }

}
