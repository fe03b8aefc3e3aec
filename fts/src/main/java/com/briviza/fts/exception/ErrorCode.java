package com.briviza.fts.exception;

/**
 * <p>
 * Simple class used in case of parametrized errors with different message or
 * code.
 * </p>
 * 
 */
public class ErrorCode {

    
    private int code;
    private String message;

    /**
     * ErrorCode constructor.
     * 
     * @param aCode code of the error
     */
    protected ErrorCode(int aCode) {
        // The message stays null with this constructor. ApplicationException.getMessage then
        // returns null, or "prefix : null" when a dynamic text is given.
        code = aCode;
    }

    /**
     * ErrorCode constructor.
     * 
     * @param aCode code of the error
     * @param aMessage corresponding message
     */
    public ErrorCode(int aCode, final String aMessage) {
        code = aCode;
        message = aMessage;
    }

       
    /**
     * Get the code.
     * 
     * @return the code.
     */
    public int getCode() {
        return code;

    }

    /**
     * Get the message.
     * 
     * @return the message.
     */
    public String getMessage() {
        return message;

    }

}
