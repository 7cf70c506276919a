package com.huawei.hms.hmsscankit;

/**
 * Stand-in for the scan kit's encoding error (the kit is not served by any registry).
 */
public class WriterException extends Exception {
    public WriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
