/*
 * Shows details for one file passed as a serialized ThumbnailList under "filedetails". The screen
 * shows its name with a formatted size, the user id of the source for its device id, its path,
 * modified text and user tags. Tags come from UserTagUtils, have "favorite" removed repeatedly,
 * and are reformatted by formatTags. The close button finishes the activity.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1ui.ResourceIds;

/**
 * This activity displays the information related to the passed file item
 * including name, type, location, tags(if any) etc..
 *
 */
public class FileInfoActivity extends Activity {

    /**
     * format the tags separated by "|"
     *
     * @param tagString separated by ","
     * @return a formatted tags, separated by "|"
     */
    private String formatTags(String tagString) {

        // Null or empty input returns "". Example: "a, b,,c" splits to "a", " b", "", "c"; the
        // empty piece is skipped, and trim and dropping the last character give "a | b | c ".
        // Input "," splits to no pieces, so substring(0, -1) throws, the error is logged, and ""
        // is returned.
        String formattedTags = "";
        try {
            if (tagString != null && !tagString.isEmpty()) {
                String[] tags = tagString.split(",");
                StringBuilder sb = new StringBuilder();
                for (String tag : tags) {
                    if (!tag.isEmpty()) {
                        sb.append(tag.trim()).append(" | ");
                    }
                }
                String tempTagString = sb.toString().trim();
                formattedTags = tempTagString.substring(0, tempTagString.length() - 1);
            }
        } catch (Exception ex) {
            LogRouter.error("FileInfoActivity", "Error while formatting tag " + tagString);
        }
        return formattedTags;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutRes.activity_file_info);

        TextView title = (TextView) findViewById(ResourceIds.IdRes.filename);
        TextView location = (TextView) findViewById(ResourceIds.IdRes.locatedOn);
        TextView filePath = (TextView) findViewById(ResourceIds.IdRes.filepath);
        TextView modifiedDate = (TextView) findViewById(ResourceIds.IdRes.modified_date);
        TextView created_date = (TextView) findViewById(ResourceIds.IdRes.created_date);
        TextView tagTV = (TextView) findViewById(ResourceIds.IdRes.tags);

        findViewById(ResourceIds.IdRes.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        ThumbnailList item = (ThumbnailList) getIntent().getSerializableExtra("filedetails");
        // Tags are looked up by the item's tid and device id.
        String tags = UserTagUtils.getDeviceIdsForTag(getApplicationContext(), item.tid, item.deviceid);

        // removeFavoriteTag is applied until the string no longer contains "favorite".
        while (tags.contains("favorite"))
        {
            tags = UserTagUtils.removeFavoriteTag(tags);
        }
        title.setText(item.fileName + " (" + SizeUtils.formatSize(item.size) + ")");
        // The location line shows the source's user id only when a source token exists for the
        // device id; otherwise it keeps its layout default.
        SourceToken source = SyncStateManager.getInstance(this).getSourceToken(item.getDeviceid());
        LogRouter.debug("FileInfoActivity", "device id = " + item.getDeviceid() + " source=" + source);
        if (source != null)
            location.setText((source.getUserId()));
        filePath.setText(item.filePath);
        modifiedDate.setText("Modified: " + item.mdt);
        created_date.setText("Created:  " + item.mdt);
        // The comma-separated tag string is shown pipe-separated.
        tagTV.setText(formatTags(tags));

    }

}
