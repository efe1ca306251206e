package com.zenrivio.core;

/**
 * One row of the local file index: the file's path, its files_paths row id (the file's tid)
 * and its last-modified time in millis.
 */
public class FileRecord {
    private String path;
    private int id;
    private long modifiedTime;

    public FileRecord(String path, int id, long modifiedTime) {
        this.path = path;
        this.id = id;
        this.modifiedTime = modifiedTime;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}
