/*
 * Drawer layout that finds its navigation drawer after inflation and filters touches on the
 * content area.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class CustomDrawerLayout extends DrawerLayout {

    NavigationView navigationView;

    public CustomDrawerLayout(Context context) {
        this(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        navigationView = findViewById(R.id.drawer_view);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        try {
            super.onTouchEvent(event);
            // Every event reaches the DrawerLayout first. A press more than 30 px from the left
            // edge reports whether the drawer is open or visible, so a closed drawer does not
            // claim that gesture. All other events, and an IllegalArgumentException from the
            // superclass, report the event as handled.
            if (event.getX() > 30 && event.getAction() == MotionEvent.ACTION_DOWN) {
                return isDrawerOpen(navigationView) || isDrawerVisible(navigationView);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }

}
