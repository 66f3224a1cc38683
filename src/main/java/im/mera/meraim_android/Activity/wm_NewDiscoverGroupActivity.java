/*
 * Opened from the header row of the discover list: it tells how a group gets into that list (the
 * list shows public groups) and offers to create one. Guests, who cannot create groups, get the
 * register prompt instead, as on the Groups tab; everyone else goes on to wm_NewGroupActivity,
 * where the public type is chosen.
 */
package im.mera.meraim_android.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;

public class wm_NewDiscoverGroupActivity extends wm_BaseActivity implements View.OnClickListener {

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_new_discover_group;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        findViewById(R.id.create_public_group).setOnClickListener(this);
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.groups_guide_discover2));
        }
    }

    @Override
    public void onClick(View v) {
        if (wm_IMAccount.shared_account().get_guest()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.guest_create_group));
            builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intent_to_activity(wm_NewDiscoverGroupActivity.this,
                            new Intent(wm_NewDiscoverGroupActivity.this, wm_RegisterActivity.class), 0, true);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            intent_to_activity(this, new Intent(this, wm_NewGroupActivity.class), 0, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish_activity(this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
