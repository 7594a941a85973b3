/*
 * Toolbar that recolours its icons, menu icons, titles and texts with one colour. setColor stores
 * the colour and tints at once, and every layout pass tints again, so children added later, such
 * as menu items, pick it up too. tintToolbar builds one SRC_IN filter, which keeps each drawable's
 * shape and alpha but replaces its colour, and walks the children with tintView.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar that tints its icons and texts with a set color.
 */
public class CustomToolbar extends Toolbar {

    /**
     * Stays 0 until setColor is called; onLayout applies whatever value it holds.
     */
    int color;

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        // Passing the toolbarStyle attribute lets the theme's toolbar style apply, as it does for
        // the stock Toolbar.
        super(context, attrs, androidx.appcompat.R.attr.toolbarStyle);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Branches are not exclusive: an ImageButton also matches ImageView, and the text subclasses
     * also match TextView, so some views are set twice with the same values. Alpha is reset to 255
     * before filtering so dimmed drawables show at full strength.
     */
    public static void tintView(View view, ColorFilter c, int color) {
        // Filter ImageViews
        if (view instanceof ImageButton) {
            ImageButton v = (ImageButton) view;
            v.getDrawable().setAlpha(255);
            v.getDrawable().setColorFilter(c);
        }
        if (view instanceof ImageView) {
            ImageView v = (ImageView) view;
            v.getDrawable().setAlpha(255);
            v.getDrawable().setColorFilter(c);
        }
        // Filter Textviews
        if (view instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) view).setTextColor(color);
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(color);
        }
        // Filter Recursive Childs
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tintView(((ViewGroup) view).getChildAt(i), c, color);
            }
        }
        // Filter OF Action Menu View
        if (view instanceof ActionMenuView) {
            // Menu items keep their icons as compound drawables, which the ImageView branch never
            // reaches, so each non-null one is filtered here.
            for (int j = 0; j < ((ActionMenuView) view).getChildCount(); j++) {
                final View v = ((ActionMenuView) view).getChildAt(j);
                if (v instanceof ActionMenuItemView) {
                    for (int i = 0; i < ((ActionMenuItemView) v).getCompoundDrawables().length; i++) {
                        if (((ActionMenuItemView) v).getCompoundDrawables()[i] != null) {
                            ((ActionMenuItemView) v).getCompoundDrawables()[i].setColorFilter(c);
                        }
                    }
                }
            }
        }
    }

    public static void tintToolbar(Toolbar t, int color) {
        PorterDuffColorFilter c = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < t.getChildCount(); i++) {
            tintView(t.getChildAt(i), c, color);
        }
        t.setTitleTextColor(color);
        t.setSubtitleTextColor(color);
    }

    public void setColor(int c) {
        this.color = c;
        tintToolbar(this, color);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        tintToolbar(this, color);
    }

}
