/*
 * Describes a folder by name, parent path, a file count and an optional full path. Equality and
 * hash rest only on name and parent path, so count and full path can change without affecting set
 * or map lookups. Sorting puts entries that have a full path first, then orders by the joined
 * path.
 */
package com.zenrivio.storage;

import java.io.File;

/**
 * Provides methods to store and retrieve folder details
 */
public class FolderEntry implements Comparable {
	private String name;
	private String parentPath;
	private int count;
	private String fullPath;

	public FolderEntry() {
	}

	public FolderEntry(String name, String parentPath, int count) {
		this.name = name;
		this.parentPath = parentPath;
		this.count = count;
	}

	// Entries with a full path come first, then ordered by path
	public int compareByPath(FolderEntry folderEntry) {

		if (fullPath != null && folderEntry.fullPath == null) {
			return -1;
		} else if (fullPath == null && folderEntry.fullPath != null) {
			return 1;
		}

		// When both entries or neither have a full path, order falls to the joined parent/name
		// string; for example /a/B sorts before /a/c because uppercase letters sort first.
		return (getPath().compareTo(folderEntry.getPath()));
	}

	public String getName() {
		return name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
	
	public String getPath() {
		// Joins with the platform separator; a null parent produces the text null before the
		// separator.
		return parentPath+File.separator+name;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public int compareTo(Object comparableObj) {
		return compareByPath((FolderEntry) comparableObj);
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FolderEntry other = (FolderEntry) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (parentPath == null) {
			if (other.parentPath != null)
				return false;
		} else if (!parentPath.equals(other.parentPath))
			return false;
		return true;
	}

	public String getFullPath() {
		return fullPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((parentPath == null) ? 0 : parentPath.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return getPath()+" : "+fullPath;

	}

}
