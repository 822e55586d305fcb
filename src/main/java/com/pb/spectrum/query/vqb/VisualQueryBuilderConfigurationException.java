/*
 * Checked exception for the query builder that carries an ErrorCode beside its message;
 * getErrorCode lets callers rethrow with the same code, and the code-only constructor leaves the
 * message null.
 */
package com.pb.spectrum.query.vqb;

public class VisualQueryBuilderConfigurationException  extends Exception {

    private ErrorCode errorCode;

    public VisualQueryBuilderConfigurationException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public VisualQueryBuilderConfigurationException(ErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

}
