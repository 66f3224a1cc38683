/*
 * Hosts the group-session list and manages the views around it: the empty-state guide, the loading
 * spinner, an error banner that can hold several messages, a rotating "create group" tip and a
 * one-time guide popup. The sessions view calls back through the delegate methods to toggle those
 * views and to open a per-session dialog. In that dialog the first item toggles mute through the
 * API and every other item removes the session. Clicks on the video thumbnail and the two guide
 * layouts open other activities, and guests are asked to register before creating a group.
 * onCreateView must run init_view before load_data, because the tip runnable that load_data posts
 * writes into the label found by init_view.
 */
package im.mera.meraim_android.Activity.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import im.mera.meraim_android.Activity.wm_BaseActivity;
import im.mera.meraim_android.Activity.wm_GroupDiscoverActivity;
import im.mera.meraim_android.Activity.wm_MainActivity;
import im.mera.meraim_android.Activity.wm_NewGroupActivity;
import im.mera.meraim_android.Activity.wm_RegisterActivity;
import im.mera.meraim_android.Activity.wm_VideoActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_GroupGuidePopupWindow;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Takes three roles at once: delegate of the sessions view, click listener for the guides and
 * video thumbnail, and scroll listener for the list.
 */
public class wm_GroupSessionsFragment extends Fragment implements wm_IMSessionsView.wm_IMSessionsView_Delegate, View.OnClickListener, AbsListView.OnScrollListener
{
    /**
     * Used only when starting registration through the fragment's own startActivityForResult.
     * Calls to intent_to_activity pass 0, so they use plain startActivity.
     */
    private static final int REQUEST_CODE = 1000;

    private View m_parent_view;
    private wm_IMSessionsView m_im_group_sessions_view;
    private View m_chat_guide_view;
    private View m_loading_view;  /***加载中****/

    private View m_create_discover_guide_view; /***发现群聊引导***/
    private View m_create_group_guide_view; /***创建群聊引导***/
    private TextView m_create_group_title_tip; /***创建群聊小引导***/

    /**
     * Index of the tip shown now. The runnable increments it before reading, so the first tip
     * shown is index 1, and after index 4 it wraps to 0.
     */
    private int m_cur_create_group_guide_tip;

    private View m_error_view;
    private ImageView m_video_image;

    private wm_TextView m_error_text;
    /**
     * Error messages that are still active. The banner shows one of them and hides only when the
     * set is empty. Because it is a set, reporting the same message twice needs only one close.
     */
    private Set<String> m_cur_set = new HashSet<>();

    /**
     * Filled with exactly five strings by load_data. That count must match the wrap bound (> 4) in
     * the runnable, or get() will go out of range.
     */
    private ArrayList<String> m_create_group_guides_array = new ArrayList<>();


    /**
     * The last session dialog shown. The item listener reads this field instead of capturing a
     * local, so it dismisses whichever dialog was shown most recently.
     */
    private Dialog m_dialog;

    /**
     * Stores the tag under "tag" in the fragment arguments so it survives recreation. Nothing in
     * this class reads it back.
     */
    public static wm_GroupSessionsFragment newInstance(String _tag)
    {
        wm_GroupSessionsFragment fragment = new wm_GroupSessionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tag", _tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_parent_view =
                inflater.inflate(R.layout.wm_fragment_group, container, false);
        init_view();
        load_data();
        return m_parent_view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(m_parent_view != null)
        {
            // After a one-second delay, shows the fourth group guide popup only if guides 1 and 2
            // are done and guide 4 is not. Marking guide 4 done right away keeps the popup from
            // reappearing on later resumes. The getActivity check covers a fragment that detaches
            // during the delay.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                        @Override
                        public void run() {
                            if(wm_GroupSessionsFragment.this.getActivity()!=null)
                            {
                                if(wm_UserInfo.shared_userinfo().guide_new_group_1&&wm_UserInfo.shared_userinfo().guide_new_group_2&&!wm_UserInfo.shared_userinfo().guide_new_group_4)
                                {
                                    wm_GroupGuidePopupWindow popupWindow = new wm_GroupGuidePopupWindow(wm_GroupSessionsFragment.this.getActivity(), wm_GroupGuidePopupWindow.WM_USERGUIDETYPE_GROUP4);
                                    // With NO_GRAVITY, 150 and 180 are pixel offsets from the
                                    // window's top-left corner.
                                    popupWindow.showAtLocation(m_parent_view, Gravity.NO_GRAVITY, 150, 180);
                                    wm_UserInfo.shared_userinfo().guide_new_group_4_done();
                                }
                            }
                        }
                    });
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The tip rotation belongs to this view; the next onCreateView starts it again.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    private void init_view()
    {
        m_im_group_sessions_view = (wm_IMSessionsView) m_parent_view.findViewById(R.id.group_listview);
        m_chat_guide_view = m_parent_view.findViewById(R.id.group_guide_layout);
        m_loading_view = m_parent_view.findViewById(R.id.chat_loading);
        // Registers this fragment as the delegate, so show_bg_view, show_loading_view, show_dialog
        // and the other callbacks land here.
        m_im_group_sessions_view.init_with_data(true, this);

        m_create_discover_guide_view = m_parent_view.findViewById(R.id.group_discover_guide_layout);
        m_create_group_guide_view = m_parent_view.findViewById(R.id.create_group_guide_layout);

        m_create_discover_guide_view.setOnClickListener(this);
        m_create_group_guide_view.setOnClickListener(this);

        m_create_group_title_tip = (TextView) m_parent_view.findViewById(R.id.create_group_title);

        m_error_view = m_parent_view.findViewById(R.id.error_layout);
        m_error_text = (wm_TextView) m_parent_view.findViewById(R.id.error_text);
        // The banner starts hidden, and show_im_error relies on the GONE state to decide whether
        // to play the slide-in animation.
        m_error_view.setVisibility(View.GONE);

        m_video_image = (ImageView)m_parent_view.findViewById(R.id.video_image);
        m_video_image.setOnClickListener(this);

        // Scrolling the list triggers onScrollStateChanged, which hides the soft keyboard.
        m_im_group_sessions_view.setOnScrollListener(this);



    }

    private void load_data()
    {
        // Cleared first because onCreateView, and so load_data, runs again whenever the view is
        // recreated. Without the clear the list would grow past five entries.
        m_create_group_guides_array.clear();
        m_create_group_guides_array.add(getResources().getString(R.string.groups_guide_create1));
        m_create_group_guides_array.add(getResources().getString(R.string.groups_guide_create2));
        m_create_group_guides_array.add(getResources().getString(R.string.groups_guide_create3));
        m_create_group_guides_array.add(getResources().getString(R.string.groups_guide_create4));
        m_create_group_guides_array.add(getResources().getString(R.string.groups_guide_create5));


        // This starts the tip rotation. Each cycle is a 1.5 s wait, a 1 s fade-in, a 1 s
        // fade-out started while the next 1.5 s wait begins, and so on, until onDestroyView removes
        // the callback.
        handler.postDelayed(runnable, 1500);
    }

    /**
     * Does nothing until the views exist or when _msg is null. The newest message always replaces
     * the text. The slide-in animation and click listener are applied only on the change from
     * hidden to visible, so errors that arrive while the banner is up just swap the text.
     */
    public void show_im_error(String _msg)
    {
        if(m_error_view!=null&&m_error_text!=null&&_msg!=null)
        {
            m_cur_set.add(_msg);
            m_error_text.setText(_msg);

            if(m_error_view.getVisibility() == View.GONE)
            {
                if(getActivity() != null) m_error_text.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wm_anim_topin));

                m_error_view.setVisibility(View.VISIBLE);
                m_error_view.setOnClickListener(this);
            }
        }

    }

    /**
     * Removes the message and falls back to any remaining one; HashSet order decides which.
     * Example: with A and B active, closing A shows B and keeps the banner. Closing B then empties
     * the set, clears the text, plays the slide-out and hides the banner.
     */
    public void close_im_error(String _msg)
    {
        if(m_error_text!=null)
        {
            m_cur_set.remove(_msg);

            if(m_cur_set.size()>0)
            {
                String msg = m_cur_set.iterator().next();
                m_error_text.setText(msg);

                if(m_error_view.getVisibility() == View.GONE)
                {
                    m_error_view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                m_error_text.setText("");
                if(getActivity() != null) m_error_text.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wm_anim_topout));
                m_error_view.setVisibility(View.GONE);
            }

        }

    }


    /**
     * Null-guarded because the host may call it before onCreateView has created the list view.
     */
    public void reload_data()
    {
        if(m_im_group_sessions_view != null)
        {
            m_im_group_sessions_view.reload_data();
        }
    }

    public void search_q(String _q)
    {
        if(m_im_group_sessions_view != null)
        {
            m_im_group_sessions_view.search_q(_q);
        }
    }

    /**
     * Reloads only when _refresh_stranger is true. Otherwise the call has no effect here.
     */
    public void unread_counts_update(boolean _refresh_stranger)
    {
        if(m_im_group_sessions_view != null)
        {
            if(_refresh_stranger)
            {
                m_im_group_sessions_view.reload_data();
            }
        }
    }

    /**
     * Same null guard and reload as reload_data, kept as a separate entry point for callers.
     */
    public void need_reload_sessions()
    {
        if(m_im_group_sessions_view!=null)
        {
            m_im_group_sessions_view.reload_data();
        }
    }

    /**
     * Delegate callback from the sessions view that shows the guide layout. The matching
     * hide_bg_view removes it.
     */
    @Override
    public void show_bg_view()
    {
        if(m_chat_guide_view != null)
        {
            m_chat_guide_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide_bg_view()
    {
        if(m_chat_guide_view != null)
        {
            m_chat_guide_view.setVisibility(View.GONE);
        }
    }

    /**
     * Delegate callback that shows the spinner until hide_loading_view is called.
     */
    @Override
    public void show_loading_view()
    {
        if(m_loading_view!=null)
        {
            m_loading_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide_loading_view()
    {
        if(m_loading_view!=null)
        {
            m_loading_view.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a select dialog from _array through the host activity, so the host must be a
     * wm_BaseActivity. Position 0 toggles mute on the server. Any other position removes the
     * session locally through wm_IMMgr.
     */
    @Override
    public void show_dialog(ArrayList<String> _array, final wm_IMSession _session)
    {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(m_dialog != null)
                {

                    if(position == 0)
                    {
                        // Leaves without dismissing the dialog if the fragment has already
                        // detached.
                        if(getActivity() == null) return ;
                        // Kept for the callbacks: the fragment may be detached before the server
                        // answers.
                        final Activity activity = getActivity();
                        // The session's current flag decides between mute and unmute. A
                        // non-cancelable progress dialog blocks input until the server replies.
                        if(!_session.mute)
                        {
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            mDialog.setCancelable(false);
                            mDialog.show();

                            wm_APICaller.shared_caller().mute_session(_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(final boolean succ)
                                {
                                    // runOnUiThread makes sure the progress dialog is dismissed
                                    // and the flag is updated on the UI thread, whatever thread
                                    // the API caller completes on.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDialog.dismiss();
                                            if(succ)
                                            {
                                                // On success the manager and the in-memory session
                                                // are both marked muted. On failure the flag stays
                                                // false, so the next tap tries to mute again.
                                                wm_IMMgr.shared_mgr().set_session_mute(_session.session_id, true);
                                                _session.mute = true;
                                            }
                                            else
                                            {
                                                _session.mute = false;
                                            }
                                        }
                                    });

                                }
                            });
                        }
                        else
                        {
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            mDialog.setCancelable(false);
                            mDialog.show();

                            wm_APICaller.shared_caller().unmute_session(_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(final boolean succ)
                                {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDialog.dismiss();
                                            if(succ)
                                            {
                                                // This mirrors the mute branch: success clears the
                                                // flag in both places, and failure leaves it true.
                                                wm_IMMgr.shared_mgr().set_session_mute(_session.session_id, false);
                                                _session.mute = false;
                                            }
                                            else
                                            {
                                                _session.mute = true;
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    }
                    else
                    {
                        wm_IMMgr.shared_mgr().remove_session(_session.session_id, false);
                    }

                    // Closes the selection dialog at once for every choice, while any progress
                    // dialog stays up until its callback.
                    m_dialog.dismiss();
                }
            }
        };


        // The cast requires the host activity to extend wm_BaseActivity. The dialog is stored
        // before show() so the item listener can dismiss it.
        m_dialog =
                ((wm_BaseActivity)getActivity()).get_select_dialog(
                        getActivity(),
                        null,
                        _array,
                        itemClickListener);
        m_dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.video_image:
                Intent video_intent = new Intent(getActivity(), wm_VideoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.mera_groups));
                // The video activity reads the "title" and "video_url" values from a bundle passed
                // as the "video" extra.
                bundle.putString("video_url", "what_is_mera_group_android.mp4");
                video_intent.putExtra("video", bundle);
                intent_to_activity(getActivity(), video_intent, 0, true);
                break;

            case R.id.group_discover_guide_layout:

                Intent it = new Intent(getActivity(), wm_GroupDiscoverActivity.class);
                intent_to_activity(getActivity(), it, 0, true);

                break;

            case R.id.create_group_guide_layout:

                // Guest accounts get a prompt to register instead of the new-group screen.
                if(wm_IMAccount.shared_account().get_guest())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.guest_create_group));

                    builder.setPositiveButton(getResources().getString(R.string.register_now), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent it = new Intent(getActivity(), wm_RegisterActivity.class);
                            // Uses the fragment's startActivityForResult, so the result is
                            // delivered to this fragment rather than directly to the activity.
                            startActivityForResult(it, REQUEST_CODE);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });


                    builder.show();
                }
                else
                {
                    Intent intent = new Intent(getActivity(), wm_NewGroupActivity.class);
                    intent_to_activity(getActivity(), intent, 0, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every scroll state change hides the keyboard, including the return to idle. The cast
     * requires the host to be wm_MainActivity.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        ((wm_MainActivity)getActivity()).hide_keyboard();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    /**
     * Does nothing when _activity is null, for example after a detach. A request code above 0
     * selects startActivityForResult. is_animation applies the right-in, left-out slide.
     */
    private void intent_to_activity(Activity _activity, Intent _intent, int _request_code, boolean is_animation)
    {
        if(_activity != null)
        {
            if(_request_code > 0)
            {
                _activity.startActivityForResult(_intent, _request_code);
            }
            else
            {
                _activity.startActivity(_intent);
            }

            if(is_animation) _activity.overridePendingTransition(R.anim.wm_anim_rightin, R.anim.wm_anim_leftout);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * onDestroyView cancels the tip runnable through this handler.
     */
    Handler handler = new Handler();
    /**
     * Each run advances the index, wrapping 4 to 0 (for example 3, 4, 0, 1), sets the new text and
     * starts the fade-in. The fade-in's end listener then starts the fade-out and schedules the
     * next run.
     */
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            m_cur_create_group_guide_tip++;
            if(m_cur_create_group_guide_tip > 4) m_cur_create_group_guide_tip = 0;
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillBefore(false);
            // fillAfter keeps the tip fully opaque after the fade-in. The fade-out's own fillAfter
            // keeps it invisible during the wait that follows.
            alphaAnimation.setFillAfter(true);

            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(1000);
                    alphaAnimation.setFillBefore(false);
                    alphaAnimation.setFillAfter(true);
                    m_create_group_title_tip.startAnimation(alphaAnimation);
                    // This re-post is the only thing that keeps the rotation going. Without it, a
                    // single tip would show and the loop would stop.
                    handler.postDelayed(runnable, 1500);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            m_create_group_title_tip.startAnimation(alphaAnimation);

            // The text is set in the same pass as the animation start, so the new tip is the one
            // that fades in.
            m_create_group_title_tip.setText(m_create_group_guides_array.get(m_cur_create_group_guide_tip));

        }
    };

}
