/*
 * Holds one entry for a player chooser: an id, a display label and a drawable resource id for its
 * icon.
 */
package com.lanvarel.tv;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class PlayerOption {

    private int id;
    private String label;
    private int iconResId;

    public PlayerOption(int id) {
        this.id = id;
        this.label = "";
        // The one-argument constructor leaves an empty label and -1 as the icon id, so an adapter
        // showing it has no real drawable to load.
        this.iconResId = -1;
    }

    public PlayerOption(int id, String label, int iconResId) {
        this.id = id;
        this.label = label;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
