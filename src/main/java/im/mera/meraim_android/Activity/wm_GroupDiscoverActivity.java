/*
 * Shows groups that can be discovered, fetched from the shared IM manager. Row 0 is a header that
 * opens wm_NewDiscoverGroupActivity, and each later row shows one group's picture, title, member
 * count and a join status. load_data either reuses the manager's cached discover_groups or syncs
 * them first; reload_data then builds the adapter once and afterwards only notifies it. A row's
 * status button joins through the API and refreshes on success, while tapping a joined group
 * closes this screen and opens its chat. The activity is subscribed on the default EventBus from
 * init_view until onDestroy, and refreshes the list when an avatar-loaded event arrives.
 */
package im.mera.meraim_android.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_GroupDiscoverEvent;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_VerificationProc;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.IMArch.wm_IMSimpGroupSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_GroupDiscoverActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener{

    private ListView m_discover_listview;
    private ContentLoadingProgressBar m_progressBar;
    private LayoutInflater inflater;

    /**
     * Fallback member limit, used when the stored "group_max" value is missing or not positive.
     */
    private static int GROUP_MAX_MEMBERS = 300;
    /**
     * Same list reference as wm_IMMgr's discover_groups, not a copy; it stays null until load_data
     * assigns it, and the adapter reads it at index position minus one.
     */
    private ArrayList<wm_IMSimpGroupSession> m_discover_groups;

    /**
     * Created lazily by the first reload_data call.
     */
    private wm_DiscoverAdapter adapter;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_group_discover;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_discover_listview = (ListView)findViewById(R.id.discover_listview);
        assert m_discover_listview != null;
        m_discover_listview.setOnItemClickListener(this);

        m_progressBar = (ContentLoadingProgressBar)findViewById(R.id.progress);

        inflater = getLayoutInflater();

        // Paired with the unregister in onDestroy, so onEvent receives wm_GroupDiscoverEvent only
        // while this activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void load_data() {
        // Null means the groups were never synced; an empty list is used as it is, without a new
        // sync.
        if(wm_IMMgr.shared_mgr().discover_groups == null){
            m_progressBar.show();
            wm_IMMgr.shared_mgr().sync_discover_groups(new wm_IMMgr.wm_IMMgr_CompleteBlock() {
                @Override
                public void IMMgr_CompleteBlock(boolean succ) {
                    // The views are touched here, so the work is posted to the UI thread. succ is
                    // ignored: even after a failed sync the list is read from the manager, and if
                    // it is still null, getCount shows only the header.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_progressBar.hide();
                            m_discover_groups = wm_IMMgr.shared_mgr().discover_groups;
                            reload_data();
                        }
                    });
                }
            });
        }
        else{
            m_progressBar.hide();
            m_discover_groups = wm_IMMgr.shared_mgr().discover_groups;
            reload_data();
        }
    }

    /**
     * The adapter reads m_discover_groups directly, so after the first call, which creates and
     * attaches it, later calls only need to notify it.
     */
    private void reload_data(){
        if(adapter == null){
            adapter = new wm_DiscoverAdapter();
            m_discover_listview.setAdapter(adapter);
        }
        else{
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(getResources().getString(R.string.groups_guide_discover2));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish_activity(this,true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class Holder{
        public ImageView dis_image;
        public wm_TextView dis_title;
        public wm_TextView dis_select_status;
        public ImageView dis_joined_arrow;
        public View dis_status_layout;
    }
    /**
     * Position 0 is always the header, and positions 1..n map to m_discover_groups index
     * position-1; for example, 3 groups give a count of 4 and rows 1–3 show indices 0–2.
     */
    private class wm_DiscoverAdapter extends BaseAdapter{
        static final int HEADER_TYPE = 0;
        static final int ITEM_TYPE = 1;

        @Override
        public int getCount() {
            // When the list is null the count is 1, so the header still shows.
            return m_discover_groups == null ? 1 :(m_discover_groups.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_TYPE:ITEM_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            // Rows are not exposed through getItem; getView and onItemClick index
            // m_discover_groups directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final wm_GroupDiscoverActivity.Holder holder;
            int type = getItemViewType(position);
           // Because there are two view types, ListView only hands back a recycled view of the
           // same type, so the holder in its tag matches. The header holder keeps all fields null,
           // which is harmless because header rows are never bound.
           if(convertView == null){
               holder = new wm_GroupDiscoverActivity.Holder();
               switch (type){
                   case HEADER_TYPE:
                       convertView = inflater.inflate(R.layout.wm_layout_header_discover_group,null);
                       convertView.setTag(holder);
                       break;
                   case ITEM_TYPE:
                   {
                       convertView = inflater.inflate(R.layout.wm_layout_discover_item,null);
                       holder.dis_image = (ImageView)convertView.findViewById(R.id.dis_image);
                       holder.dis_title = (wm_TextView)convertView.findViewById(R.id.dis_title);
                       holder.dis_select_status = (wm_TextView)convertView.findViewById(R.id.dis_select_status);
                       holder.dis_joined_arrow = (ImageView)convertView.findViewById(R.id.dis_joined_arrow);
                       holder.dis_status_layout = convertView.findViewById(R.id.dis_status_layout);
                       convertView.setTag(holder);
                   }
                        break;
               }
           }
           else{
               holder = (wm_GroupDiscoverActivity.Holder)convertView.getTag();
           }
           switch (type){
               case ITEM_TYPE:
               {
                   // Row 1 maps to index 0.
                   final wm_IMSimpGroupSession session = m_discover_groups.get(position - 1);
                   if(session != null){
                       holder.dis_image.setImageBitmap(session.picture);
                       // Builds the title and the bracketed member count in two different font
                       // colours, for example a title followed by "(12)".
                       holder.dis_title.setText(Html.fromHtml("<font color='#000000'>" + session.title + "</font>" + "<font color='#0aa0ff'>" + "(" + session.members_count + ")" + "</font>"));
                       // 1 = can join, 2 = already joined, 3 = group is full
                       int join_status = 1;
                       // A group counts as joined when the manager already holds a session with
                       // the same id.
                       wm_IMSession s = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                       if (s != null){
                           join_status = 2;
                       }
                       // A positive stored limit overrides the default; for example, a stored
                       // "500" gives group_max 500, while a missing value or "0" gives 300.
                       String group_max_str = wm_MailStore.shared_store().load_info("","group_max");
                       int group_max = 0;
                       if(!wm_APICaller.is_empty(group_max_str)){
                           group_max = Integer.valueOf(group_max_str);
                       }
                       if(group_max <= 0){
                           group_max = GROUP_MAX_MEMBERS;
                       }

                       // The full check runs after the joined check and applies only to groups not
                       // joined; for example, a joined group with 300 members under the default
                       // limit keeps join_status 2 and shows as joined.
                       if(join_status == 1 && session.members_count >= group_max){
                            join_status = 3;
                       }
                       if (join_status == 2){
                           holder.dis_status_layout.setBackgroundResource(R.mipmap.joined_icon);
                           holder.dis_select_status.setText(getResources().getString(R.string.discover_joined));
                           holder.dis_select_status.setTextColor(Color.parseColor("#5fc0ff"));
                           holder.dis_joined_arrow.setVisibility(View.VISIBLE);

                           // Clears any join listener a recycled row may still carry from an
                           // earlier binding.
                           holder.dis_select_status.setOnClickListener(null);
                       }
                       else if (join_status == 1){
                           holder.dis_status_layout.setBackgroundResource(R.mipmap.dis_join_icon);
                           holder.dis_select_status.setText(getResources().getString(R.string.discover_join));
                           holder.dis_select_status.setTextColor(Color.WHITE);
                           holder.dis_joined_arrow.setVisibility(View.GONE);

                           // A new listener is made on each bind so it captures this row's
                           // session.
                           holder.dis_select_status.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   final ProgressDialog mDialog = new ProgressDialog(wm_GroupDiscoverActivity.this);
                                   // The non-cancelable dialog blocks further taps until the
                                   // callback dismisses it.
                                   mDialog.setCancelable(false);
                                   mDialog.show();
                                   // The request is tagged with the source "discover"; the two
                                   // boolean flags are passed as false.
                                   wm_APICaller.shared_caller().add_to_group(session.session_id, false,false,"discover",new wm_APICaller.wm_APICaller_AddGroup_CompleteBlock() {
                                       @Override
                                       public void AddGroup_CompleteBlock(final boolean succ, final boolean expired, final boolean full, final boolean blocked, final boolean need_verification, final String verification_msg, final String session_id) {
                                           runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   mDialog.dismiss();
                                                   // Failure reasons are checked in the order full,
                                                   // expired, blocked, verification, and the first true
                                                   // one wins. need_verification hands the session id
                                                   // and message to wm_VerificationProc instead of
                                                   // showing a toast.
                                                   if(!succ){
                                                       String err_msg;
                                                       if (full){
                                                           err_msg = getResources().getString(R.string.qr_group_full);
                                                           Toast.makeText(wm_GroupDiscoverActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                                       }
                                                       else if (expired){
                                                           err_msg = getResources().getString(R.string.qr_expired);
                                                           Toast.makeText(wm_GroupDiscoverActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                                       }
                                                       else if (blocked){
                                                           err_msg = getResources().getString(R.string.blocked_you);
                                                           Toast.makeText(wm_GroupDiscoverActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                                       }
                                                       else if (need_verification){
                                                           wm_VerificationProc.shared_proc().proc_session(session_id,verification_msg, wm_GroupDiscoverActivity.this,null);
                                                       }
                                                       else {
                                                           err_msg = getResources().getString(R.string.qr_addgroup_failed);
                                                           Toast.makeText(wm_GroupDiscoverActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                                       }
                                                   }
                                                   else{
                                                       // Re-binds the rows; a row shows as joined only once
                                                       // the manager holds a session for its id.
                                                       reload_data();
                                                   }
                                               }
                                           });
                                       }
                                   });
                               }
                           });
                       }
                       else {
                           holder.dis_status_layout.setBackgroundResource(R.mipmap.fill_icon);
                           holder.dis_select_status.setText(getResources().getString(R.string.full));
                           holder.dis_select_status.setTextColor(Color.WHITE);
                           holder.dis_joined_arrow.setVisibility(View.GONE);

                           holder.dis_select_status.setOnClickListener(null);
                       }
                   }
               }
                   break;
               default:
                   break;
           }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row opens the screen for new discoverable groups.
        if (position == 0)
        {
            Intent it = new Intent(this,wm_NewDiscoverGroupActivity.class);
            intent_to_activity(this,it,0,true);
        }
        else{
            final wm_IMSimpGroupSession session = m_discover_groups.get(position - 1);
            if(session != null){
                wm_IMSession s = wm_IMMgr.shared_mgr().get_session_by_id(session.session_id);
                // Only joined groups react to a row tap; a group that has not been joined is
                // joined through its status button instead.
                if(s != null){
                    finish_activity(this,true);
                    // Closes this screen, switches to tab 1, then opens the group's chat.
                    wm_IMMgr.shared_mgr().switch_to_tab(1);
                    wm_IMMgr.shared_mgr().open_chat_session(s,false,null);
                }
            }
        }
    }

    /* Event Bus Handle */
    @Subscribe
    public void onEvent(final wm_GroupDiscoverEvent event) {
        // Only avatar-loaded events trigger a refresh, and it is posted to the main queue because
        // reload_data touches views. A sync replaces the manager's list, so it is read again.
        if (event.group_discover_avatar_loaded){
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    m_discover_groups = wm_IMMgr.shared_mgr().discover_groups;
                    reload_data();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }
}
