package com.zenrivio.source;

public interface SourceStatus {

    /**
     * constant indicate status is not yet registered
     */
    int STATUS_NOT_REGISTERED = -101;
    /**
     * The status code for success.
     */
    int STATUS_SUCCESS = 204;
    /**
     * The status code for progressing
     */
    int STATUS_PROGRESSING = 201;
    /**
     * 200 OK
     */
    int STATUS_COMPLETED = 200;
    /**
     * For some intermediate states
     */
    int STATUS_INTERMEDIATE = -203;
    /**
     * The status code for general error. If there is an Parsing error or
     * internal error, use this status code.
     */
    int STATUS_GENERAL_ERROR = -100;
    /**
     * The status code for authentication failures
     */
    int STATUS_AUTH_ERROR = -3;
    /**
     * The status code for authentication passwd is incorrect
     */
    int STATUS_AUTH_PASSWD_INCORRECT = -4;
    /**
     * The status code for we are unable to communicate with facebook network
     */
    int STATUS_AUTH_CONN_ERROR = -5;
    /**
     * This status code for authenticated.
     */
    int STATUS_AUTHENTICATED = 2;
    /**
     * The Operation is not supported.
     */
    int STATUS_OP_NOT_SUPPORTED = -301;
    /**
     * The request is already queued.
     */
    int STATUS_REQ_QUEUED = 300;
    /**
     * The status code for ERROR
     */
    int STATUS_ERROR = -202;

}
