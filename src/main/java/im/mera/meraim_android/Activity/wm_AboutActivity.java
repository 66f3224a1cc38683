/*
 * Shows an eight-row about screen whose rows are fixed by position: three rows open a web page,
 * then a version header, a tutorials header, an intro video row, a blank header and a feedback
 * row. wm_BaseActivity.onCreate drives setup, calling init_view, which binds the list, before
 * load_data, which attaches the adapter. Row clicks are routed by position in onItemClick, and the
 * feedback row opens a selection dialog whose choice starts a new chat session through wm_IMMgr
 * and reports failures as a toast. The adapter and the click handler must agree on the same
 * position numbers, so adding or moving a row means changing both.
 */
package im.mera.meraim_android.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import im.mera.meraim_android.Classes.wm_alpha;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_AboutActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener {

    private ListView m_about_listview;
    /**
     * Cached in init_view and used by the adapter to inflate rows, so the adapter must not build
     * views before init_view has run.
     */
    private LayoutInflater m_inflater;
    private wm_AboutAdapter m_adapter;
    /**
     * Feedback choice dialog, set in show_dialog and read by its item listener when a choice is
     * tapped; it stays null until the first feedback click.
     */
    private Dialog m_dialog;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_inflater = getLayoutInflater();
        m_about_listview = (ListView) findViewById(R.id.about_listview);
        // Java assertions are disabled by default, so this check usually does nothing and a
        // missing view would fail on the next line instead.
        assert m_about_listview != null;
        m_about_listview.setOnItemClickListener(this);
    }

    @Override
    protected void load_data() {
        // Guard keeps one adapter for the activity's life, so a second load_data call does not
        // replace the list adapter.
        if (m_adapter == null) {
            m_adapter = new wm_AboutAdapter();
            m_about_listview.setAdapter(m_adapter);
        }
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_about;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.about));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up arrow finishes with the closing slide animation; the event is still passed to
                // super afterwards.
                finish_activity(this, true);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows 3, 4 and 6 match no branch, so a tap on them starts nothing.
        Intent it = new Intent(this, wm_WebViewActivity.class);
        if (position == 0) {
            // The web view reads the page address from the will_open_url extra; request code 0
            // makes intent_to_activity use a plain startActivity.
            it.putExtra("will_open_url", "https://chat.example/terms?src=mera_ios");
            intent_to_activity(this, it, 0, true);
        } else if (position == 1) {
            it.putExtra("will_open_url", "https://chat.example/privacy?src=mera_ios");
            intent_to_activity(this, it, 0, true);
        } else if (position == 2) {
            it.putExtra("will_open_url", "https://chat.example/about?src=mera_ios");
            intent_to_activity(this, it, 0, true);
        } else if (position == 5) {
            // The video screen gets its arguments as a Bundle nested under the video extra, with
            // title and video_url keys; video_url holds a file name rather than a full address.
            Intent video_it = new Intent(this, wm_VideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", getResources().getString(R.string.mera_groups));
            bundle.putString("video_url", "what_is_mera_group_android.mp4");
            video_it.putExtra("video", bundle);
            intent_to_activity(this, video_it, 0, true);
        } else if (position == 7) {
            // Order of these three labels sets the order of the rows in the choice dialog.
            final ArrayList<String> array = new ArrayList<String>();
            array.add(getResources().getString(R.string.general_feedback));
            array.add(getResources().getString(R.string.report_bug));
            array.add(getResources().getString(R.string.request_feature));
            show_dialog(array);
        }
    }

    /**
     * The listener is built before the dialog exists; it reads m_dialog only when a row is tapped,
     * by which time the assignment below has run.
     */
    private void show_dialog(final ArrayList<String> _array) {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
                // Every choice leads to the same new session request; the null check covers a tap
                // arriving with no dialog recorded.
                if (m_dialog != null) {
                    final ProgressDialog mDialog = new ProgressDialog(wm_AboutActivity.this);
                    // Not cancellable, so the user waits for the session result; only the
                    // completion callback dismisses it.
                    mDialog.setCancelable(false);
                    mDialog.show();
                    wm_IMMgr.shared_mgr().new_session_from_addr("info@chat.example", false, null, new wm_IMMgr.wm_NewSession_CompleteBlock() {
                        @Override
                        public void NewSession_CompleteBlock(final boolean _is_succ, final boolean _session_full, final boolean _self_session, String _session_id, boolean _new_add, int _type, String _share_url, String _sys_msg, ArrayList<String> _send_sms) {
                            // The callback's thread is not assumed, so dismissing the spinner and
                            // showing the toast are posted with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    // On success only the spinner is dismissed here; on failure
                                    // the flags choose the message in order: group full first,
                                    // then chatting with oneself, else a general error.
                                    if (!_is_succ) {
                                        String err_msg;
                                        if (_session_full) {
                                            err_msg = getResources().getString(R.string.qr_group_full);
                                        } else if (_self_session) {
                                            err_msg = getResources().getString(R.string.chat_self);
                                        } else {
                                            err_msg = getResources().getString(R.string.general_err);
                                        }
                                        Toast.makeText(wm_AboutActivity.this, err_msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    // The choice dialog closes right after the request is issued, while the
                    // progress dialog stays up until the callback.
                    m_dialog.dismiss();
                }
            }
        };

        m_dialog = get_select_dialog(this, null, _array, itemClickListener);
        m_dialog.show();
    }

    /**
     * Row view cache; only the field for the row's type is filled, so a header view has a null
     * m_item_text and an item view a null m_header_text.
     */
    static class Holder {
        wm_TextView m_header_text;
        wm_TextView m_item_text;
    }

    class wm_AboutAdapter extends BaseAdapter {
        private static final int ITEM_TYPE = 0;
        private static final int HEADER_TYPE = 1;

        @Override
        public int getCount() {
            // Row count is fixed at eight; positions 0 to 7 used here and in onItemClick must stay
            // in step.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            // No backing data; rows are built from their position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView hand a recycled view only to rows of the same type,
            // which getView relies on when it reads the Holder.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows 3, 4 and 6 are section headers; every other position uses the item layout.
            if (position == 3 | position == 4 | position == 6) {
                return HEADER_TYPE;
            } else {
                return ITEM_TYPE;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                switch (type) {
                    case ITEM_TYPE:
                        // Inflated with no parent, so layout params declared on the row layout's
                        // root are not applied.
                        convertView = m_inflater.inflate(R.layout.wm_layout_item_about, null);
                        holder.m_item_text = (wm_TextView) convertView.findViewById(R.id.item_text);
                        convertView.setTag(holder);
                        break;
                    case HEADER_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_selection_about, null);
                        holder.m_header_text = (wm_TextView) convertView.findViewById(R.id.about_selection);
                        // Cleared on creation because the long-press listener is attached per
                        // position in the bind step below.
                        holder.m_header_text.setOnLongClickListener(null);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                holder = (Holder) convertView.getTag();
            }
            switch (type) {
                case ITEM_TYPE:
                    // Colour is reset on every bind because a recycled view may still carry row
                    // 7's a1 colour.
                    holder.m_item_text.setTextColor(getResources().getColor(R.color.a2));
                    if (position == 0) {
                        holder.m_item_text.setText(getResources().getString(R.string.terms_of_service));
                    } else if (position == 1) {
                        holder.m_item_text.setText(getResources().getString(R.string.privacy_policy));
                    } else if (position == 2) {
                        holder.m_item_text.setText(getResources().getString(R.string.about_us));
                    } else if (position == 5) {
                        holder.m_item_text.setText(getResources().getString(R.string.introduce_groups));
                    } else if (position == 7) {
                        // The feedback row alone switches to colour a1.
                        holder.m_item_text.setTextColor(getResources().getColor(R.color.a1));
                        holder.m_item_text.setText(getResources().getString(R.string.feedback));
                    }
                    break;
                case HEADER_TYPE:
                    if (position == 3) {
                        // Header text is the app name, the version and, in alpha builds, the XMPP
                        // server in brackets; get_app_version yields an empty string when it
                        // cannot read the version.
                        String version = wm_BaseActivity.get_app_version(wm_AboutActivity.this);
                        String alpha_info = "";
                        if (wm_alpha.is_alpha()) {
                            alpha_info = "  ( @ " + wm_IMAccount.shared_account().get_xmpp_server() + ")";
                        }
                        holder.m_header_text.setText("Mera " + version + alpha_info);
                        // Long press shows the build version in a long toast; returning true
                        // consumes the press so no click follows.
                        holder.m_header_text.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(getBaseContext(), wm_alpha.build_version(), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        });
                    } else if (position == 4) {
                        holder.m_header_text.setText(getResources().getString(R.string.tutorials));
                        // Cleared for the other headers, since a view recycled from row 3 would
                        // still hold the long-press toast.
                        holder.m_header_text.setOnLongClickListener(null);
                    } else {
                        // Row 6 is a blank spacer header.
                        holder.m_header_text.setText("");
                        holder.m_header_text.setOnLongClickListener(null);
                    }
                    break;
            }
            return convertView;
        }
    }
}
