/*
 * Fills the inherited map from a media file using MediaMetadataRetriever. Each of nine fields is
 * stored under a fixed key only when the retriever returns a value for it.
 */
package com.zenrivio.core.metadata;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

public class MediaMetadataReader extends MetadataReader {

	public MediaMetadataReader(Context ctx) {
		super(ctx);
	}

	@Override
	public Map<String, String> readMetadata(String path) throws IOException {
		// The retriever is released in finally, so it is freed even when setDataSource rejects the
		// path and the exception goes on to the caller.
		MediaMetadataRetriever metaretriever = new MediaMetadataRetriever();
		try {
		metaretriever.setDataSource(path);
		
		// Each key is queried twice, once for the null check and once for the value. A field the
		// file lacks leaves any earlier entry for that key untouched.
		if (metaretriever.extractMetadata(7) != null) {
			metadataMap.put("Title", metaretriever.extractMetadata(7)); // title
		}
		if (metaretriever.extractMetadata(9) != null) {
			metadataMap.put("Duration", metaretriever.extractMetadata(9));// duration
		}
		if (metaretriever.extractMetadata(1) != null) {
			metadataMap.put("Album", metaretriever.extractMetadata(1)); // album
		}
		if (metaretriever.extractMetadata(13) != null) {
			metadataMap.put("AlbumArtist", metaretriever.extractMetadata(13)); // album_artist
		}
		if (metaretriever.extractMetadata(2) != null) {
			metadataMap.put("Artist", metaretriever.extractMetadata(2)); // artist
		}
		
		if (metaretriever.extractMetadata(3) != null) {
			metadataMap.put("Author", metaretriever.extractMetadata(3)); // author
		}
		
		if (metaretriever.extractMetadata(4) != null) {
			metadataMap.put("Composer", metaretriever.extractMetadata(4)); // composer
		}
		
		if (metaretriever.extractMetadata(6) != null) {
			metadataMap.put("Genre", metaretriever.extractMetadata(6)); // genre
		}
		
		if (metaretriever.extractMetadata(11) != null) {
			metadataMap.put("Lyricist", metaretriever.extractMetadata(11)); // writer
		}
		
		} finally {
		metaretriever.release();
		}
		// The map belongs to the reader, so entries from earlier calls on the same instance are
		// still in it.
		return metadataMap;
	}
}
