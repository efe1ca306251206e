package com.zenrivio.core;

import android.os.FileObserver;

/**
 * Watches one directory for its Xd1RecursiveFolderWatcher and hands each event on with the
 * absolute path of the file. Two observers are equal when they watch the same directory.
 */
public class RecursiveFileObserver extends FileObserver {

	private final String dir;
	private final Xd1RecursiveFolderWatcher owner;

	public RecursiveFileObserver(String dir, Xd1RecursiveFolderWatcher owner) {
		this(dir, owner.eventMask, owner);
	}

	public RecursiveFileObserver(String dir, int mask, Xd1RecursiveFolderWatcher owner) {
		super(dir, mask);
		this.dir = dir;
		this.owner = owner;
	}

	@Override
	public void onEvent(int event, String name) {
		owner.onEvent(event, name == null ? dir : dir + "/" + name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RecursiveFileObserver && dir.equals(((RecursiveFileObserver) o).dir);
	}

	@Override
	public int hashCode() {
		return dir.hashCode();
	}

	@Override
	public String toString() {
		return dir;
	}
}
