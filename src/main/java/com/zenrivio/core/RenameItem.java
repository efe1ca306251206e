package com.zenrivio.core;

/**
 * A pending rename: the old and the new path, and its rename_entry_table row id.
 */
public class RenameItem {
    private String oldName;
    private String newName;
    private int id;

    public RenameItem(String oldName, String newName, int id) {
        this.oldName = oldName;
        this.newName = newName;
        this.id = id;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    public int getId() {
        return id;
    }
}
