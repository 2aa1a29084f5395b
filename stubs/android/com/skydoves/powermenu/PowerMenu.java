// Replacement for PowerMenu (com.skydoves.powermenu): a popup window listing the items; a tap calls the listener with
// the position and item, and the menu closes by itself when auto-dismiss is set or its lifecycle owner is destroyed.
package com.skydoves.powermenu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.List;

public class PowerMenu {
    private final PopupWindow popup;
    private final List<TextView> rows = new ArrayList<>();
    private final Builder b;
    private OnMenuItemClickListener<PowerMenuItem> listener;
    private int selectedPosition = -1;

    private PowerMenu(Builder b) {
        this.b = b;
        Context context = b.context;
        float density = context.getResources().getDisplayMetrics().density;
        // Rows sit in a plain vertical LinearLayout, not a scrolling list as in the library, so
        // items past the screen's height cannot be scrolled into view.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.menuColor);
        background.setCornerRadius(b.menuRadius);
        list.setBackground(background);
        list.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
        for (int i = 0; i < b.items.size(); i++) {
            PowerMenuItem item = b.items.get(i);
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSize);
            row.setGravity(b.textGravity | Gravity.CENTER_VERTICAL);
            if (b.typeface != null) row.setTypeface(b.typeface);
            row.setMinWidth((int) (160 * density));
            row.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
            final int position = i;
            row.setOnClickListener(v -> {
                setSelectedPosition(position);
                if (listener != null) listener.onItemClick(position, item);
                if (b.autoDismiss) dismiss();
            });
            rows.add(row);
            list.addView(row);
            if (item.isSelected) selectedPosition = i;
        }
        paintRows();
        // Only the rows are shown, whereas the library also dims the screen behind the menu unless
        // its background is turned off, and this stub has no such layer.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setElevation(b.menuShadow);
        if (b.animation != null) popup.setAnimationStyle(b.animation.style);
        if (b.lifecycleOwner != null) {
            b.lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == b.initializeEvent) setSelectedPosition(b.initializePosition);
                if (event == Lifecycle.Event.ON_DESTROY) dismiss();
            });
        }
    }

    private void setSelectedPosition(int position) {
        selectedPosition = position;
        paintRows();
    }

    private void paintRows() {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setTextColor(i == selectedPosition ? b.selectedTextColor : b.textColor);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener<PowerMenuItem> listener) {
        this.listener = listener;
    }

    /** Shows the menu below the anchor, its left edge at the anchor's left edge, moved by the offsets. */
    public void showAsAnchorLeftBottom(View anchor, int xOff, int yOff) {
        if (!popup.isShowing()) popup.showAsDropDown(anchor, xOff, yOff);
    }

    public void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }

    public abstract static class Factory {
        public abstract PowerMenu create(Context context, LifecycleOwner lifecycle);
    }

    /**
     * Offers only part of the library's settings, with no setters for dividers, a header, a footer
     * or the background, for example.
     */
    public static class Builder {
        final Context context;
        final List<PowerMenuItem> items = new ArrayList<>();
        boolean autoDismiss;
        LifecycleOwner lifecycleOwner;
        MenuAnimation animation;
        float menuRadius;
        float menuShadow;
        int textColor = 0xFF212121;
        int selectedTextColor = 0xFF212121;
        int menuColor = 0xFFFFFFFF;
        int textSize = 15;
        int textGravity = Gravity.START;
        Typeface typeface;
        Lifecycle.Event initializeEvent;
        int initializePosition;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addItem(PowerMenuItem item) {
            items.add(item);
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setLifecycleOwner(LifecycleOwner owner) {
            lifecycleOwner = owner;
            return this;
        }

        public Builder setAnimation(MenuAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder setMenuRadius(float radius) {
            menuRadius = radius;
            return this;
        }

        public Builder setMenuShadow(float shadow) {
            menuShadow = shadow;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setTextSize(int sp) {
            textSize = sp;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder setTextTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setSelectedTextColor(int color) {
            selectedTextColor = color;
            return this;
        }

        public Builder setMenuColor(int color) {
            menuColor = color;
            return this;
        }

        /** When the lifecycle owner reaches this event, the item at this position becomes the selected one. */
        public Builder setInitializeRule(Lifecycle.Event event, int position) {
            initializeEvent = event;
            initializePosition = position;
            return this;
        }

        public PowerMenu build() {
            return new PowerMenu(this);
        }
    }
}
