package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Stand-in for the host platform's exception: the database could not be reached or read.
 */
public class DataSourceRuntimeException extends SpectrumException {

    public DataSourceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
