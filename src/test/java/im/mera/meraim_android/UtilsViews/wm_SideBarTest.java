package im.mera.meraim_android.UtilsViews;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.wm_TestServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contacts tab's A-Z bar: touching a letter brings the list to that letter's section.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_SideBarTest {
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    private ActivityController<wm_MainActivity> m_main;

    /** The home screen closes and the account leaves the device, for the next test. */
    @After
    public void logout() {
        if (m_main != null) {
            m_main.pause().stop().destroy();
        }
        wm_IMAccount.shared_account().delete_account();
    }

    @Test
    public void touching_a_letter_jumps_to_its_section() throws Exception {
        // signed in, with phone contacts from A to Z
        wm_IMAccount.shared_account().uuid = "sidebar-user";
        final String[] names = {"Ann", "Amy", "Bob", "Ben", "Carl", "Cid", "Dora", "Dan", "Eve", "Ed", "Fay", "Finn", "Max", "Mia", "Zoe", "Zed"};
        for (int i = 0; i < names.length; i++)
            wm_Contacts.shared_contacts().add_phone("+1555000" + (10 + i), names[i], "mobile", i == names.length - 1);
        wm_TestServers.await("phone contacts", () -> wm_Contacts.shared_contacts().get_all_phone_contacts().size() >= names.length);

        m_main = Robolectric.buildActivity(wm_MainActivity.class).setup().visible();
        wm_MainActivity main = m_main.get();
        main.findViewById(R.id.tab_contacts).performClick();
        wm_TestServers.await("layout", () -> true);
        wm_ContactsView list = (wm_ContactsView) main.findViewById(R.id.contact_list);
        wm_SideBar bar = (wm_SideBar) main.findViewById(R.id.sidrbar);
        String[] letters = list.get_index();
        int m = Arrays.asList(letters).indexOf("M");
        assertTrue(m > 0);

        // the bar draws its letters in rows of at most 18 dp, centred in its height
        float row = Math.min(18 * main.getResources().getDisplayMetrics().density, (float) bar.getHeight() / letters.length);
        float y = (bar.getHeight() - row * letters.length) / 2f + row * (m + 0.5f);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        wm_TestServers.await("jump", () -> list.getFirstVisiblePosition() > 0);

        // the top row is the first "M" contact, under its letter (the "invite all" row comes first)
        android.view.View top = list.getAdapter().getView(list.getFirstVisiblePosition(), null, list);
        assertEquals("M", ((android.widget.TextView) top.findViewById(R.id.section)).getText().toString());
        assertEquals(android.view.View.VISIBLE, top.findViewById(R.id.section).getVisibility());
    }
}
