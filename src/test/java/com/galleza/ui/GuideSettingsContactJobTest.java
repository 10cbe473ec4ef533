/*
 * Checks the intro's don't-show-again button, two settings pages, the night colours of the
 * settings screen, and the contact screen's two actions. The settings field holds the
 * SettingsListActivity each settings test opens. openSettingsPage and choose read that field, so
 * it must be set before they are called. choose expects the tapped row to show a MyListDialog and
 * picks an option from it by position.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.ui.dialogs.MyListDialog;
import com.galleza.ui.fragments.SettingsFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class GuideSettingsContactJobTest extends LoggedInJobTest {

    @Test
    public void dontShowAgainKeepsTheIntroAwayUntilANewVersion() throws Exception {
        // The start screen puts the intro on top while it has not been dismissed for good.
        Intent intro = IntroActivity.getIntent(context, true);
        assertNotNull(intro);
        IntroActivity activity = open(IntroActivity.class, intro).get();
        activity.findViewById(R.id.footer_show_no_more).performClick();
        assertTrue(activity.isFinishing());
        // Dismissing stores the intro's current version as the one seen, and from then on the
        // intent for the start screen is null while the two values match.
        assertEquals(P.settings().getIntroCurrent(), P.settings().getIntroVersion());
        assertNull(IntroActivity.getIntent(context, true));
        // The drawer's guide still opens it, without the button.
        assertNotNull(IntroActivity.getIntent(context, false));
    }

    /**
     * Set by each test that opens the settings list; the helpers below fail with a null pointer if
     * it is unset.
     */
    private SettingsListActivity settings;

    /**
     * Clicks a section in the left list, runs pending fragment transactions so the page is
     * attached at once, checks that the page is a SettingsFragment, and returns the page's own
     * list.
     */
    private RecyclerView openSettingsPage(int section) throws Exception {
        RecyclerView sections = settings.findViewById(R.id.list_fragment).findViewById(android.R.id.list);
        row(sections, section).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof SettingsFragment);
        return page.requireView().findViewById(android.R.id.list);
    }

    /**
     * The row is found by its visible title; a missing title gives index -1, and the row lookup
     * then fails.
     */
    private void choose(RecyclerView page, String row, int option) {
        List<String> titles = shown(page, R.id.title);
        row(page, titles.indexOf(row)).performClick();
        MyListDialog dialog = (MyListDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.DialogListView)).performItemClick(null, option, option);
    }

    @Test
    public void settingsRowsChangeOrientationLockAndMobileData() throws Exception {
        logInFree();
        settings = open(SettingsListActivity.class, new Intent(context, SettingsListActivity.class)).get();
        // Six sections; server selection (debug section) only in debug builds.
        RecyclerView sections = settings.findViewById(R.id.list_fragment).findViewById(android.R.id.list);
        assertEquals(6, sections.getAdapter().getItemCount());

        RecyclerView app = openSettingsPage(0);
        // Option 1 of the orientation row gives lock index 1, which the screen maps to user
        // portrait, and the row's description then includes "세로 고정".
        choose(app, "화면 고정", 1);
        assertEquals(1, P.settings().getOrientationLockIndex());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, settings.getRequestedOrientation());
        assertTrue(shown(app, R.id.description).contains("세로 고정"));

        // Going back returns to the section list, so openSettingsPage can click section 4 next.
        settings.onBackPressed();
        RecyclerView network = openSettingsPage(4);
        // Mobile data starts disabled; choosing option 0 of its row enables it and shows a warning
        // dialog.
        assertFalse(P.settings().getDataEnabled());
        choose(network, "데이터 네트워크 허용", 0);
        assertTrue(P.settings().getDataEnabled());
        // The warning text is read from the latest dialog's message view and compared with the
        // msg_data_warning string.
        assertEquals(settings.getString(R.string.msg_data_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    @Config(qualifiers = "night")
    public void screensAreDarkInNightMode() {
        // No login is needed here. Under the night qualifier the drawer background must be a
        // ColorDrawable with exactly this ARGB value.
        settings = open(SettingsListActivity.class, new Intent(context, SettingsListActivity.class)).get();
        assertEquals(0xff121212, ((ColorDrawable) settings.findViewById(R.id.drawer_view).getBackground()).getColor());
    }

    @Test
    public void contactUsDialsTheCentreOrOpensTheQnaList() throws Exception {
        // The Q&A board is for personal accounts.
        logInPaid();
        settings = open(SettingsListActivity.class, new Intent(context, SettingsListActivity.class)).get();
        RecyclerView sections = settings.findViewById(R.id.list_fragment).findViewById(android.R.id.list);
        // Row 2 of the section list starts the contact screen, which is then opened from the
        // recorded intent.
        row(sections, 2).performClick();
        ContactUsActivity contact = open(ContactUsActivity.class, shadowOf(settings).getNextStartedActivity()).get();

        contact.findViewById(R.id.contact_us_call).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        // The call button starts a dial intent carrying a tel: URI, not a direct call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-0000-0000", dial.getDataString());

        // The write button starts the Q&A list screen.
        contact.findViewById(R.id.contact_us_write).performClick();
        assertEquals(QnaListActivity.class.getName(),
                shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }
}
