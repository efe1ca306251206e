package com.zenrivio.core;

/**
 * A file to delete on the server: its path and its tid.
 */
public class DeleteItem {
    private String path;
    private int id;

    public DeleteItem(String path, int id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }
}
