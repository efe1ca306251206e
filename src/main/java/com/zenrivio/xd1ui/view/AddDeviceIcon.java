/*
 * Shows one tappable tile for adding accounts, built from one of two inflated layouts that
 * setAccounts chooses by list size. With exactly one account, the tile shows that account's type
 * icon, title and status icon, and its colours depend on whether the account is selected. With any
 * other count, the tile switches to a multi-icon layout and colours each small icon by its
 * position and selected state. A tap with one account calls the matching DeviceActionListener
 * method and records an analytics event for most types; otherwise it opens the cloud accounts
 * screen. setAccounts must run before the first tap because the click handler reads accounts and
 * listener.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.activities.ActivityLauncher;
import com.zenrivio.xd1ui.data.AddAccountType;
import com.zenrivio.xd1ui.data.AddAccountItem;

import java.util.ArrayList;

public class AddDeviceIcon extends RelativeLayout 
{
	Context context;
	
	AddAccountItem accountData;
	
	ArrayList<AddAccountItem> accounts;
	
	private LayoutInflater inflater ;

	private ImageView sourceIcon;
	private ImageView sourceBgIcon;
	
	private ImageView twoStatusIcon;
	
	public RelativeLayout imageContainer;
	
	private CustomText statusText;
	private CustomText secondStatusText;

	private ImageView statusIcon;

	public AddDeviceIcon(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Attaching to this view makes the layout's views children of this RelativeLayout.
		// bindViews must follow because it looks them up by id.
		inflater.inflate(LayoutRes.layout_icon_controller, this, true);
		
		bindViews();
	}
	
	/**
	 * Looks up views in whichever layout is currently inflated and installs the click handler on
	 * this container. It is called again after the single-account path re-inflates, so its
	 * references point at the new children.
	 */
	private void bindViews()
	{
		sourceBgIcon= (ImageView) findViewById(IdRes.iv_src_bg);
		sourceIcon = (ImageView) findViewById(IdRes.iv_src);
		statusIcon = (ImageView) findViewById(IdRes.iv_status);
		imageContainer = (RelativeLayout) findViewById(IdRes.rv_image);

		
		statusText = (CustomText) findViewById(IdRes.tv_device_status);
		
		// Both the image area and the status text start visible. The multi-account path hides them
		// before replacing the layout.
		imageContainer.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		
		setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				
				// With any count other than one account a tap always opens the cloud accounts screen.
				// Otherwise it dispatches on accountData's type, and listener and accountData come
				// from setAccounts.
				if (accounts.size() != 1) {
					AnalyticsManager.getInstance(context).trackEvent("Add device progress", "Add Cloud Storage clicked", "Add Cloud Storage clicked", 1);
					ActivityLauncher.startCloudAccounts(context,0, true);
				}else{
				switch (accountData.getAccountType()) {
				case MOBILE:
					AnalyticsManager.getInstance(context).trackEvent("Add device progress", "Add device clicked", "Add device clicked", 1);
					
					listener.onMobile(accountData);
					break;
					
				case PC:
					AnalyticsManager.getInstance(context).trackEvent("Add device progress", "Add PC clicked", "Add PC clicked", 1);
					
					listener.onPc(accountData);
					break;
					
				case TABLET:
					AnalyticsManager.getInstance(context).trackEvent("Add device progress", "Add Tablet clicked", "Add Tablet clicked", 1);
					
					listener.onTablet(accountData);
					break;
					
				case FACEBOOK:
					AnalyticsManager.getInstance(context).trackEvent("Add device progress", "Add Cloud Storage clicked", "Add Cloud Storage clicked", 1);
					
					listener.onFacebook(accountData);
					break;
					
				case DROPBOX:
					// Dropbox taps go straight to the listener. Types without a case are ignored.
					listener.onDropbox(accountData);
					break;

				default:
					break;
				}
				}
			}
		});
		
	}
	
	/**
	 * MULTIPLY multiplies each pixel by the colour, so white areas of the icon take the blue and
	 * dark areas stay dark.
	 */
	private void tintBlue(ImageView icon) 
	{
		icon.getDrawable().setColorFilter(Color.parseColor("#1486c6"), PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Multiplying by white leaves every channel unchanged, so this undoes an earlier blue tint on
	 * the same drawable.
	 */
	private void tintWhite(ImageView icon) 
	{
		icon.getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * Receives one callback per account type, chosen by the click handler from the single
	 * account's type.
	 */
	public interface DeviceActionListener
	{
		void onPc(AddAccountItem device);
		void onTablet(AddAccountItem device);
		void onMobile(AddAccountItem device);
		
		void onFacebook(AddAccountItem device);
		void onDropbox(AddAccountItem device);
	}
	
	private DeviceActionListener listener;
	
	/**
	 * Stores the listener and list, then rebuilds the tile. An empty list takes the multi-account
	 * branch.
	 */
	public void setAccounts(ArrayList<AddAccountItem> accounts, DeviceActionListener listener) 
	{
		this.listener = listener;
		this.accounts = accounts;
		
		if (accounts.size() == 1) 
		{
			// Clearing and re-inflating restores the single-account layout even if an earlier call
			// switched to the multi-icon layout. bindViews then refreshes every reference.
			removeAllViews();
			inflater.inflate(LayoutRes.layout_icon_controller, this, true);
			accountData = accounts.get(0);
			
			bindViews();

			statusText.setText(accountData.getTitle());
			
			// An enabled account shows the link badge; otherwise it shows the plus badge.
			if (accountData.getEnabled()) {
				statusIcon.setImageResource(DrawableRes.add_device_icon_link) ;
				statusIcon.setVisibility(View.VISIBLE);
				
			}else{
				statusIcon.setImageResource(DrawableRes.add_device_icon_plus) ;
				statusIcon.setVisibility(View.VISIBLE);
			}
			
			if (accountData.getAccountType() == AddAccountType.FACEBOOK) {
				
				sourceIcon.setImageResource(DrawableRes.add_device_icon_src_fb);
				
				// For Facebook, a selected account hides the badge. The check at the end of this
				// branch still applies afterwards.
				if (accountData.getSelected()) {

					statusIcon.setVisibility(View.INVISIBLE);

				}else{
					
					statusIcon.setVisibility(View.VISIBLE);
					
				}

				
			}else if (accountData.getAccountType() == AddAccountType.MOBILE) 
			{
				
				sourceIcon.setImageResource(DrawableRes.add_device_icon_src_mobile);
				
			}
			else if (accountData.getAccountType() == AddAccountType.TABLET) 
			{
				sourceIcon.setImageResource(DrawableRes.add_device_icon_src_ipad);
			}else if (accountData.getAccountType() == AddAccountType.DROPBOX) 
			{
				sourceIcon.setImageResource(DrawableRes.add_device_icon_src_dropbox);
			}
			else if (accountData.getAccountType() == AddAccountType.PC) 
			{
				sourceIcon.setImageResource(DrawableRes.add_device_icon_src_pc);
			}
			
			// An unselected account loses its badge entirely and shows a blue icon on a white
			// background. A selected one shows the untinted icon on a blue background. Together
			// with the Facebook case, the badge is visible only for selected accounts of other
			// types.
			if (!accountData.getSelected()) {
				statusIcon.setVisibility(View.GONE);
				tintBlue(sourceIcon);
				sourceBgIcon.setImageResource(DrawableRes.add_device_icon_bg_white);
			}else{
				tintWhite(sourceIcon);
				sourceBgIcon.setImageResource(DrawableRes.add_device_icon_bg_blue);
			}

			
			
		}else{

			imageContainer.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			
			removeAllViews();
			inflater.inflate(LayoutRes.layout_adddevice_two_icon, this, true);
			
			// From here, imageContainer refers to the multi-icon container, while the
			// single-layout fields keep their old views.
			imageContainer = (RelativeLayout) findViewById(IdRes.rv_two_images);
			secondStatusText = (CustomText) findViewById(IdRes.tv_device_status);
			twoStatusIcon =  (ImageView) findViewById(IdRes.iv_status_two);
			
			boolean allAdded = true;

			// The loop runs over the container's children, and child i shows account i. The list
			// must hold at least as many entries as there are children, or get(i) throws
			// IndexOutOfBoundsException. Positions 0, 1 and 2 each have fixed images; a child
			// beyond those keeps its layout image.
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				// Searches that child's subtree for the image tagged source_bg.
				ImageView icon = (ImageView) imageContainer.getChildAt(i).findViewWithTag("source_bg");
				AddAccountItem data = accounts.get(i);
				
				// The text is overwritten on each pass, so the last child's account title is the
				// one left showing.
				secondStatusText.setText(data.getTitle());
					
					if (data.getSelected()) {
						
						if (i==0) {
							icon.setImageResource(DrawableRes.small_add_device_db_blue);
						}else if (i==1) {
							icon.setImageResource(DrawableRes.small_add_device_drive_blue);
						}else if (i==2) {
							icon.setImageResource(DrawableRes.small_add_device_fb_blue);
						}
						
					}else{
						
						// One unselected account is enough to hide the completion badge. With no
						// children, allAdded stays true and the badge shows.
						allAdded = false;
						
						if (i == 0) {
							icon.setImageResource(DrawableRes.small_add_device_db_white);
						}else if (i == 1){
							icon.setImageResource(DrawableRes.small_add_device_drive_white);
						}else if (i == 2){
							icon.setImageResource(DrawableRes.small_add_device_fb_white);
						}
					}
			}
			
			if (allAdded)
				twoStatusIcon.setVisibility(View.VISIBLE);
			else
				twoStatusIcon.setVisibility(View.GONE);
			
		}
		
	}

}
