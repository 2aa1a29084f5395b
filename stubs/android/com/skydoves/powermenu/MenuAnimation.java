// Replacement for PowerMenu's MenuAnimation (com.skydoves.powermenu): the window animation of the popup.
package com.skydoves.powermenu;

public enum MenuAnimation {
    DROP_DOWN(android.R.style.Animation_Dialog);

    final int style;

    MenuAnimation(int style) {
        this.style = style;
    }
}
