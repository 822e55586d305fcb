package com.pb.spectrum.iosdk.datasource;

/**
 * Stand-in for the host platform's field type names, for the types written apart from the plain
 * lower-case ones.
 */
public interface Field {

    String TYPE_DATE = "date";
    String TYPE_TIME = "time";
    String TYPE_DATETIME = "datetime";
}
