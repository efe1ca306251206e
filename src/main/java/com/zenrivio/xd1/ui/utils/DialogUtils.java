/*
 * Builds and shows delete-confirmation dialogs. buildDeleteSummary splits a list of thumbnails
 * into cloud files from devices registered as Facebook sources and all other files, and packs both
 * counts and a localized note into a FileEntry. showDeleteConfirm then uses that summary to choose
 * between a one-button alert and a two-button alert. Both alert methods inflate the same
 * alert_settings layout and reuse its delete and cancel buttons, hiding or relabelling them as
 * needed.
 */
package com.zenrivio.xd1.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.FileEntry;

import java.util.List;
import java.util.Set;

public class DialogUtils {

	/**
	 *  buildDeleteSummary - counts facebook files and other files and builds the delete note.
	 * @param context
	 * @param fileList
	 * @return
	 */
	public static FileEntry buildDeleteSummary(Context context, List<ThumbnailList> fileList) {

		 // Device ids whose source type is Facebook; a file counts as a Facebook file only when it
		 // is a cloud file and its device id is in this set.
		 Set<String> fbdevices = SyncStateManager.getInstance(context).getDeviceIdsBySourceType(
		    		"Facebook");
		 int nfacebook_files = 0;
		 int nother_files = 0;

		LogRouter.verbose("DialogUtils", "facebook set:"+ fbdevices);

		for (ThumbnailList item : fileList) {
			LogRouter.verbose("DialogUtils", " filename=" + item.fileName+ " isCloudFile="
		   			+ item.isCloudFile + " deviceId=" + item.deviceid);
			// isCloudFile must equal exactly 1; a cloud file from a non-Facebook device and a
			// local file from a Facebook device both land in nother_files.
			if (item.isCloudFile == 1 && fbdevices.contains(item.deviceid)) {
					nfacebook_files++;
			} else {
					nother_files++;
			}
		}
		  LogRouter.verbose("DialogUtils", "facebook file " + nfacebook_files
		    		+ " others=" + nother_files);

		/* facebook count, device count */
		FileEntry summary = new FileEntry();
		String note = "";
		Resources res = context.getResources();

		if (nother_files > 0) {
				// This plural lookup passes no format argument, unlike the Facebook one below, so
				// the count only selects the plural form.
				note = res.getQuantityString(ResourceIds.PluralsRes.msg_delete_device_file,
						nother_files);
		}
		// When there are no other files the note starts empty, so a Facebook-only note begins with
		// a newline.
		if (nfacebook_files > 0) {
			note += "\n"
					+ res.getQuantityString(ResourceIds.PluralsRes.msg_delete_facebook_file,
							nfacebook_files, nfacebook_files) ;
		}

		// FileEntry is used as a carrier: name holds the note, width the non-Facebook count and
		// height the Facebook count, and callers must read the fields with that meaning.
		summary.name = note;
		summary.width = nother_files;
		summary.height = nfacebook_files;

		return summary;
	}

	/**
	 * showDeleteConfirm.
	 * @param context
	 * @param onClickListener
	 * @param fileInfoList
	 */
	public static void showDeleteConfirm(Context context, View.OnClickListener onClickListener,
			List<ThumbnailList> fileInfoList) {

		FileEntry  summary = buildDeleteSummary(context, fileInfoList);
		// title holds the Cancel label and is passed as the cancel button text below.
		String title = context.getResources()
				.getString(ResourceIds.StringRes.cancel);
		String ok = context.getResources()
				.getString(ResourceIds.StringRes.label_continue);
		
		// With only Facebook cloud files, or an empty list, width is 0, so an informational OK
		// alert is shown and onClickListener is never called; for example, 3 Facebook files and 0
		// others take this branch, while 2 others and 1 Facebook file show Continue and Cancel.
		if (summary.width == 0) {
			showAlert(context, summary.name);
		} else {
			showTwoButtonAlert(context, summary.name, ok, title , onClickListener);
		}
	}
	
	public static void showAlert(Context context, String title) {
		final Dialog dialog;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ResourceIds.LayoutRes.alert_settings);
		TextView alert_note = (TextView) dialog.findViewById(ResourceIds.IdRes.alert_note);
		alert_note.setText(title);

		// The layout's delete button is relabelled OK and only dismisses, and the cancel button is
		// hidden so the dialog shows a single button.
		Button confirm = (Button) dialog.findViewById(ResourceIds.IdRes.delete);
		confirm.setText(context.getResources().getString(ResourceIds.StringRes.OK));

		Button cancel = (Button) dialog.findViewById(ResourceIds.IdRes.cancel);
		cancel.setVisibility(View.GONE);
		
		dialog.show();

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * showTwoButtonAlert.
	 * @param context
	 * @param notemsg
	 * @param confirmbtn
	 * @param cancelbtn
	 * @param onClickListener
	 */
	public static void showTwoButtonAlert(Context context, String notemsg,
			String confirmbtn, String cancelbtn, final View.OnClickListener onClickListener) {
		final Dialog dialog;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ResourceIds.LayoutRes.alert_settings);
		TextView alert_note = (TextView) dialog.findViewById(ResourceIds.IdRes.alert_note);
		alert_note.setText(notemsg);

		Button confirm = (Button) dialog.findViewById(ResourceIds.IdRes.delete);
		confirm.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.intel_blue));
		confirm.setText(confirmbtn);

		Button cancel = (Button) dialog.findViewById(ResourceIds.IdRes.cancel);
		cancel.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.intel_blue));
		cancel.setText(cancelbtn);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the caller's listener runs, and the view passed
				// on is the confirm button.
				dialog.dismiss();
				onClickListener.onClick(v);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
