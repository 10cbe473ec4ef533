/*
 * Static helpers that make the layout's R.id.toolbar the action bar and fill it with a custom
 * inflated layout holding a title and an optional left image button. The two-argument init does
 * the base setup. The other overloads call it and then set up the left button, as a drawer opener,
 * a back arrow, or a caller-given listener. All sizes are scaled through ViewDimension.
 */
package com.galleza.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galleza.R;
import com.galleza.utils.ViewDimension;
import com.galleza.views.DrawerLayoutView;

public class MlToolBar {
    /**
     * 160 design units, scaled to pixels for the current screen.
     */
    public static int getHeight()
    {
        return ViewDimension.i().getScaledPxInt(160);
    }

    public static View init(AppCompatActivity activity, String title) {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Set height
        toolbar.getLayoutParams().height = getHeight();

        // Inflate custom toolbar layout
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with attachToRoot false so that addView below can attach it with MATCH_PARENT
        // parameters.
        View toolbarView = inflater.inflate(R.layout.tool_bar, toolbar, false);

        // Add custom toolbar to the toolbar layout
        toolbar.addView(toolbarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero insets let the custom layout fill the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);

        // Set custom properties
        TextView titleView = toolbarView.findViewById(R.id.title);
        ViewDimension.setTextStyle(titleView, 54);
        titleView.setText(title);

        // Attach toolbar to activity
        activity.setSupportActionBar(toolbar);

        return toolbarView;
    }

    public static View init(AppCompatActivity activity, String title, DrawerLayoutView drawerLayout) {
        return init(activity, title, R.drawable.top_menu,
                (view -> drawerLayout.open()));
    }

    /**
     * With isBackArrow false the toolbar shows the title only, with no left button.
     */
    public static View init(AppCompatActivity activity, String title, boolean isBackArrow) {
        if (isBackArrow)
            return init(activity, title, R.drawable.top_back_arrow,
                    (view -> activity.onBackPressed()));
        else
            return init(activity, title);
    }
    public static void hide(AppCompatActivity activity){
        Toolbar toolBar = activity.findViewById(R.id.toolbar);
        toolBar.setVisibility(View.GONE);
    }
    public static View init(AppCompatActivity activity, String title,
                            View.OnClickListener leftButtonOnClickListener) {
        return init(activity, title, R.drawable.top_back_arrow, leftButtonOnClickListener);
    }

    /**
     * Builds the base toolbar, then shows the left button scaled to 165 by 151 design units with
     * the given icon and listener.
     */
    private static View init(AppCompatActivity activity, String title, int resId,
                             View.OnClickListener leftButtonOnClickListener) {
        View toolbarView = MlToolBar.init(activity, title);

        ImageButton btnMyCard = toolbarView.findViewById(R.id.control_left);
        ViewDimension.setSize(btnMyCard, 165f, 151f);
        btnMyCard.setVisibility(View.VISIBLE); // Show the left button
        btnMyCard.setImageResource(resId);
        btnMyCard.setOnClickListener(leftButtonOnClickListener);

        return toolbarView;
    }
}
