package com.zenrivio.xd1ui.data;

/**
 * Model class for one row of a dashboard list: an action to take, with its
 * icon and button, or a plain line of recent activity.
 */
public class DashboardAction {

    private int iconRes;
    private String text;
    private boolean hasButton;
    private String buttonLabel;

    /**
     * Constructor
     *
     * @param iconRes drawable shown before the text
     * @param text
     * @param type
     * @param hasButton
     * @param buttonLabel
     */
    public DashboardAction(int iconRes, String text, DashboardActionType type, boolean hasButton,
            String buttonLabel) {
        this.iconRes = iconRes;
        this.text = text;
        this.hasButton = hasButton;
        this.buttonLabel = buttonLabel;
    }

    /**
     * A recent activity row: text only, no icon and no button.
     */
    public DashboardAction(String text) {
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }

    public boolean hasButton() {
        return hasButton;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }
}
