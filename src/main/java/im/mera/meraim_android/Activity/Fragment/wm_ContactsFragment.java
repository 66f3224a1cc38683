/*
 * Shows the contact list with an alphabet side bar and opens contact cards, the invite screen or a
 * register prompt when the list's delegate callbacks fire. Phone contacts load once READ_CONTACTS
 * is granted, either at once or through the permission result. The loading itself happens in
 * wm_AndroidContacts, and the fragment learns of new data only through a wm_ContactsEvent on the
 * EventBus. The fragment registers on the bus when its view is created and unregisters in
 * onDestroy, and every reload rebuilds the side bar index from the list.
 */
package im.mera.meraim_android.Activity.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import im.mera.meraim_android.Activity.wm_ContactCardActivity;
import im.mera.meraim_android.Activity.wm_InviteAllActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Activity.wm_RegisterActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.ContactsArch.wm_AndroidContacts;
import im.mera.meraim_android.ContactsArch.wm_ContactsEvent;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_ContactsView;
import im.mera.meraim_android.UtilsViews.wm_SideBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_ContactsFragment extends Fragment implements AbsListView.OnScrollListener, wm_ContactsView.wm_ContactsView_Delegate{

    private View m_parent_view;
    private wm_ContactsView m_contacts_view;
    private wm_SideBar m_wm_sideBar;
    /**
     * Ties onRequestPermissionsResult back to the request made in get_phone_contacts; any int
     * works as long as both places use it.
     */
    private final static int READ_CONTACTS_PERMISSION_REQUEST_CODE = 250;

    public wm_ContactsFragment() {
        // Required empty public constructor
    }

    public static wm_ContactsFragment newInstance(String tag) {
        wm_ContactsFragment fragment = new wm_ContactsFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        m_parent_view = inflater.inflate(R.layout.wm_fragment_contacts, container, false);

        // onCreateView can run again while the fragment lives, and EventBus throws on a second
        // register, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        init_view();
        return m_parent_view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(wm_ContactsEvent event){

        // Only phone-contact events for friends trigger a reload; email-contact events and other
        // phone events are ignored.
        if (!event.for_email_contacts){ //phone contacts

            if (event.for_friends){
                // The subscriber runs on the posting thread, so the list reload is posted to the
                // main queue.
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                    @Override
                    public void run() {
                        reload_data();
                    }
                });

            }
        }
    }

    public void get_phone_contacts(){

        if(getActivity() != null){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_DENIED) {
                // The answer arrives in onRequestPermissionsResult, which loads the contacts only
                // if the permission is granted.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        READ_CONTACTS_PERMISSION_REQUEST_CODE);

            } else {

                load_phone_contacts();
            }
        }
    }

    private void load_phone_contacts(){
        // A new loader is created on each call; its results come back only as a wm_ContactsEvent.
        wm_AndroidContacts android_contacts = new wm_AndroidContacts();
        android_contacts.get_contacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        if (requestCode == READ_CONTACTS_PERMISSION_REQUEST_CODE){
            // An empty grantResults means the request was cancelled; in that case, or on denial,
            // nothing loads and there is no retry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                load_phone_contacts();

            }
        }
    }

    //---------------------------------------------------

    private void init_view(){

        m_contacts_view = (wm_ContactsView)m_parent_view.findViewById(R.id.contact_list);
        m_contacts_view.setOnScrollListener(this);
        m_contacts_view.setOnItemDelegate(this);
        // The list is loaded before the side bar is built so that get_index has data to index.
        m_contacts_view.load();

        m_wm_sideBar = (wm_SideBar)m_parent_view.findViewById(R.id.sidrbar);
        m_wm_sideBar.reset_sidebar(m_contacts_view.get_index());

        m_wm_sideBar.setOnTouchingLetterChangedListener(new wm_SideBar.OnTouchingLetterChangedListener() {
                                                              @Override
                                                              public void onTouchingLetterChanged(String s) {

                                                                  // Only the first character of the touched letter is
                                                                  // used; -1 means there is no such section, so the
                                                                  // list does not move.
                                                                  int position = m_contacts_view.get_position_for_section(s.charAt(0));

                                                                  if(position != -1){
                                                                      m_contacts_view.setSelection(position);
                                                                  }
                                                              }
                                                          });

    }

    public void reload_data(){

        if (m_contacts_view != null){
            m_contacts_view.reload_data();
            if (m_wm_sideBar != null){
                // The index is rebuilt after every reload so the side bar letters match the
                // current contacts.
                m_wm_sideBar.reset_sidebar(m_contacts_view.get_index());
            }
        }
    }

    public void search_q(String _q){
        if (m_contacts_view != null){
            m_contacts_view.search_q(_q);

            // The side bar is shown only while the query is empty; any text hides it.
            if (!wm_APICaller.is_empty(_q)){
                m_wm_sideBar.setVisibility(View.GONE);
            }else{
                m_wm_sideBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ((wm_MainActivity)getActivity()).hide_keyboard();
    }

    /**
     * Required by OnScrollListener; only scroll state changes matter here, and those hide the
     * keyboard.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Navigation helper: a positive request code starts the screen for a result, while 0 or a
     * negative code starts it plainly, and every caller here passes 0. The animation flag slides
     * the new screen in from the right.
     */
    private void intent_to_activity(Activity _activity, Intent _intent,int _request_code,boolean is_animation){
        if (_activity != null){

            if (_request_code > 0){
                _activity.startActivityForResult(_intent,_request_code);
            }else{
                _activity.startActivity(_intent);
            }
            if (is_animation){
                _activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
            }
        }
    }

    @Override
    public void open_im_contact(String _uuid) {
        Intent intent = new Intent(getActivity(), wm_ContactCardActivity.class);
        intent.putExtra("m_contact_uuid", _uuid);
        // The same extra key carries either a uuid or a phone number, and for_phone_contact tells
        // the card which one it holds.
        intent.putExtra("for_phone_contact", false);
        intent_to_activity(getActivity(), intent, 0, true);
    }

    @Override
    public void open_phone_contact(String _phone){
        Intent intent = new Intent(getActivity(), wm_ContactCardActivity.class);
        intent.putExtra("m_contact_uuid", _phone);
        intent.putExtra("for_phone_contact", true);
        intent_to_activity(getActivity(), intent, 0, true);
    }

    @Override
    public void open_invite_all() {
        Intent intent = new Intent(getActivity(), wm_InviteAllActivity.class);
        intent_to_activity(getActivity(), intent, 0, true);
    }

    @Override
    public void open_reg() {

        // The positive button opens registration; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.guest_create_group));
        builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(getContext(), wm_RegisterActivity.class);
                intent_to_activity(getActivity(), it, 0, true);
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

}
