/*
 * Lists result and progress codes for a peer-to-peer file stream, each tied to an integer id. Ids
 * -1 through 10 are outcomes, 100 through 104 are informational steps, and fromId turns a received
 * id back into a constant.
 */
package com.zenrivio.utils;

/**
 * Ids for P2P File stream error
 */
public enum P2PStreamError {
    CANCELLED                   (-1),
    SUCCESS                     (0),
    NO_NETWORK                  (1),
    REMOTE_DEVICE_SIGNED_OUT    (2),
    CONNECTION_TIMED_OUT        (3),
    FILE_NOT_FOUND              (4),
    UNABLE_PROCESS_FILE         (5),
    SERVER_NETWORK_ERROR        (6),
    CHANNEL_BUSY                (7),
    REMOTE_DEVICE_NOT_REACHABLE (8),
    FILE_SIZE_BIG               (9),
    SERVER_STREAM_TIMEOUT       (10),
    INFO_CONNECTING_TO_DEVICE   (100),
    INFO_P2P_CONNECTED          (101),
    INFO_STREAM_START           (102),
    INFO_FILE_QUEUED            (103),
    INFO_DOWNLOAD_FROM_CLOUD    (104);
    private int id;

    P2PStreamError(int id) {
        this.id = id;
    }

    /**
     * Scans values() in declaration order. An id with no match, such as 11, returns SUCCESS rather
     * than null.
     */
    public static P2PStreamError fromId(int id)
    {
        for(P2PStreamError ms: P2PStreamError.values()) {
            if (ms.id == id)
                return ms;
        }
        return SUCCESS;
    }

    public int getId() {
        return id;
    }
}
