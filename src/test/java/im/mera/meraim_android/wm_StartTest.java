/*
 * Drives the app's first launch under Robolectric with no stored account. The main activity must
 * finish at once and start the login activity. That activity is then built from the recorded
 * intent and must show the guest-login control. The replacement servers are started once for the
 * class. When the wm.show system property is set, print_tree walks the login screen depth-first
 * and prints it.
 */
package im.mera.meraim_android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import im.mera.meraim_android.Activity.wm_LoginActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.IMArch.wm_IMAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a phone runs it: wm_Application, then the launcher activity, which opens the
 * login screen while no account is stored. With -Dwm.show the first screen's view tree is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class wm_StartTest {
    @BeforeClass
    public static void servers() {
        wm_TestServers.start();
    }

    @Test
    public void start_without_account_shows_login() {
        // no account stored on this device
        wm_IMAccount.shared_account().delete_account();
        // setup() takes the activity through create, start and resume, so a redirect made in those
        // callbacks has already happened when isFinishing is checked.
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_LoginActivity.class.getName(), next.getComponent().getClassName());

        // The intent the main activity started is passed on, so the login screen gets the same
        // extras a real launch would give it.
        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class, next).setup().get();
        View root = login.findViewById(android.R.id.content);
        assertNotNull(login.findViewById(R.id.login_guest));
        if (System.getProperty("wm.show") != null) {
            System.out.println("First screen: " + login.getClass().getSimpleName());
            print_tree(root, "");
        }
    }

    static void print_tree(View v, String indent) {
        // Only positive ids are looked up by resource name; View.NO_ID is -1, so a view without an
        // id prints no "#name".
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Each level of depth adds two spaces, so a child of the content root prints two
                // spaces further in than the root.
                print_tree(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
