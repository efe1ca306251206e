package com.zenrivio.xd1ui.data;

/**
 * Plain holder of a name and two sizes. Fields never set keep Java defaults.
 */
public class FileEntry {
	public String name;
	public int width;
	public int height;
}
