package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.data.DuplicateFileAdapter;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The privacy check, which nothing in the app opens and which gets no rows of its own: started
 * directly, with rows handed to its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ActivityPrivacyCheckTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void makePrivateRemovesTheTappedRows() throws Exception {
        phone = Phone.start();
        phone.top().startActivity(new Intent(phone.top(), ActivityPrivacyCheck.class));
        phone.settle();
        ListView list = (ListView) phone.top().findViewById(R.id.filelist);
        List<HashMap<String, String>> rows = ((DuplicateFileAdapter) list.getAdapter()).getItems();
        for (String name : new String[] {"passport.jpg", "beach.jpg", "card.jpg"}) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", name);
            rows.add(row);
        }
        ((DuplicateFileAdapter) list.getAdapter()).notifyDataSetChanged();
        phone.settle();

        phone.click("filelist", 0);
        phone.click("filelist", 2);
        phone.click("filelist", 1);
        phone.click("filelist", 1);
        assertEquals(true, ((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
        phone.click("btnMakePrivate");

        assertEquals(1, list.getCount());
        assertEquals("beach.jpg", rows.get(0).get("name"));
    }
}
