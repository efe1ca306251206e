package com.zenrivio.csp.sdk;

/**
 * Stand-in for the messaging platform client's service interface (see CspSDK). Every request and
 * answer is JSON text.
 */
public interface ICSPClientService {

    /** Sends a command to the client named by client_id. */
    boolean sendMessagingEvent(String json);

    /** Answers [{"deviceid": this client's id, "hwid": this device's hardware id}]. */
    String getAppInfo(String json);

    /** Asks for commands of type eventid as local broadcasts of action intent_filter. */
    boolean registerMessaging(String json);

    /** Reports an event of the app. */
    void reportEvent(String json);
}
