/*
 * Base for the app's screens: onCreate runs a fixed template of setting the content view from
 * get_layout_id, styling the action bar and status bar, then init_view, load_data and
 * set_activity_title, and subclasses fill in those hooks. It also offers shared helpers for dp
 * conversion, keyboard show and hide, the app version string, starting and finishing activities
 * with paired slide animations, a list-style choice dialog and permission checks. Back presses are
 * handled here for every subclass. The progress dialog field is owned here and dismissed on
 * destroy, so subclasses only need to create and show it.
 */
package im.mera.meraim_android.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_BaseActivity extends AppCompatActivity {

    /**
     * Created by subclasses when needed; onDestroy dismisses it if set, so it is not left showing
     * after the activity goes away.
     */
    protected ProgressDialog m_progress_dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get_layout_id must be overridden, because the base returns 0 and that value is passed
        // straight to setContentView.
        setContentView(get_layout_id());
        layout_navigation_bar();
        // init_view runs before load_data so views looked up there are ready when data is bound;
        // the title is set last, after the action bar has been styled.
        init_view(savedInstanceState);
        load_data();
        set_activity_title();
    }

    private void layout_navigation_bar() {
        // Layout id picks the bar style: the main screen has no up arrow, the login screen hides
        // the action bar and uses a black status bar, and every other screen shows the up arrow.
        if (get_layout_id() == R.layout.wm_activity_main) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            // Status bar colour can only be set from API 21 (LOLLIPOP), which each branch checks
            // before calling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        } else if (get_layout_id() == R.layout.wm_activity_login) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }

    protected void load_data() {
    }

    protected void init_view(Bundle savedInstanceState) {
    }

    protected int get_layout_id() {
        return 0;
    }

    protected void set_activity_title() {
    }

    /**
     * Converts dp to pixels using screen density and rounds half up, e.g. 7 dp at density 1.5
     * gives 10.5 + 0.5 = 11.0, so 11; a null context gives 0.
     */
    protected int dip2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void hide_keyboard() {
        // Work is posted to wm_GCD's main queue rather than run inline, so the focused view is
        // read when the task runs, not when this is called.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = wm_BaseActivity.this.getCurrentFocus();
                // With nothing focused, a fresh unattached View stands in so there is still a view
                // to take a window token from.
                if (view == null) {
                    view = new View(wm_BaseActivity.this);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    protected void show_keyboard(final View edit_text) {
        // Focus is requested first and the show call is posted to the view's queue, so it runs
        // after the focus change is handled.
        edit_text.requestFocus();
        edit_text.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) wm_Application.get_context().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(edit_text, 0);
            }
        });
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its bounds; the checks
     * are strict, so a touch exactly on an edge counts as outside, and any other view gives false.
     */
    protected boolean is_should_show_keyboard(View v, MotionEvent event) {
        boolean should_show = false;
        if (v != null && (v instanceof EditText))
        {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            // Bounds come from the view's position in its window plus its width and height, and
            // are compared against the event's x and y.
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // point is inside view bounds
                should_show = false;
            } else {
                // point is outside view bounds
                should_show = true;
            }
        }
        return should_show;
    }

    //用户显示版本信息
    protected static String get_app_version(Context context) {
        // Returns an empty string for a missing or empty versionName, and also when getPackageInfo
        // throws, since the exception is swallowed.
        String version_name = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version_name = pi.versionName;
            if (version_name == null || version_name.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return version_name;
    }

    public void intent_to_activity(Activity _activity, Intent _intent, int _request_code, boolean is_animation) {
        if (_activity != null) {
            // A request code above 0 starts for a result; 0 or a negative code starts normally, so
            // no onActivityResult follows.
            if (_request_code > 0) {
                _activity.startActivityForResult(_intent, _request_code);
            } else {
                _activity.startActivity(_intent);
            }
            if (is_animation) {
                // Opening slides right-in and left-out; finish_activity uses the mirrored pair so
                // going back slides the other way.
                _activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
            }
        }
    }

    public void finish_activity(Activity _activity, boolean is_animation) {
        // A null activity is ignored; the transition is overridden right after finish so it
        // applies to this closing screen.
        if (_activity != null) {
            _activity.finish();
            if (is_animation) {
                _activity.overridePendingTransition(R.anim.wm_anim_leftin, R.anim.wm_anim_rightout);
            }
        }
    }

    /**
     * Builds a title-less dialog with a transparent window and one text row per entry in items; it
     * is already shown on return, and tapping a row calls itemClickListener without closing the
     * dialog itself.
     */
    public Dialog get_select_dialog(Context context, String title, ArrayList<String> items, AdapterView.OnItemClickListener itemClickListener) {
        Dialog reply_dialog = new Dialog(context);
        reply_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reply_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // A null or empty title is skipped.
        if (!TextUtils.isEmpty(title)) {
            reply_dialog.setTitle(title);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.wm_layout_dialog, null);
        ListView reply_listview = (ListView) convertView.findViewById(R.id.dialog_listview);
        // Divider removed so the rows sit flush against each other.
        reply_listview.setDivider(null);
        reply_listview.setOnItemClickListener(itemClickListener);
        reply_dialog.setContentView(convertView);
        wm_DialogAdapter adapter = new wm_DialogAdapter(context, items);
        reply_listview.setAdapter(adapter);
        reply_dialog.show();
        return reply_dialog;
    }

    protected boolean check_permission(Activity activity, String permission) {
        boolean is_granted = false;
        int result = ContextCompat.checkSelfPermission(activity, permission);
        // True only for PERMISSION_GRANTED; any other result counts as not granted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            is_granted = true;
        }
        return is_granted;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean is_super = true;
        // Back is taken over on key down: the main screen finishes without animation, other
        // screens slide out, and returning true stops the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (get_layout_id() == R.layout.wm_activity_main) {
                finish_activity(this, false);
            } else {
                finish_activity(this, true);
            }
            is_super = false;
        }
        if (is_super) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // keep the text size independent of the system font scale
        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        config.fontScale = 1;
        resource.updateConfiguration(config, resource.getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_progress_dialog != null) {
            m_progress_dialog.dismiss();
        }
    }

    /**
     * View cache for the choice dialog's rows.
     */
    static class Holder {
        ImageView item_image;
        wm_TextView item_text;
    }

    class wm_DialogAdapter extends BaseAdapter {

        LayoutInflater m_inflater;
        /**
         * The empty list is replaced by the constructor's list, which is held by reference, so
         * later changes to the caller's list show up once the list refreshes.
         */
        ArrayList<String> m_data_array = new ArrayList<String>();
        Context m_context;

        public wm_DialogAdapter(Context context, ArrayList<String> data_array) {
            m_context = context;
            m_data_array = data_array;
            if (context != null) {
                m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            return m_data_array.size();
        }

        @Override
        public String getItem(int position) {
            return m_data_array.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.wm_layout_dialog_item, null);
                holder = new Holder();
                holder.item_image = (ImageView) convertView.findViewById(R.id.icon_item);
                holder.item_text = (wm_TextView) convertView.findViewById(R.id.account_item);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The icon is always hidden, so rows show text only.
            holder.item_image.setVisibility(View.GONE);
            String item = getItem(position);
            holder.item_text.setText(item);
            return convertView;
        }
    }
}
