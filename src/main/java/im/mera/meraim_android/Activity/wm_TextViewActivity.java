/*
 * Displays one piece of text passed in the intent under "text", on a screen with an empty title;
 * the home button closes it.
 */
package im.mera.meraim_android.Activity;

import android.os.Bundle;
import android.view.MenuItem;

import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_TextViewActivity extends wm_BaseActivity {
    wm_TextView m_text_view;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_text_view = findViewById(R.id.textview);
    }

    @Override
    protected void load_data() {
        String text = getIntent().getStringExtra("text");
        if (text != null) {
           m_text_view.setText(text);
        }
    }

    @Override
    protected void set_activity_title() {
        // Sets an empty title instead of leaving the default one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_textview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
