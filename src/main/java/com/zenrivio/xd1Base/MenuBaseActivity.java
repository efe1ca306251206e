/*
 * Base for activities with a left slide-out menu. initMenu wraps the given content layout in a
 * MenuDrawer, fills a list with five fixed entries and passes the picked entry's title to a
 * MenuItemListener. Subclasses report the current screen through getSelectedPosition, and the
 * adapter shows that row as pressed. initMenu must run before setMenuTouchEnabled, openMenu and
 * closeMenu, since they use the drawer it creates. It can also schedule a feedback screen once
 * usage counts reach a threshold.
 */
package com.zenrivio.xd1Base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.Resources2.Bools;
import com.zenrivio.resources.Resources2.Ids;
import com.zenrivio.resources.Resources2.Layouts;
import com.zenrivio.resources.Resources2.Strings;
import com.zenrivio.storage.SyncStateManager;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public abstract class MenuBaseActivity extends BaseActivity {

	private MenuDrawer menuDrawer;
	private ListView menuListView;
	private ArrayAdapter<String> menuAdapter;
	private ArrayList<String> menuItems;
	private TextView userIdView;
    /**
     * True between onStart and onStop. The delayed feedback launch checks it, so the screen only
     * opens while this activity is started.
     */
    private boolean isStarted;

	public abstract int getSelectedPosition();

	public static int menuWidth;

	private MenuItemListener itemListener;
	private View selectedView;

    /**
     * Static, so it holds the time of the first onResume of any menu activity in the process. -1
     * means not yet set, and nothing here resets it.
     */
    public static long startTime = -1;

	public interface MenuItemListener {
		void onMenuItemSelected(String menuItemTitle);
	}

	public void initMenu(int mcontentId, MenuItemListener mlistener) {
		itemListener = mlistener;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The menu takes 26% of the screen width on tablets and 80% on phones; for example, a
		// phone 1080 px wide gives 864 px.
		if (getResources().getBoolean(Bools.isTablet))
			menuWidth = (int) (metrics.widthPixels * .26);
		else

			menuWidth = (int) (metrics.widthPixels * .8);

		menuDrawer = MenuDrawer.attach(this, Position.LEFT);

		menuDrawer.setContentView(mcontentId);

		// layout of the side menu
		menuDrawer.setMenuView(Layouts.horz_scroll_menu);
		setMenuTouchEnabled(true);
		menuDrawer.setMenuSize(menuWidth);

		menuListView = (ListView) menuDrawer.getMenuView().findViewById(
				Ids.list);
		userIdView = (TextView) menuDrawer.getMenuView().findViewById(
				Ids.userid);
		userIdView.setText(SyncStateManager.getInstance(this).getOwnerName());

		populateMenuItems();

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				menuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                arg1.setSelected(true);
				LogRouter.info("MenuBasedActivity", "checkedposition"
						+ menuListView.getSelectedItemPosition());

				// Titles come from the adapter by position, and itemListener must be set, because
				// every click calls it.
				String title = menuAdapter.getItem(position);
				itemListener.onMenuItemSelected(title);

			}

		});

        int filesDownload = SyncStateManager.getInstance(MenuBaseActivity.this).getFilesDownloadedCount();
        int filesShared = SyncStateManager.getInstance(MenuBaseActivity.this).getFilesSharedCount();
        int favoriteClicked = SyncStateManager.getInstance(MenuBaseActivity.this).getFavoriteClickedCount();

        // The feedback screen is scheduled only if it has not been shown before and at least one
        // of the downloaded, shared or favourite-click counts has reached 5. It starts 3000 ms
        // later from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
        if(!SyncStateManager.getInstance(getApplicationContext()).isNfsStatusShown()){
            if(filesShared>=5 || favoriteClicked>=5 || filesDownload>=5) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isStarted) {
                            Intent intent = new Intent(MenuBaseActivity.this, FeedbackActivityNPS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                    }
                }, 3000);
            }
        }

	}
	/**
	 * Bezel mode lets the menu be dragged open from the screen edge; none turns off opening by
	 * touch.
	 */
	public void setMenuTouchEnabled(boolean enable)
	{
		menuDrawer.setTouchMode(enable ? MenuDrawer.TOUCH_MODE_BEZEL
				: MenuDrawer.TOUCH_MODE_NONE);
	}

	/**
	 * Rebuilds the list on each call. The adapter's getCount and getView both read this menuItems
	 * list.
	 */
	public void populateMenuItems() {
		menuItems = new ArrayList<String>();
		menuItems.add(getResources().getString(Strings.GALLERY));
		menuItems.add(getResources().getString(Strings.DOCS));
		menuItems.add(getResources().getString(Strings.REVIEW_FREEUP));
		menuItems.add(getResources().getString(Strings.SOURCES));
		menuItems.add(getResources().getString(Strings.SETTINGS));

		menuAdapter = new MenuItemAdapter(getApplicationContext(), Layouts.menuitems, menuItems);
		menuListView.setAdapter(menuAdapter);

	}

	public void openMenu()
	{
		menuDrawer.openMenu();
		// Presses the row the adapter last matched to getSelectedPosition, so the current screen's
		// entry shows as pressed when the menu opens.
		if (selectedView != null)
			selectedView.setPressed(true);
	}

	public void closeMenu()
	{
		menuDrawer.closeMenu();
	}

	private class MenuItemAdapter extends ArrayAdapter<String> {

		public MenuItemAdapter(Context context, int resource,
				List<String> objects) {

			super(context, resource, objects);
		}

		@Override
		public int getCount() {

			return menuItems.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(Layouts.menuitems, parent, false);

			}
			TextView tvLabel = (TextView) convertView.findViewById(Ids.tvLabel);
			tvLabel.setText(menuItems.get(position).toString());
			// selectedView keeps the label for the current screen so that openMenu can press it
			// again.
			if (getSelectedPosition() == position)
			{	selectedView = tvLabel;
				tvLabel.setPressed(true);
			}
			else
				tvLabel.setPressed(false);
			return tvLabel;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer only once initMenu has created it; before that
		// the key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && menuDrawer != null)
		{
			menuDrawer.toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onResume() {
        super.onResume();
        if(startTime == -1)
            startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }
}
