package com.zenrivio.xd1ui.data;

/**
 * Identify the provider type for add account
 */
public enum AddAccountType {
    /**
     * Each constant names one provider kind that an added account can have.
     */
    MOBILE, FACEBOOK, PC, TABLET, DROPBOX, DRIVE
}
