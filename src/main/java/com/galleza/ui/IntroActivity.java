/*
 * Shows the intro pages in a pager with a circle indicator and closes with a fade. The boolean
 * extra under ARG_FOOTER decides whether a show-no-more footer button appears. Pressing that
 * button stores the current intro version, so getIntent stops producing an intent for that
 * version. The close icon and the footer close button simply finish.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.ui.adapters.IntroPagerAdapter;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.viewpagerindicator.CirclePageIndicator;

public final class IntroActivity extends FragmentActivity implements View.OnClickListener {
    private static final String ARG_FOOTER = "f";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowUtils.setRequestedOrientationCompatSensor(this);
        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.intro_activity);
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initViews() {
        ViewPager viewPager = findViewById(R.id.home_banner_pager_view);
        viewPager.setAdapter(new IntroPagerAdapter());
        CirclePageIndicator pageIndicator = findViewById(R.id.home_banner_pager_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setSnap(true);
        // Without the extra, both the show-no-more button and its divider are hidden, leaving only
        // the close button.
        boolean showNoMore = getIntent().getBooleanExtra(ARG_FOOTER, false);
        if (showNoMore) {
            Button button = findViewById(R.id.footer_show_no_more);
            button.setOnClickListener(this);
            ViewDimension.setHeight(button, 140);
            ViewDimension.setTextStyle(button, 44);
        } else {
            findViewById(R.id.footer_divider).setVisibility(View.GONE);
            findViewById(R.id.footer_show_no_more).setVisibility(View.GONE);
        }
        Button button = findViewById(R.id.footer_close);
        button.setOnClickListener(this);
        ViewDimension.setHeight(button, 140);
        ViewDimension.setTextStyle(button, 44);
        findViewById(R.id.close).setOnClickListener(this);
    }

    public static boolean show(Context context, boolean showNoMore) {
        Intent intent = getIntent(context, showNoMore);
        // A null intent means the user has already opted out, and show reports false without
        // starting anything.
        if (intent != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static Intent getIntent(Context context, boolean showNoMore) {
        // Returns null only when the no-more option is requested and the stored version has caught
        // up. A stored 3 with current 3 gives null, while a stored 2 with current 3 gives an
        // intent. Without showNoMore an intent is always built.
        if (showNoMore && P.settings().getIntroVersion() >= P.settings().getIntroCurrent()) {
            return null;
        }
        Intent intent = new Intent(context, IntroActivity.class);
        intent.putExtra(ARG_FOOTER, showNoMore);
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.footer_show_no_more:
                // Saving the current version before finishing is what makes later getIntent calls
                // with showNoMore return null.
                P.settings().putIntroVersion(P.settings().getIntroCurrent());
                // falls through to close
            case R.id.close:
            case R.id.footer_close:
                finish();
                break;
        }
    }
}
