package com.zenrivio.xd1ui.data;

/**
 * The values that can be used for grouping and sorting in the thumbnail adapter:
 * {@link #DATE}, {@link #MONTH}, {@link #YEAR}, {@link #SIZE}, {@link #COUNT}, {@link #TYPE}
 */
public enum GroupingCriteria {
    /**
     * State, that allows thumbnails grouping by date.
     */
    DATE("date"),
    /**
     * State, that allows thumbnails grouping by month.
     */
    MONTH("month"),
    /**
     * State, that allows thumbnails grouping by year.
     */
    YEAR("year"),
    /**
     * State, that allows thumbnails grouping by size.
     */
    SIZE("size"),
    /**
     * State, that allows thumbnails grouping by count.
     */
    COUNT("size"),
    /**
     * State, that allows thumbnails grouping by type.
     */
    TYPE("type"),
    /**
     * State, that allows thumbnails grouping by file name.
     */
    NAME("name"),
    /**
     * State, that allows result sort by ascending order.
     */
    SORT_BY_ASCENDING("ascending"),
    /**
     * State, that allows result sort by descending order.
     */
    SORT_BY_DESCENDING("descending");

    /**
     * Set by the constructor only. Callers compare the constants themselves, as ThumbnailAdapter
     * does for COUNT and SIZE, so this string never affects grouping.
     */
    @SuppressWarnings("unused")
    private String groupByVal;

    private GroupingCriteria(String groupByVal) {
        this.groupByVal = groupByVal;
    }

}
