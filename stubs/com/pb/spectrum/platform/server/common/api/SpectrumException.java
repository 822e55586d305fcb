package com.pb.spectrum.platform.server.common.api;

/**
 * Stand-in for the host platform's checked base exception.
 */
public class SpectrumException extends Exception {

    public SpectrumException(String message, Throwable cause) {
        super(message, cause);
    }
}
