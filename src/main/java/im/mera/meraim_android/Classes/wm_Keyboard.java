/*
 * Shows and hides the soft keyboard through InputMethodManager. The keyboard height is estimated
 * as the part of the screen the window's visible frame leaves uncovered, and the last measured
 * height is kept for use while the keyboard is hidden.
 */
package im.mera.meraim_android.Classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import im.mera.meraim_android.IMArch.wm_IMMgr;

public class wm_Keyboard	{
	
	public static void hide_keyboard(View _v) {
		InputMethodManager imm = (InputMethodManager) wm_Application.get_context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_v.getWindowToken(), 0);
	}
	
	public static void show_keyboard(final View _v) {
		_v.requestFocus();
		// Posted to the view's queue so the focus request has settled before the keyboard is asked
		// for.
		_v.post(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager imm = (InputMethodManager) wm_Application.get_context().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(_v, 0);
		    }
		});
	}
	public static boolean is_keyboard_showing(Activity _a)	{
		Rect r = new Rect();
		Window w = _a.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		
		int screenHeight = wm_IMMgr.shared_mgr().get_screen_height();
		int status_bar_height = wm_IMMgr.get_status_bar_height(_a);
		// Screen height minus status bar minus visible frame, for example 1920 - 72 - 1100 = 748.
		// Any nonzero result, even a negative one, counts as showing.
		int keypadHeight = screenHeight - status_bar_height - r.height();
		return keypadHeight != 0;
	}
	
	public static int keyboard_height(Activity _a)	{
		Rect r = new Rect();
		Window w = _a.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
		
		int screenHeight = wm_IMMgr.shared_mgr().get_screen_height();
		int status_bar_height = wm_IMMgr.get_status_bar_height(_a);
		int keypadHeight = screenHeight - status_bar_height - r.height();
		
		// fall back to the last stored height while the keyboard is hidden
		int h;
		if (keypadHeight == 0)	{
			h = wm_MailStore.shared_store().load_info_int("", "def_keyboard_height");
		} else	{
			h = keypadHeight;
			wm_MailStore.shared_store().save_info("", String.valueOf(h), "def_keyboard_height");
		}
		
		// If neither a measurement nor the stored value is positive, 780 is returned.
		if (h <= 0)	{
			h = 780;
		}
		return h;
	}
	
}
