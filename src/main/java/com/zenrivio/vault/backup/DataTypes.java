/*
 * Enum of four backup media categories. Each constant pairs a numeric type code, a label string
 * resource id, the MediaStore content URI to query, and a column list kept in mstrColsForHash.
 * Photos, videos and audio use their external media tables. Documents use the generic external
 * Files table.
 */
package com.zenrivio.vault.backup;

import android.net.Uri;
import android.provider.MediaStore;

import com.zenrivio.resources.Resources2;

public enum DataTypes {
    PHOTOS_MC(0, Resources2.Strings.main_menu_photos,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{ MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED }),
    VIDEOS_MC(1, Resources2.Strings.main_menu_videos,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            new String[]{ MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED }),
    AUDIOS_MC(2, Resources2.Strings.main_menu_audios,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            new String[]{ MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED }),
    /**
     * Unlike the other three, this constant queries every external file and takes TITLE where the
     * others take DISPLAY_NAME.
     */
    DOCS_MC(3, Resources2.Strings.main_menu_docs,
            MediaStore.Files.getContentUri("external"),
            new String[]{ MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.DATE_MODIFIED });

    /**
     * Set explicitly through the constructor, so reordering the constants does not change these
     * 0-3 codes.
     */
    public int mnType;

    public Uri mUri;
    /**
     * Every constant lists its columns in the same order: _ID, DATA, a name column, then
     * DATE_MODIFIED.
     */
    public String mstrColsForHash[];

    private int mnLabelId;

    private DataTypes(int nType, int labelId, Uri uri, String strColsForHash[]) {
        this.mnType = nType;
        this.mUri = uri;
        this.mstrColsForHash = strColsForHash;
        this.mnLabelId = labelId;
    }
}
