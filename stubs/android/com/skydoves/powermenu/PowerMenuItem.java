// Replacement for PowerMenu's item (com.skydoves.powermenu): a title, and whether it shows as selected.
package com.skydoves.powermenu;

public class PowerMenuItem {
    final CharSequence title;
    final boolean isSelected;

    public PowerMenuItem(CharSequence title, boolean isSelected) {
        this.title = title;
        this.isSelected = isSelected;
    }
}
