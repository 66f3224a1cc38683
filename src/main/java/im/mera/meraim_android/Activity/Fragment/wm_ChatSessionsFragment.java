/*
 * Hosts the chat sessions list and acts as its delegate. The list calls back to toggle the
 * empty-state guide and the loading view, and to show a per-session action dialog. The owning
 * activity pushes refreshes and search queries through reload_data, search_q and the reload and
 * unread methods, each of which does nothing until onCreateView has built the view. An error
 * banner shows IM error messages tracked in m_cur_set, so several errors can be open at once and
 * the banner stays until the last one is closed. The action dialog mutes or unmutes a session
 * through the API and then through the IM manager; any other item removes the session.
 */
package im.mera.meraim_android.Activity.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;

import im.mera.meraim_android.Activity.wm_BaseActivity;
import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_StrangerSessionChangedEvent;
import im.mera.meraim_android.IMArch.Views.wm_IMSessionsView;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class wm_ChatSessionsFragment extends Fragment implements wm_IMSessionsView.wm_IMSessionsView_Delegate,
        AbsListView.OnScrollListener, View.OnClickListener {

    private View m_parent_view;
    private wm_IMSessionsView m_im_sessions_view;
    private View m_chat_guide_view;
    private View m_error_view;
    private wm_TextView m_error_text;
    private View m_loading_view;
    private Dialog m_dialog;

    /**
     * Messages reported and not yet closed; because it is a set, reporting the same text twice
     * needs only one close.
     */
    private Set<String> m_cur_set = new HashSet<>();

    public wm_ChatSessionsFragment() {
        // Required empty public constructor
    }

    /**
     * The tag is stored in the arguments so it survives fragment recreation; nothing in this class
     * reads it back.
     */
    public static wm_ChatSessionsFragment newInstance(String tag) {
        wm_ChatSessionsFragment fragment = new wm_ChatSessionsFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_parent_view = inflater.inflate(R.layout.wm_fragment_chat, container, false);
        // init_view must run after inflation because every lookup goes through m_parent_view.
        init_view();
        return m_parent_view;
    }

    //--------------------------------------------------------

    private void init_view() {
        m_im_sessions_view = (wm_IMSessionsView) m_parent_view.findViewById(R.id.chat_listview);
        m_chat_guide_view = m_parent_view.findViewById(R.id.chat_guide_layout);
        m_loading_view = m_parent_view.findViewById(R.id.chat_loading);
        // The fragment is passed as delegate here, so the list can call show_bg_view,
        // show_loading_view and show_dialog on it from now on.
        m_im_sessions_view.init_with_data(false, this);
        m_error_view = m_parent_view.findViewById(R.id.error_layout);
        m_error_text = (wm_TextView) m_parent_view.findViewById(R.id.error_text);
        // The banner starts hidden; show_im_error treats GONE as the cue to animate the banner in.
        m_error_view.setVisibility(View.GONE);
        m_im_sessions_view.setOnScrollListener(this);

    }

    public void reload_data() {
        if (m_im_sessions_view != null) {
            m_im_sessions_view.reload_data();
        }
    }

    public void search_q(String _q) {
        if (m_im_sessions_view != null) {
            m_im_sessions_view.search_q(_q);
        }
    }

    /**
     * Only a stranger refresh reloads; a call with false changes nothing on screen.
     */
    public void unread_counts_update(boolean _refresh_stranger) {
        if (m_im_sessions_view != null) {
            if (_refresh_stranger) {
                m_im_sessions_view.reload_data();
            }
        }
    }

    public void need_reload_sessions() {
        if (m_im_sessions_view != null) {
            m_im_sessions_view.reload_data();
        }
    }

    public void need_reload_stranger_sessions(boolean _reload_data) {
        // The stranger-change event is posted before any view check, so other subscribers hear
        // about it even before the view exists or when _reload_data is false.
        EventBus.getDefault().post(new wm_StrangerSessionChangedEvent());
        if (m_im_sessions_view != null) {
            if (_reload_data) {

                m_im_sessions_view.reload_data();
            }
        }
    }

    public void show_im_error(String _msg) {
        if (m_error_view != null && m_error_text != null && _msg != null) {
            // Every message is tracked, but only the latest one is displayed.
            m_cur_set.add(_msg);
            m_error_text.setText(_msg);
            // The slide-in animation and the click listener are applied only when the banner goes
            // from hidden to visible, so a second error while it is shown just swaps the text.
            if (m_error_view.getVisibility() == View.GONE) {
                if (getActivity() != null) {
                    m_error_text.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wm_anim_topin));
                }
                m_error_view.setVisibility(View.VISIBLE);
                m_error_text.setOnClickListener(this);
            }
        }
    }

    public void close_im_error(String _msg) {
        if (m_error_text != null) {
            // Messages are removed by exact text. For example, show "A", show "B", then close "B":
            // the set is {A} and the banner shows A. Close "A" next and the set is empty, so the
            // banner slides out.
            m_cur_set.remove(_msg);
            if (m_cur_set.size() > 0) {
                // With several messages left, HashSet iteration order decides which one is shown,
                // not the order in which they were reported.
                String msg = m_cur_set.iterator().next();
                m_error_text.setText(msg);
                if (m_error_view.getVisibility() == View.GONE) {
                    m_error_view.setVisibility(View.VISIBLE);
                }
            } else {
                m_error_text.setText("");
                if (getActivity() != null) {
                    m_error_text.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.wm_anim_topout));
                }
                // Going GONE here lets the next show_im_error animate in again.
                m_error_view.setVisibility(View.GONE);
            }
        }

    }

    // ----------------------------------------------------------------------------

    @Override
    public void show_bg_view() {
        if (m_chat_guide_view != null) {
            m_chat_guide_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide_bg_view() {
        if (m_chat_guide_view != null) {
            m_chat_guide_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void show_loading_view() {
        if (m_loading_view != null)
            m_loading_view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide_loading_view() {
        if (m_loading_view != null)
            m_loading_view.setVisibility(View.GONE);
    }

    @Override
    public void show_dialog(ArrayList<String> _array, final wm_IMSession _session) {

        // The item positions must match the list the sessions view passed in: 0 toggles mute, and
        // every other position removes the session.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (m_dialog != null) {
                    if (position == 0) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Kept for the callbacks: the fragment may be detached before the server
                        // answers.
                        final Activity activity = getActivity();
                        // Which call is made depends on the session's current mute flag.
                        if (!_session.mute) {
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            // The progress dialog cannot be cancelled, so it blocks further taps
                            // until the API completion callback dismisses it.
                            mDialog.setCancelable(false);
                            mDialog.show();

                            wm_APICaller.shared_caller().mute_session(_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(final boolean succ) {

                                    // The completion work is moved onto the UI thread before
                                    // touching the progress dialog and the session.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDialog.dismiss();
                                            if (succ) {
                                                // The local manager and the in-memory session change
                                                // only after the server reports success; on failure
                                                // the flag is set back to its prior value, false.
                                                wm_IMMgr.shared_mgr().set_session_mute(_session.session_id, true);
                                                _session.mute = true;
                                            } else {
                                                _session.mute = false;
                                            }

                                        }
                                    });

                                }
                            });
                        } else {
                            final ProgressDialog mDialog = new ProgressDialog(getActivity());
                            mDialog.setCancelable(false);
                            mDialog.show();
                            wm_APICaller.shared_caller().unmute_session(_session.session_id, new wm_APICaller.wm_APICaller_CompleteBlock() {
                                @Override
                                public void CompleteBlock(final boolean succ) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDialog.dismiss();
                                            if (succ) {
                                                wm_IMMgr.shared_mgr().set_session_mute(_session.session_id, false);
                                                _session.mute = false;
                                            } else {
                                                // A failed unmute leaves the session marked as
                                                // muted.
                                                _session.mute = true;
                                            }

                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // Any position other than 0 removes the session.
                        wm_IMMgr.shared_mgr().remove_session(_session.session_id, false);
                    }
                    m_dialog.dismiss();
                }
            }
        };
        // The host activity must be a wm_BaseActivity because the select dialog comes from its
        // helper.
        m_dialog = ((wm_BaseActivity) getActivity()).get_select_dialog(getActivity(), null, _array, itemClickListener);
        m_dialog.show();

    }

    //--------------------------------------------------------

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ((wm_BaseActivity) getActivity()).hide_keyboard();
    }

    /**
     * Required by OnScrollListener; only scroll state changes matter here, and those hide the
     * keyboard.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onClick(View v) {
        // Taps on the error banner reach this handler, but no case does anything yet.
        switch (v.getId()) {
            case R.id.error_text:
                break;
        }
    }
}
