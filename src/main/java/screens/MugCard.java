/*
 * Holds the data for one information card: title, short and optional full description, action
 * text, icon and an optional click action. It also has a mutable expanded flag that the list
 * adapter toggles. A resource id of 0 passed to a constructor means the matching text is absent,
 * and that text is stored as null.
 */
package screens;

import android.content.Context;

public class MugCard {
    private String extra;
    private String shortDescription;
    private boolean expanded;
    private String fullDescription;
    /**
     * Drawable resource id stored as given; the adapter treats 0 as no icon.
     */
    private final int iconRes;
    private final String actionText;
    private final Runnable onClick;               // null if nothing to do
    private final String title;

    public MugCard(Context context, int titleRes, String shortDescription, int actionRes, int iconRes, Runnable onClick) {
        this.title = (titleRes == 0) ? null : context.getString(titleRes);
        this.shortDescription = shortDescription;
        this.actionText = (actionRes == 0) ? null : context.getString(actionRes);
        this.iconRes = iconRes;
        this.onClick = onClick;
    }

    /**
     * Same as the other constructor, but reads the short description from a string resource, where
     * 0 gives null.
     */
    public MugCard(Context context, int titleRes, int shortDescription, int actionRes, int iconRes, Runnable onClick) {
        this.title = (titleRes == 0) ? null : context.getString(titleRes);
        this.shortDescription = (shortDescription == 0) ? null : context.getString(shortDescription);
        this.actionText = (actionRes == 0) ? null : context.getString(actionRes);
        this.iconRes = iconRes;
        this.onClick = onClick;
    }

    public String getActionText() {
        return actionText;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Runnable getOnClick() {
        return onClick;
    }

    public String getExtra() {
        return extra;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Setting a full description lets the adapter expand the card. These setters return the card,
     * so they can be chained after the constructor.
     */
    public MugCard setFullDescriptionRes(Context context, int fullDescriptionRes) {
        this.fullDescription = context.getString(fullDescriptionRes);
        return this;
    }

    public MugCard setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
        return this;
    }

    public MugCard setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * Returns the title, which is null for a card built with title resource 0.
     */
    @Override
    public String toString() {
        return title;
    }
}
