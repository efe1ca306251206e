/*
 * Holds the JSON key names for Graph API responses, grouped into nested constant classes per
 * object kind. It also holds the album TYPE enum and a parser that maps type text to it.
 */
package com.zenrivio.source.facebook.resp;

public class FBResponseStructure {

    /**
     * Keys inside a response's paging object: links to adjacent pages and a cursors object.
     */
    public static class PAGING {
        public static final String PREVIOUS = "previous";
        public static final String NEXT = "next";
        public static final String CURSORS = "cursors";
    }

    /**
     * Keys inside the paging cursors object, the markers used to request the page after or before
     * the current one.
     */
    public static class CURSORS {
        public static final String AFTER = "after";
        public static final String BEFORE = "before";
    }

    /**
     * Keys of the signed-in account's own details.
     */
    public static class ME_DETAILS {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
    }

    /**
     * Constant names are spelled exactly as the lowercase type strings that getTypeEnum
     * recognises.
     */
    public enum TYPE {app, cover, profile, mobile, wall, normal,album}

    /**
     * Trims and compares case-insensitively, so " Cover " gives TYPE.cover. Null, blank or
     * unrecognised text gives null, never an exception.
     */
    public static TYPE getTypeEnum(String t) {
        TYPE type = null;
        if (t != null) {
            t = t.trim();
            if (!"".equals(t)) {
                if ("app".equalsIgnoreCase(t))
                    type = TYPE.app;
                else if ("cover".equalsIgnoreCase(t))
                    type = TYPE.cover;
                else if ("profile".equalsIgnoreCase(t))
                    type = TYPE.profile;
                else if ("mobile".equalsIgnoreCase(t))
                    type = TYPE.mobile;
                else if ("wall".equalsIgnoreCase(t))
                    type = TYPE.wall;
                else if ("normal".equalsIgnoreCase(t))
                    type = TYPE.normal;
                else if ("album".equalsIgnoreCase(t))
                    type = TYPE.album;
            }
        }
        return type;
    }

    /**
     * Keys of one comment object.
     */
    public static class COMMENT {
        public static final String ID = "id";
        public static final String MESSAGE = "message";
        public static final String LIKE_COUNT = "like_count";
        public static final String USER_LIKES = "user_likes";
        public static final String CREATED_TIME = "created_time";
        public static final String COMMENT_COUNT = "comment_count";
        public static final String CAN_REMOVE = "can_remove";
    }

    /**
     * Keys of one photo tag; x and y give the tag's position on the photo.
     */
    public static class TAG {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String CREATED_TYPE = "created_time";
    }

    /**
     * Keys of the from object naming the author of an album or photo.
     */
    public static class FROM {
        public static final String NAME = "name";
        public static final String ID = "id";
    }

    /**
     * Keys of one name_tags entry, which locates a tagged name in text by offset and length.
     */
    public static class NAME_TAGS {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String LENGTH = "length";
        public static final String OFFSET = "offset";
        public static final String OBJECT = "object";
    }

    /**
     * Keys of one image variant, giving its size and URL.
     */
    public static class IMAGESOURCE {
        public static final String HEIGHT = "height";
        public static final String SOURCE = "source";
        public static final String WIDTH = "width";
    }

    /**
     * Keys of a photo object; images lists the size variants scanned by
     * ThumbnailUtil.getProperThumbLink.
     */
    public static class PHOTO {
        public static final String CREATED_TIME = "created_time";
        public static final String BACKDATED_TIME = "backdated_time";
        public static final String BACKDATED_TIME_GRANULARITY = "backdated_time_granularity";
        public static final String UPDATED_TIME = "updated_time";
        public static final String ID = "id";
        public static final String PAGE_STORY_ID = "page_story_id";
        public static final String ALBUM = "album";
        public static final String PLACE = "place";
        public static final String FROM = "from";
        public static final String PICTURE = "picture";
        public static final String SOURCE = "source";
        public static final String HEIGHT = "height";
        public static final String WIDTH = "width";
        public static final String LINK = "link";
        public static final String ICON = "icon";
        public static final String NAME = "name";
        public static final String NAME_TAGS = "name_tags";
        public static final String IMAGES = "images";
        public static final String POSITION = "position";
    }

    /**
     * Keys of a video object.
     */
    public static class VIDEO {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String PICTURE = "picture";
        public static final String SOURCE = "source";
        public static final String DESCRIPTION =  "description";
        public static final String CREATED_TIME = "created_time";
        public static final String UPDATED_TIME = "updated_time";
    }

    /**
     * A separate set of photo-related keys: source, message, place, url and no_story.
     */
    public static class PHOTOS {
        public static final String SOURCE = "source";
        public static final String MESSAGE = "message";
        public static final String PLACE = "place";
        public static final String URL = "url";
        public static final String NO_HISTORY = "no_story";
    }

    /**
     * Keys of an album object; FacebookAlbum.getAlbum reads the same names as string literals
     * rather than through these constants.
     */
    public static class ALBUM {
        public static final String ID = "id";
        public static final String CAN_UPLOAD = "can_upload";
        public static final String COUNT = "count";
        public static final String COVER_PHOTO = "cover_photo";
        public static final String CREATED_TIME = "created_time";
        public static final String DESCRIPTION = "description";
        public static final String FROM = "from";
        public static final String LINK = "link";
        public static final String LOCATION = "location";
        public static final String NAME = "name";
        public static final String PLACE = "place";
        public static final String PRIVACY = "privacy";
        public static final String TYPE = "type";
        public static final String UPDATED_TIME = "updated_time";
    }
}
