package com.starmicronics.stario;

/**
 * Thrown when a port cannot be opened or a printer does not answer as expected. The error code
 * tells some failures apart, for example -3 when the paper was not removed.
 */
public class StarIOPortException extends Exception
{
    private final int errorCode;

    public StarIOPortException(String message)
    {
        this(message, 0);
    }

    public StarIOPortException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
