/*
 * Builds the settings tab as a fixed nine-row list and routes taps on those rows to other screens.
 * The fragment registers with EventBus when its view is created. A profile-change event makes it
 * rebind the list on the main queue, so the account row shows the shared account's current avatar,
 * name and ID. Guest accounts get a register prompt instead of the share and QR screens. The QR
 * path shows the cached bitmap from wm_MailStore if there is one; otherwise it asks the server
 * first and waits behind a progress dialog.
 */
package im.mera.meraim_android.Activity.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import im.mera.meraim_android.Activity.wm_AboutActivity;
import im.mera.meraim_android.Activity.wm_ChatSettingsActivity;
import im.mera.meraim_android.Activity.wm_ProfileActivity;
import im.mera.meraim_android.Activity.wm_RegisterActivity;
import im.mera.meraim_android.Activity.wm_ShareActivity;
import im.mera.meraim_android.Activity.wm_TextViewActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_ProfileChangeEvent;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Used when the register screen is opened from either guest dialog. It is started through the
     * host activity, so the result goes to the activity's onActivityResult, not this fragment's.
     */
    private static final int REQUEST_CODE = 1000;
    /**
     * Greater than zero, so intent_to_activity opens the profile screen (row 0) with
     * startActivityForResult on the host activity.
     */
    private static int GO_PROFILE = 6000;
    /**
     * Set on every onCreateView; load_data treats a non-null value as a sign that the view exists.
     */
    private View m_parent_view;
    private ListView m_settings_listview;
    /**
     * Taken from the host activity in init_view; the adapter inflates every row with it, so
     * getView depends on init_view having run.
     */
    private LayoutInflater m_inflater;
    /**
     * Kept across view recreation; load_data compares it with the list view's current adapter to
     * spot a freshly created list.
     */
    private SettingsAdapter m_adapter;
    /**
     * Stores the tag in the arguments under "tag"; nothing in this class reads it back.
     */
    public static wm_SettingsFragment newInstance (String tag) {
        wm_SettingsFragment fragment = new wm_SettingsFragment();
        Bundle args = new Bundle();
        args.putString("tag",tag);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_parent_view = inflater.inflate(R.layout.wm_fragment_settings,container,false);
        init_view(m_parent_view);
        // Must follow init_view, since load_data does nothing while m_settings_listview is null.
        load_data();
        // onCreateView can run several times for one fragment instance while unregistering happens
        // only in onDestroy. EventBus rejects a second registration of the same subscriber, hence
        // the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return m_parent_view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * With EventBus's default thread mode this runs on whichever thread posted the event. The
     * reload is therefore handed to the main queue before the list is touched.
     */
    @Subscribe
    public void onEvent(wm_ProfileChangeEvent event) {
        // Events with profile_has_changed false are ignored and the list is not rebound.
        if (event.profile_has_changed)
        {
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    load_data();
                }
            });
        }
    }
    private void init_view(View view)
    {
        m_settings_listview = (ListView)view.findViewById(R.id.setting_listview);
        m_settings_listview.setOnItemClickListener(this);
        m_inflater = getActivity().getLayoutInflater();


    }
    /**
     * The first call on each new view creates the adapter and sets it. Later calls only rebind, and
     * every row reads the shared account again. This does nothing until init_view has run.
     */
    public void load_data()
    {
        if (m_parent_view != null && m_settings_listview != null){
            // Example: after the view is recreated, the new ListView has no adapter, so
            // getAdapter() differs from m_adapter and a new adapter is created even though
            // m_adapter is non-null.
            if (m_adapter == null || m_settings_listview.getAdapter() != m_adapter)
            {
                m_adapter = new SettingsAdapter();
                m_settings_listview.setAdapter(m_adapter);
            }
            else
            {
                m_adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match SettingsAdapter's layout. Header rows 1, 5 and 7, and any other
        // position, fall through with no action.
        switch (position){
            case 0:{
                Intent it = new Intent(getActivity(),wm_ProfileActivity.class);
                intent_to_activity(getActivity(),it, GO_PROFILE, true);
            }
            break;
            case 2: {
                go_share_profile();
            }
            break;
            case 3:{
                go_my_qr();
            }
            break;
            case 4:{
                Intent text_it = new Intent(getActivity(),wm_TextViewActivity.class);
                // The web-version string is passed as the "text" extra; request code 0 makes
                // intent_to_activity use plain startActivity.
                text_it.putExtra("text",getActivity().getResources().getString(R.string.mera_web_version));
                intent_to_activity(getActivity(),text_it,0,true);
            }
            break;
            case 6: {
                Intent chat_it = new Intent(getActivity(),wm_ChatSettingsActivity.class);
                intent_to_activity(getActivity(),chat_it,0,true);
            }
            break;
            case 8: {
                Intent about_it = new Intent(getActivity(),wm_AboutActivity.class);
                intent_to_activity(getActivity(),about_it,0,true);
            }
            break;
        }

    }
    /**
     * A guest sees a dialog offering registration. Any other account opens the share screen in
     * link mode (is_qr false), with the account's name, share link and uuid.
     */
    private void go_share_profile(){
        // getActivity() is null once the fragment is detached; in that case the tap does nothing.
        if (getActivity() != null )
        {
            if (wm_IMAccount.shared_account().get_guest()){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.mera_id_share));
                builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        Intent it = new Intent(getActivity(),wm_RegisterActivity.class);
                        // The callback reads getActivity() at click time, not when the dialog was
                        // built.
                        getActivity().startActivityForResult(it, REQUEST_CODE);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    }
                });
                builder.show();
            }else{
                Intent it = new Intent(getActivity(),wm_ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("for_group",false);
                bundle.putString("name",wm_IMAccount.shared_account().get_name());
                bundle.putString("share_link",wm_IMAccount.shared_account().get_share_link());
                bundle.putBoolean("for_private_group",false);
                bundle.putBoolean("is_self",true);
                bundle.putString("uuid",wm_IMAccount.shared_account().uuid);
                bundle.putBoolean("is_qr",false);
                it.putExtras(bundle);
                intent_to_activity(getActivity(),it,0,true);
            }
        }
    }
    /**
     * Same guest check as go_share_profile, but the QR screen needs the account's QR bitmap to be
     * cached in wm_MailStore first.
     */
    public void go_my_qr()
    {
        if (getActivity() != null )
        {
            if (wm_IMAccount.shared_account().get_guest()){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.mera_id_share));
                builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent(getActivity(),wm_RegisterActivity.class);
                        getActivity().startActivityForResult(it, REQUEST_CODE);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            else{
                final Intent it = new Intent(getActivity(),wm_ShareActivity.class);
                Bitmap qr = wm_MailStore.shared_store().get_qr_of_uuid(wm_IMAccount.shared_account().uuid);
                Bundle bundle = new Bundle();
                bundle.putBoolean("for_group",false);
                bundle.putString("name",wm_IMAccount.shared_account().get_name());
                // The QR variant sends no link; is_qr true is what tells the share screen to show
                // the code.
                bundle.putString("share_link",null);
                bundle.putBoolean("for_private_group",false);
                bundle.putBoolean("is_self",true);
                bundle.putString("uuid",wm_IMAccount.shared_account().uuid);
                bundle.putBoolean("is_qr",true);
                it.putExtras(bundle);
                // No cached bitmap means the QR must be fetched before the share screen can open.
                if (qr == null)
                {
                    final ProgressDialog mDialog = new ProgressDialog(getActivity());
                    // Back press cannot dismiss the dialog; it is dismissed only inside the
                    // callback, on both success and failure.
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // Kept for the callback: the fragment may be detached before the server
                    // answers.
                    final Activity activity = getActivity();
                    wm_APICaller.shared_caller().get_uid_qr(new wm_APICaller.wm_APICaller_CompleteBlock() {
                        @Override
                        public void CompleteBlock(final boolean succ) {
                            // The completion block's thread is not fixed here, so the dialog,
                            // toast and navigation are posted to the UI thread of the activity
                            // saved earlier.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    if (succ){
                                        // Success alone is not enough: the cache is read again,
                                        // and a still-missing bitmap gets the same failure toast
                                        // as a failed request.
                                        Bitmap qr = wm_MailStore.shared_store().get_qr_of_uuid(wm_IMAccount.shared_account().uuid);
                                        if (qr != null)
                                        {
                                            // If the fragment has been detached by now,
                                            // getActivity() is null and intent_to_activity does
                                            // nothing.
                                            intent_to_activity(getActivity(),it,0,true);
                                        } else {
                                            Toast.makeText(activity,activity.getResources().getString(R.string.qr_failed_pers),Toast.LENGTH_SHORT).show();
                                        }
                                    }else {
                                        Toast.makeText(activity,activity.getResources().getString(R.string.qr_failed_pers),Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }else{
                    intent_to_activity(getActivity(),it,0,true);
                }
            }
        }
    }
    /**
     * A null activity does nothing. A request code above 0 starts for result and 0 uses plain
     * startActivity. With is_animation the new screen slides in from the right while the old one
     * leaves left.
     */
    private void intent_to_activity(Activity _activity, Intent _intent, int _request_code, boolean is_animation){
        if (_activity != null)
        {
            if (_request_code > 0)
                _activity.startActivityForResult(_intent,_request_code);
            else
                _activity.startActivity(_intent);
            if (is_animation)
                _activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
        }
    }
    /**
     * One holder class serves all three row types; only the fields for the row's own layout are
     * set, and the rest stay null.
     */
    static class Holder{
        wm_TextView m_header_text;
        wm_TextView m_email_name;
        wm_TextView m_mera_account;
        wm_TextView m_item_text;
        ImageView m_user_avatar;
        ImageView m_item_image;
    }
    /**
     * Rows are fixed by position, not backed by data. Each bind reads the shared account afresh,
     * so notifyDataSetChanged is enough to show profile changes.
     */
    class SettingsAdapter extends BaseAdapter{
        private static final int ITEM_TYPE = 0;
        private static final int ACCOUNT_TYPE = 1;
        private static final int HEADER_TYPE = 2;

        @Override
        public int getCount() {
            // Nine rows, 0 to 8. getItemViewType, the text chosen in getView and onItemClick all
            // assume this numbering.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            // Rows have no backing objects, so getItem returns null and getItemId returns the
            // position.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Declaring three types makes the ListView recycle views only within a type. The
            // holder taken from a recycled view therefore always has the fields that type needs.
            return 3;
        }

        // Row 0 is the account row, rows 1, 5 and 7 are section headers, the rest are items.
        @Override
        public int getItemViewType(int position) {
            switch (position)
            {
                case 0:
                    return ACCOUNT_TYPE;
                case 1:
                case 5:
                case 7:
                    return HEADER_TYPE;
                default:
                    return ITEM_TYPE;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Holder holder;
            // A fresh row is inflated from the layout for its type with no parent, then given its
            // holder as the view tag.
            if (convertView == null) {
                holder = new Holder();
                switch (type) {
                    case ITEM_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_item_settings, null);
                        holder.m_item_text = (wm_TextView)convertView.findViewById(R.id.settings_item);
                        holder.m_item_image = (ImageView)convertView.findViewById(R.id.settings_icon);
                        convertView.setTag(holder);
                        break;
                    case ACCOUNT_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_accout_settings, null);
                        holder.m_email_name = (wm_TextView)convertView.findViewById(R.id.email_name);
                        holder.m_mera_account = (wm_TextView)convertView.findViewById(R.id.mera_account);
                        holder.m_user_avatar = (ImageView)convertView.findViewById(R.id.user_image);
                        convertView.setTag(holder);
                        break;
                    case HEADER_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_selection_settings, null);
                        holder.m_header_text = (wm_TextView)convertView.findViewById(R.id.settings_slat);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                // Recycled views already carry a holder of the matching type from an earlier bind.
                holder = (Holder) convertView.getTag();
            }
            switch (type)
            {
                case ITEM_TYPE:{
                    // Each item position sets both icon visibility and text. Rows 4, 6 and 8 hide
                    // the icon because a recycled view may still show one from rows 2 or 3.
                    if (position == 2){
                        holder.m_item_image.setVisibility(View.VISIBLE);
                        holder.m_item_image.setImageResource(R.mipmap.share_icon);
                        holder.m_item_text.setText(getActivity().getResources().getString(R.string.share_profile));
                    }else if (position == 3){
                        holder.m_item_image.setVisibility(View.VISIBLE);
                        holder.m_item_image.setImageResource(R.mipmap.qr_icon);
                        holder.m_item_text.setText(getActivity().getResources().getString(R.string.pers_qr_code));
                    }else if (position == 4){
                        holder.m_item_image.setVisibility(View.GONE);
                        holder.m_item_text.setText(getActivity().getResources().getString(R.string.mera_web));
                    }else if (position == 6){
                        holder.m_item_image.setVisibility(View.GONE);
                        holder.m_item_text.setText(getActivity().getResources().getString(R.string.im_settings));
                    }else if (position == 8){
                        holder.m_item_image.setVisibility(View.GONE);
                        holder.m_item_text.setText(getActivity().getResources().getString(R.string.about));
                    }
                }break;
                case ACCOUNT_TYPE:{
                    // get_avatar is called with false; the returned bitmap is shown as is.
                    holder.m_user_avatar.setImageBitmap(wm_IMAccount.shared_account().get_avatar(false));
                    holder.m_email_name.setText(wm_IMAccount.shared_account().get_name());
                    // An empty uid shows the "not set" string after the ID label instead of the
                    // uid. Example: uid "abc" gives label + ": abc".
                    if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uid)){
                        String account = getActivity().getResources().getString(R.string.mera_id) + ": " +wm_IMAccount.shared_account().uid;
                        holder.m_mera_account.setText(account);
                    }else{
                        String account = getActivity().getResources().getString(R.string.mera_id) + ": " +getActivity().getResources().getString(R.string.not_set);
                        holder.m_mera_account.setText(account);
                    }

                }break;
                case HEADER_TYPE:{
                    // Only header 1 has text, and only for guests, where it invites registration.
                    // Every other case sets an empty string so a recycled header does not keep
                    // earlier text.
                    if (position == 1) {
                        if (wm_IMAccount.shared_account().get_guest()) {
                            holder.m_header_text.setText(getResources().getString(R.string.register_mera));
                        }else{
                            holder.m_header_text.setText("");
                        }
                    }else{
                        holder.m_header_text.setText("");
                    }
                }
                break;
            }
            return convertView;
        }
    }

}
