/*
 * Base class for readers that turn a file path into a string map of metadata. create picks the
 * subclass from MimeTypes.getMediaType of the file name.
 */
package com.zenrivio.core.metadata;

import android.content.Context;

import com.zenrivio.utils.MimeTypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MetadataReader {
	protected Context context;
	protected Map<String, String> metadataMap;
	
	public MetadataReader(Context ctx) {
		metadataMap = new HashMap<String, String>();
		context = ctx;
	}
	
	public abstract Map<String, String> readMetadata (String path) throws IOException;

	/**
	 * Type 1 yields an EXIF reader and type 3 a media reader; any other type gives null, which
	 * callers must check.
	 */
	public static MetadataReader create(Context ctx, String fileName) {
		MetadataReader metadataReader = null;
		MimeTypes mimeTypes = new MimeTypes();
		switch (mimeTypes.getMediaType(fileName)) {
		case 1:
			metadataReader = new ExifMetadataReader(ctx);
			break;
		case 3:
			metadataReader = new MediaMetadataReader(ctx);
			break;
		}
		return metadataReader;
	}
}
