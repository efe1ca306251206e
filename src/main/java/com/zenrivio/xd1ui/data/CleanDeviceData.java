package com.zenrivio.xd1ui.data;

/**
 * Clean device data holder: what the clean-up of a device can free.
 */
public class CleanDeviceData {

    private int oldAppFiles;
    private float systemJunk;
    private float tempFiles;
    private int cleanableSize;

    public CleanDeviceData(int oldAppFiles, float systemJunk, float tempFiles, int cleanableSize) {
        this.oldAppFiles = oldAppFiles;
        this.systemJunk = systemJunk;
        this.tempFiles = tempFiles;
        this.cleanableSize = cleanableSize;
    }
}
