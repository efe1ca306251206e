package com.zenrivio.resources.jni.data;

/**
 * Result codes as plain ints. The codes 8004, 8007 and 8010 have no constant.
 */
public enum UDTP2PResult {
    SUCCESS	(0),
    FILE_NOT_FOUND			(8000),
    FILE_OPEN_ERROR		(8001),
    FILE_CREATE_ERROR			(8002),
    FILE_TOO_BIG	(8003),
    FILE_WRITE_ERROR			(8005),
    EMPTY_FILE			(8006),
    OUT_OF_MEMORY	(8008),
    FILE_ABORT			(8009),
    DENIED_REQUEST			(8011),
    TIME_OUT	(8012),
    NO_NETWORK			(8013),
    CHANNEL_BUSY			(8014),
    UNDEFINED		(9000);
    
    private int id;

    private UDTP2PResult(int value){
        id = value;
    }

    /**
     * Create result ENUM from the id
     * @param id
     * @return the matching result, or UNDEFINED if no result has this id
     */
    public static UDTP2PResult fromCode(int id) {
        // values() returns a new array on each call, so each lookup is a linear scan.
        UDTP2PResult errs[] = UDTP2PResult.values();
        for (UDTP2PResult err : errs) {
            if (err.id == id)
                return err;
        }
        return UNDEFINED;
    }
}
