package com.zenrivio.xd1ui.data;

/**
 * Model class for one entry of the "add devices" card: a device category
 * or a cloud account, with its title, tool tip and state.
 */
public class AddAccountItem {

	/**
	 * Sweep of the progress ring, in degrees from the top, for each icon slot
	 * of the card (top, right, below, left one, left two); the last one closes
	 * the ring.
	 */
	public static float[] sizeSteps = new float[] { 0f, 115f, 170f, 240f, 360f };

	private boolean linkable;
	private boolean added;
	private String title;
	private String toolTip;
	private boolean enabled;
	private AddAccountType accountType;

	/**
	 * Constructor
	 *
	 * @param linkable
	 * @param angle position of the icon on the ring, in degrees
	 * @param added
	 * @param title
	 * @param toolTip
	 * @param enabled
	 * @param accountType
	 * @param currentDevice whether this device is of this type
	 */
	public AddAccountItem(boolean linkable, int angle, boolean added, String title, String toolTip,
			boolean enabled, AddAccountType accountType, boolean currentDevice) {
		this.linkable = linkable;
		this.added = added;
		this.title = title;
		this.toolTip = toolTip;
		this.enabled = enabled;
		this.accountType = accountType;
	}

	public boolean isLinkable() {
		return linkable;
	}

	public boolean isAdded() {
		return added;
	}

	/**
	 * An item is shown as selected once its account or device is added.
	 */
	public boolean getSelected() {
		return added;
	}

	public String getTitle() {
		return title;
	}

	public String getToolTip() {
		return toolTip;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public AddAccountType getAccountType() {
		return accountType;
	}
}
