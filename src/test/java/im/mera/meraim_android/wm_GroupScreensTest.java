/*
 * Starting from the group discover screen with an empty group list, a tap on the first row must
 * open the screen for a new discoverable group. Its public-group button must then open the
 * new-group screen. Each activity is built from the intent its predecessor tried to start, so the
 * test follows the real navigation step by step.
 */
package im.mera.meraim_android;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import im.mera.meraim_android.Activity.wm_GroupDiscoverActivity;
import im.mera.meraim_android.Activity.wm_NewDiscoverGroupActivity;
import im.mera.meraim_android.Activity.wm_NewGroupActivity;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discover list's header leading to group creation.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_GroupScreensTest {
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    @Test
    public void discover_header_leads_to_new_group() throws Exception {
        // A signed-in, non-guest user is set up before the discover screen is built.
        wm_IMAccount.shared_account().uuid = "discover-user";
        wm_IMAccount.shared_account().set_guest(false);
        // the discover list as after a sync that found no groups
        wm_IMMgr.shared_mgr().discover_groups = new ArrayList<>();
        wm_GroupDiscoverActivity discover = Robolectric.buildActivity(wm_GroupDiscoverActivity.class).setup().get();
        ListView rows = (ListView) discover.findViewById(R.id.discover_listview);
        // Because discover_groups is empty, position 0 can only be the header row.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Robolectric records the intent that was started instead of launching it, so the test can
        // inspect it and build the next screen from it.
        Intent it = shadowOf(discover).getNextStartedActivity();
        assertEquals(wm_NewDiscoverGroupActivity.class.getName(), it.getComponent().getClassName());

        wm_NewDiscoverGroupActivity screen = Robolectric.buildActivity(wm_NewDiscoverGroupActivity.class, it).setup().get();
        screen.findViewById(R.id.create_public_group).performClick();
        // The new-group screen only has to be asked for; it is never built here.
        assertEquals(wm_NewGroupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
