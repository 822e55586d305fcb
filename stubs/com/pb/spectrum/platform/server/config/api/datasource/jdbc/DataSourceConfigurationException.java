package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Stand-in for the host platform's exception: the connections could not be read.
 */
public class DataSourceConfigurationException extends SpectrumException {

    public DataSourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
