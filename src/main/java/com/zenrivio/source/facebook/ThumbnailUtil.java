/*
 * Thumbnail helpers for Facebook photos. One method decodes a local photo through MediaThumbnails.
 * The other chooses, among a photo's image variants, the URL whose size is closest to 256x256,
 * falling back to a given source.
 */
package com.zenrivio.source.facebook;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenrivio.source.facebook.resp.FacebookPhoto;
import com.zenrivio.source.facebook.resp.FacebookThumb;
import com.zenrivio.utils.MediaThumbnails;

public class ThumbnailUtil {
    private static final int THUMB_HEIGHT=256;
    private static final int THUMB_WIDTH=256;

        public static Bitmap fetchThumbnail(String  photoPath, Context parent) {
            return MediaThumbnails.decodeScreenSizedBitmap(photoPath, parent);
        }


    /**
     * Scores each variant as |256-height| + |256-width| and keeps the lowest; a tie keeps the
     * earlier variant. Returns source unchanged when photo or its image list is null, or when no
     * variant scores below the starting 4096.
     */
    public static String getProperThumbLink(String source, FacebookPhoto photo) {
        String newSource=source;
        FacebookThumb min =null;
        // start values for the closest size difference found so far
        int heightSum=2048;
        int widthSum=2048;
        if (photo!=null && photo.getImages()!=null){
            for(FacebookThumb thumb:photo.getImages()){
                int heightDiff=Math.abs(THUMB_HEIGHT-thumb.getHeight());
                int widthDiff=Math.abs(THUMB_WIDTH-thumb.getWidth());
                // Example: a 320x240 variant scores 64+16=80 and a 130x130 one scores 126+126=252,
                // so the 320x240 link wins.
                if (heightDiff+widthDiff< heightSum+widthSum){
                    heightSum=heightDiff;
                    widthSum=widthDiff;
                    min=thumb;
                }
            }
            if (min!=null) {
                newSource=min.getSource();
            }
        }
        return newSource;
    }
}
