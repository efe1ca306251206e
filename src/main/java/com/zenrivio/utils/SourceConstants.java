package com.zenrivio.utils;

/**
 * The Class SourceConstants.
 */
public class SourceConstants {

	/** The Constant googleDriveLabel. */
	public static final Object googleDriveLabel = "GoogleDrive";
}
