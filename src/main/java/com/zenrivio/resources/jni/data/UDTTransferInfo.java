/*
 * Holds one UDT transfer's host, port, file name, file size, transfer key and user id, filled
 * either by UDTJNI.jniCreateUDT from the native reply or through setters. equals and hashCode use
 * only those six values; label and note can be set but have no getters, and neither takes part in
 * equality or hashing.
 */
package com.zenrivio.resources.jni.data;

public class UDTTransferInfo {

    private String label;
    
    private String note;

    private String host;
    
    private int port;
    
    private String fileName;
    
    private int fileSize;
    
    private String transferKey;
    
    private String userId;

    /**
     * Leaves every string field null. equals treats such null fields as equal only to null.
     */
    public UDTTransferInfo() {
        super();
    }

    /**
     * Parameter order matches the field order of the '#'-separated reply parsed in
     * UDTJNI.jniCreateUDT; no argument is checked, so null strings are stored as given.
     */
    public UDTTransferInfo(String host, int port, String fileName, int fileSize, String transferKey, String userId) {
        super();
        this.host = host;
        this.port = port;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.transferKey = transferKey;
        this.userId = userId;
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setTransferKey(String transferKey) {
        this.transferKey = transferKey;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTransferKey() {
        return transferKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUserId() {
        return userId;
    }

    public void setNote(String note) {
        this.note = note;
    }
    
    /**
     * Any of host, fileName, transferKey and userId may be null on either instance; a null field
     * equals only a null field.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual=false;
        // instanceof is already false for null, so the null test changes no outcome; instances of
        // subclasses also pass this check.
        if(o!=null && o instanceof UDTTransferInfo){
            UDTTransferInfo udtTransferInfo=(UDTTransferInfo) o;
            // Every int and string field must match; label and note are ignored, so two instances
            // that differ only there are equal.
            if(this.port==udtTransferInfo.port && this.fileSize==udtTransferInfo.fileSize &&
               same(this.host, udtTransferInfo.host) && same(this.fileName, udtTransferInfo.fileName)&&
               same(this.transferKey, udtTransferInfo.transferKey)&&same(this.userId, udtTransferInfo.userId)){
                isEqual=true;
            }
        }
        return isEqual;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
    
    /**
     * Combines the same six fields as equals with the usual multiply-by-31 fold, so equal objects
     * hash alike. With port 0, fileSize 0 and all four strings null, the steps give 31, 961,
     * 29791, 923521, 28629151 and 887503681.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + port;
        result = prime * result + fileSize;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((transferKey == null) ? 0 : transferKey.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

	
}
