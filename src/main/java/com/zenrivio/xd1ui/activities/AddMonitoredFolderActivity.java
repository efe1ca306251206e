/*
 * Lets the user pick a media folder to monitor. onCreate shows a spinner and starts a folder scan
 * on a new thread; the scan result is handed to a FolderGridAdapter on the UI thread, which also
 * hides the spinner. Tapping a folder removes any sync-state entry whose id is the folder's path,
 * starts the device sync and folder monitor services, and finishes with RESULT_OK, carrying the
 * folder name back to the caller.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenrivio.core.LocalFilesScanner;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.FolderEntry;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.data.FolderGridAdapter;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.List;

public class AddMonitoredFolderActivity extends Activity {
	
	GridView folderGrid;
	
	ProgressBar progressBar;
	
	private Runnable loadFoldersTask = new Runnable() {

		@Override
		public void run() {
			// Runs on the plain thread started in onCreate, so the scan does not block the UI
			// thread.
			LocalFilesScanner scanner = new LocalFilesScanner(getApplicationContext());
			
			final List<FolderEntry> folders = scanner.scanForMediaFolders();
		
			LogRouter.verbose("AddMonitoredFolderActivity", "folders = " + folders.size());
			
			// The grid and progress bar are touched only inside runOnUiThread, because views must
			// be changed on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					FolderGridAdapter adapter = new FolderGridAdapter(
							getApplicationContext(), folders);
					folderGrid.setAdapter(adapter);
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_add_folder);
		
		folderGrid = (GridView) findViewById(IdRes.folders_grid_view);
		progressBar = (ProgressBar) findViewById(IdRes.loading);
		progressBar.setVisibility(View.VISIBLE);
		
		// The scan starts before the click listener is set, but taps cannot reach the listener
		// until the adapter is in place.
		new Thread(loadFoldersTask).start();
		folderGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FolderEntry folder = (FolderEntry) parent.getAdapter().getItem(position);
				// A null item leaves the screen open with nothing changed.
				if (folder != null) {
					// The folder path serves as the entry id in the sync state.
					SyncStateManager.getInstance(getApplicationContext()).removeEntryById(folder.getPath());
					Intent intent = new Intent(getApplicationContext(), DeviceSyncService.class);
					
					intent.putExtra("Auth", "Xd1-secret-intent");
					startService(intent);
					startService(new Intent(getApplicationContext(), FoldersMonitorService.class));				
					
					Intent i = new Intent();
					// The caller reads the chosen folder under the "folderName" key.
					i.putExtra("folderName", folder.getName());					
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
			
		});
		
		HeaderView header = (HeaderView)findViewById(IdRes.headerView);
		header.showBackHeadingDefault(getString(StringRes.label_add_folder));
	}
}
