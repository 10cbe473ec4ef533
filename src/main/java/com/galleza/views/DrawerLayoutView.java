/*
 * Builds the content panel of a navigation drawer: a header that shows the sign-in state with a
 * login/logout entry, plus a list of menu items. The constructor inflates the layout and wires the
 * header, but the DrawerLayout and the menu adapter are only assigned in init. So init must run
 * before refresh, open or close, which would otherwise hit null fields. refresh redraws the header
 * from App.auth() and reloads the list from DrawerItem.getItems(). Opening the drawer may also
 * scroll the list and show a coach mark over one of its rows.
 */
package com.galleza.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.galleza.storage.pref.P;
import com.galleza.ui.CoachMarkPQnAScreen;
import com.galleza.ui.LoginActivity;
import com.galleza.ui.MlToolBar;
import com.galleza.ui.adapters.DrawerMenuAdapter;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;

public class DrawerLayoutView extends RelativeLayout
        implements View.OnClickListener {

    private final TextView loginTextView;

    private final View logoutButton;

    private DrawerLayout drawerLayout;

    private DrawerMenuAdapter adapter;

    public DrawerLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.drawer_layout, this, true);
        // Marking the panel clickable makes it consume touches on its empty areas, so they do not
        // fall through to the content under the open drawer.
        super.setClickable(true);

        View drawerHeader = findViewById(R.id.drawer_header);
        // The header height is forced to the MlToolBar.getHeight() value, overriding the height
        // from the inflated layout.
        drawerHeader.getLayoutParams().height = MlToolBar.getHeight();
        // The constructor registers this listener only on login_layout, so taps in that area reach
        // onClick.
        drawerHeader.findViewById(R.id.login_layout).setOnClickListener(this);

        loginTextView = drawerHeader.findViewById(R.id.login_text);
        ViewDimension.setTextStyle(loginTextView, 34.0F);

        logoutButton = drawerHeader.findViewById(R.id.logout_button);
    }

    @Override
    public void onClick(View v) {
        // Every handled id takes the same path. A signed-in user is first signed out in both
        // App.auth() and P.auth(), and then the login screen opens, so a tap while signed in acts
        // as a logout followed by a login.
        switch (v.getId()) {
            case R.id.login_layout:
            case R.id.login_logo:
            case R.id.login_text:
            case R.id.logout_button:
                Context context = getContext();
                if (context == null)
                    return;
                if (App.auth().isLoggedIn()) {
                    App.auth().setLogin(false, false);
                    P.auth().LoggedOut();
                }
                LoginActivity.show(v.getContext());
                break;
        }
    }

    private static Activity scanForActivity(Context context) {
        if (context == null)
            return null;
        if (context instanceof Activity)
            return (Activity) context;
        if (context instanceof ContextThemeWrapper)
            return scanForActivity(((ContextThemeWrapper) context).getBaseContext());
        if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * Requires init to have run, because adapter is assigned there.
     */
    public void refresh() {
        if (App.auth().isLoggedIn()) {
            String userID = App.auth().getUserID();
            // For example, the user ID "abc" is shown as "abc" inside the pattern, while the ID
            // "mltests" is shown as "Guest".
            String text = String.format("%s님 로그인중",
                    userID.equals("mltests") ? "Guest" : userID);
            loginTextView.setText(text);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            loginTextView.setText(R.string.msg_please_login);
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift between the two states.
            logoutButton.setVisibility(View.INVISIBLE);
        }

        // notifyDataSetChanged follows setItems so the ListView rebinds its rows to the new list.
        adapter.setItems(DrawerItem.getItems());
        adapter.notifyDataSetChanged();
    }

    public void open() {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns true only when the start drawer was open and a close was started; false means
     * nothing changed.
     */
    public boolean close() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    public void init(AppCompatActivity activity, int adapterLayout,
                            boolean finishOnItemClick) {
        // The DrawerLayout is looked up in the activity's own layout, not inside this view, so the
        // activity must contain R.id.drawer_layout.
        drawerLayout = activity.findViewById(R.id.drawer_layout);

        findViewById(R.id.drawer_close).setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
        });

        adapter = new DrawerMenuAdapter(activity, adapterLayout);

        ListView listView = findViewById(R.id.drawer_listView);
        listView.setAdapter(adapter);
        // The else belongs to the inner if. When start(activity) returns false, nothing happens.
        // When it returns true, the activity finishes, or only the drawer closes if
        // finishOnItemClick is false.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (((DrawerItem) adapter.getItem(position)).start(activity))
                if (finishOnItemClick)
                    activity.finish();
                else
                    drawerLayout.closeDrawer(GravityCompat.START);
        });

        // The toggle is used here only as a drawer listener, with app_name as both of its
        // description strings; the only added behaviour is in onDrawerOpened.
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(
                activity, drawerLayout, R.string.app_name, R.string.app_name) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The coach-mark steps run only when CoachMarkPQnAScreen.canShow() allows them.
                if (!CoachMarkPQnAScreen.canShow()) {
                    return;
                }
                // Jumping to the last position moves the list to its end before the row lookup.
                listView.requestFocusFromTouch();
                // 맨 아래로 스크롤 이동
                listView.setSelection(listView.getAdapter().getCount() - 1);
                // Posting defers the lookup until after the list has laid out rows for the new
                // position; findViewWithTag only sees rows that are currently attached.
                listView.post(() -> {
                    // Row view of the PQnA menu item, found by its tag
                    View childView = listView.findViewWithTag(String.valueOf(12));
                    if (childView == null) {
                        // A missing row only produces a debug toast, and no coach mark is shown.
                        ToastUtils.debugToast(activity, "view is null");
                        return;
                    }
                    // The callback passed to show brings the list back to its first position.
                    new CoachMarkPQnAScreen(activity, childView).show(() -> {
                        listView.requestFocusFromTouch();
                        listView.setSelection(0);
                    });
                });
            }
        });
    }
}
