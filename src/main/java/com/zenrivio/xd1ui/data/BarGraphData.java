/*
 * Holds the values for one bar of a bar graph: a label, a maximum and a current size as floats, a
 * size type string, and the device's name and type name. Every field is set once by the
 * constructor and afterwards only read through its getter.
 */
package com.zenrivio.xd1ui.data;

import java.io.Serializable;

/**
 * Bar graph data holder.
 */
public class BarGraphData implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String sourceNameLabel;
    private float maxSize;
    private float currentSize;
    private String sizeType;
    private String deviceName;
    private String deviceTypeName;

    public BarGraphData(String sourceNameLabel, float maxSize, float currentSize, String sizeType, String deviceName, String deviceTypeName) {
        this.sourceNameLabel = sourceNameLabel;
        this.maxSize = maxSize;
        this.currentSize = currentSize;
        this.sizeType = sizeType;
        this.deviceName = deviceName;
        this.deviceTypeName = deviceTypeName;
    }

    public String getSourceNameLabel() {
        return sourceNameLabel;
    }

    public float getMaxSize() {
        return maxSize;
    }

    public float getCurrentSize() {
        return currentSize;
    }

    public String getSizeType() {
        return sizeType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }
}
