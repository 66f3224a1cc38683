/*
 * Builds the chat settings list from account state: an ID row, a guest tip for guest accounts, the
 * bound emails with pending ones labelled as verifying, an add-email row, the block list row and a
 * switch for pushes from strangers. load_data shows the cached emails at once, then asks the
 * server for fresh ones and redraws when the callback returns. Row clicks are matched on row text
 * and open the add-email, block list or email details screen. Their results update the local email
 * list and call layout_bind_emails again. m_result_array is the one backing list, written by
 * layout_bind_emails and read by the adapter by position.
 */
package im.mera.meraim_android.Activity;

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
import android.widget.Switch;
import android.widget.TextView;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_ChatSettingsActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Rows in display order; rebuilt as a whole on every layout_bind_emails call, never patched in
     * place.
     */
    private ArrayList<type_model> m_result_array = new ArrayList<type_model>();
    private ListView m_im_settings_listview;
    private LayoutInflater m_inflater;
    private wm_IMSettingsAdapter m_adapter;
    /**
     * These values double as ListView view types, so they must stay within 0..3 because
     * getViewTypeCount returns 4.
     */
    private static final int ITEM_TYPE = 0, HEADER_TYPE = 1, EMAIL_TYPE = 2, PUSH_TYPE = 3;
    /**
     * Request codes passed when opening the add and details screens; ADD_OK is the result code
     * accepted back from both of them.
     */
    private static int ADD_EMAIL = 7000, UNBIND_EMAIL = 7003, ADD_OK = 7002;
    /**
     * The first list holds every email shown, confirmed plus pending; the second holds only the
     * pending subset, or null when there are none, so every contains call is guarded by a null
     * check.
     */
    private ArrayList<String> m_bind_emails_array, m_binding_emails_array;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_im_settings_listview = (ListView) findViewById(R.id.chat_setting_listview);
        m_inflater = getLayoutInflater();
        m_im_settings_listview.setOnItemClickListener(this);
    }

    @Override
    protected void load_data() {
        // Cached addresses are shown before the server answers, so the screen is not empty while
        // the request is in flight; the empty fallback keeps the for loop in layout_bind_emails
        // from getting null.
        ArrayList<String> bind = wm_IMAccount.shared_account().bind_emails;
        if (bind != null && bind.size() > 0) {
            m_bind_emails_array = bind;
        } else {
            m_bind_emails_array = new ArrayList<String>(0);//空
        }
        // Which addresses are pending is unknown until sync returns, so the first render marks
        // none as verifying.
        m_binding_emails_array = null;
        // Asynchronous; the layout on the next line draws the cached data now and the callback
        // draws again later.
        sync_bind_emails();
        layout_bind_emails(m_bind_emails_array, m_binding_emails_array);
    }

    //从服务器端获取账号绑定情况
    private void sync_bind_emails() {
        wm_APICaller.shared_caller().get_bind_emails(new wm_APICaller.wm_APICaller_CompleteBlock() {
            @Override
            public void CompleteBlock(boolean succ) {
                // On failure nothing is reassigned, so the cached list drawn by load_data stays on
                // screen.
                if (succ) {
                    ArrayList<String> bind = wm_IMAccount.shared_account().bind_emails;
                    if (bind != null && bind.size() > 0) {

                        m_bind_emails_array = new ArrayList<String>(bind);
                    } else {
                        m_bind_emails_array = new ArrayList<String>(0);
                    }
                    ArrayList<String> binding = wm_IMAccount.shared_account().binding_emails;
                    if (binding != null && binding.size() > 0) {
                        // Pending addresses are appended after confirmed ones, so they show last:
                        // bound [a] and binding [b] give rows a, then b with the verifying label.
                        m_bind_emails_array.addAll(binding);
                        m_binding_emails_array = binding;
                    } else {
                        m_binding_emails_array = null;
                    }
                    // The completion block may run off the main thread, and adapter updates must
                    // happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout_bind_emails(m_bind_emails_array, m_binding_emails_array);
                        }
                    });
                }
            }
        });
    }


    /*
     * 显示绑定的邮箱
     * */
    private void layout_bind_emails(ArrayList<String> _bind_array, ArrayList<String> _binding_array) {
        if (m_result_array.size() > 0) {
            m_result_array.clear();
        }
        String uid = null;
        // The row reads as the mera_id label, then ": " and the uid, or the bare label when there
        // is no uid.
        if (wm_IMAccount.shared_account().uid != null) {
            uid = getResources().getString(R.string.mera_id) + ": " + wm_IMAccount.shared_account().uid;
        } else {
            uid = getResources().getString(R.string.mera_id);
        }
        add_value_to_array(uid, null, ITEM_TYPE);
        // The short registration tip header appears only for guest accounts.
        if (wm_IMAccount.shared_account().get_guest()) {
            add_value_to_array(getResources().getString(R.string.reg_tip_short), null, HEADER_TYPE);
        }
        add_value_to_array(getResources().getString(R.string.bind_emails), null, HEADER_TYPE);
        for (String email : _bind_array) {
            // An email gets the verifying label only if it is in the pending list; otherwise its
            // detail is null.
            if (_binding_array != null && _binding_array.contains(email)) {
                add_value_to_array(email, getResources().getString(R.string.verifying), EMAIL_TYPE);
            } else {
                add_value_to_array(email, null, EMAIL_TYPE);
            }
        }
        // These row texts are also what onItemClick compares against, so a change to these string
        // resources changes both the label and the click routing.
        add_value_to_array(getResources().getString(R.string.add_bind_email), null, ITEM_TYPE);
        // Empty header rows act as spacers between groups.
        add_value_to_array("", null, HEADER_TYPE);
        add_value_to_array(getResources().getString(R.string.blocked), null, ITEM_TYPE);
        add_value_to_array("", null, HEADER_TYPE);
        add_value_to_array(getResources().getString(R.string.push_stranger), null, PUSH_TYPE);

        // The first call creates and attaches the adapter; later calls only notify it, because it
        // reads m_result_array directly.
        if (m_adapter == null) {
            m_adapter = new wm_IMSettingsAdapter();
            m_im_settings_listview.setAdapter(m_adapter);
        } else {
            m_adapter.notifyDataSetChanged();
        }
    }

    //组装数组
    private void add_value_to_array(String _text, String _detail_type, int _type) {
        // detail_type is the status label shown on EMAIL_TYPE rows and is null for all other rows.
        type_model model = new type_model();
        model.set_text(_text);
        model.set_type(_type);
        model.set_detail_type(_detail_type);
        m_result_array.add(model);
    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_chat_settings;
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.im_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish_activity(this, true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    *列表项点击的逻辑处理
    * */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes m_result_array directly because the ListView has no header views.
        type_model model = m_result_array.get(position);
        // Routing is by row text. A row reaches the third branch only if is_valid_email accepts
        // its text. Header and ID rows match no branch, so clicking them does nothing.
        if (getResources().getString(R.string.add_bind_email).equals(model.get_text())) {//添加邮箱
            Intent it = new Intent(this, wm_IMAddEmailActivity.class);
            intent_to_activity(this, it, ADD_EMAIL, true);
        } else if (getResources().getString(R.string.blocked).equals(model.get_text())) {//屏蔽名单
            Intent its = new Intent(this, wm_IMBlocksActivity.class);
            intent_to_activity(this, its, 0, true);
        } else if (wm_MailStore.shared_store().is_valid_email(model.get_text())) {//解绑
            Intent intent = new Intent(this, wm_IMEmailDetailsActivity.class);
            String email = model.get_text();
            boolean verifying = false;
            // The flag tells the details screen whether the address is still pending.
            if (m_binding_emails_array != null && m_binding_emails_array.contains(email)) {
                verifying = true;
            }
            intent.putExtra("verify", verifying);
            intent.putExtra("email", email);
            intent_to_activity(this, intent, UNBIND_EMAIL, true);
        }
    }

    /**
     * Caches the child views of a row. Only the fields for that row's type are filled; the rest
     * stay null.
     */
    static class Holder {
        wm_TextView m_email_text;
        wm_TextView m_header_text;
        wm_TextView m_email_status;
        TextView m_item_text;
        Switch m_stranger_push;
    }

    class wm_IMSettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_result_array.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The model's type field is returned unchanged as the view type, one of the four
            // constants.
            type_model model = m_result_array.get(position);
            return model.get_type();
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            Holder holder;
            // ListView recycles views per view type, so a reused convertView always carries a
            // holder filled for this same type.
            if (convertView == null) {
                holder = new Holder();
                switch (type) {
                    case ITEM_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_item_im_settings, null);
                        holder.m_item_text = (TextView) convertView.findViewById(R.id.im_settings_item);
                        convertView.setTag(holder);
                        break;
                    case HEADER_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_selection_settings, null);
                        holder.m_header_text = (wm_TextView) convertView.findViewById(R.id.settings_slat);
                        convertView.setTag(holder);
                        break;
                    case EMAIL_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_bind_email_im_settings, null);
                        holder.m_email_text = (wm_TextView) convertView.findViewById(R.id.email);
                        holder.m_email_status = (wm_TextView) convertView.findViewById(R.id.verify);
                        convertView.setTag(holder);
                        break;
                    case PUSH_TYPE:
                        convertView = m_inflater.inflate(R.layout.wm_layout_switch_im_settings, null);
                        holder.m_stranger_push = (Switch) convertView.findViewById(R.id.stranger_push);
                        convertView.setTag(holder);
                        break;
                }

            } else {
                holder = (Holder) convertView.getTag();
            }
            type_model model = m_result_array.get(position);
            switch (type) {
                case ITEM_TYPE:
                    holder.m_item_text.setText(model.get_text());
                    break;
                case HEADER_TYPE:
                    holder.m_header_text.setText(model.get_text());
                    break;
                case EMAIL_TYPE:
                    // Setting null for confirmed emails clears a verifying label left over from a
                    // recycled row.
                    holder.m_email_status.setText(model.get_detail_type());
                    holder.m_email_text.setText(model.get_text());
                    break;
                case PUSH_TYPE:
                    // The switch state is read from the account on every bind, not kept in the row
                    // model.
                    holder.m_stranger_push.setChecked(wm_IMAccount.shared_account().get_stranger_push());
                    // Only a tap forwards to stranger_push with this row's switch; the setChecked
                    // calls above and in stranger_push's failure reset send nothing.
                    holder.m_stranger_push.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stranger_push((Switch) v);
                        }
                    });
                    break;
                default:
                    break;
            }
            return convertView;
        }
    }

    /*
    *陌生人消息控制
    * */
    private void stranger_push(final Switch _stranger_push) {
        // Only sends a request when the account has a uuid; otherwise nothing is sent.
        if (wm_IMAccount.shared_account().uuid != null) {
            // A non-cancelable dialog blocks input until the server answers.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
            mDialog.show();
            // Sends the switch's new checked state. On success the account stores it; on failure
            // the switch is reset to the stored value.
            wm_APICaller.shared_caller().put_stranger_push(_stranger_push.isChecked(), new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            if (succ) {
                                wm_IMAccount.shared_account().set_stranger_push(_stranger_push.isChecked());
                            } else {
                                _stranger_push.setChecked(wm_IMAccount.shared_account().get_stranger_push());
                            }
                        }
                    });
                }
            });
        }
    }

    /*
    *各种行为之后回来的数据，主要是对本地数据本人邮箱绑定数据做存储处理
    * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //添加邮箱返回
        if (requestCode == ADD_EMAIL && resultCode == ADD_OK) {
            // The list is rebuilt from the account's confirmed emails plus the pending list
            // returned by the add screen.
            if (m_bind_emails_array != null && m_bind_emails_array.size() > 0) {
                m_bind_emails_array.clear();
            } else {
                m_bind_emails_array = new ArrayList<String>();
            }
            //添加邮箱页面返回的验证中邮箱列表
            ArrayList<String> _binding = data.getStringArrayListExtra("binding_emails");
            ArrayList<String> bind = wm_IMAccount.shared_account().bind_emails;
            if (bind != null && bind.size() > 0) {
                m_bind_emails_array.addAll(bind);
            } else {
                m_bind_emails_array = new ArrayList<>(0);
            }
            // The pending list from the add screen replaces the previous pending set entirely.
            if (_binding != null && _binding.size() > 0) {
                m_bind_emails_array.addAll(_binding);
                m_binding_emails_array = _binding;
            } else {
                m_binding_emails_array = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_bind_emails(m_bind_emails_array, m_binding_emails_array);
                }
            });
        }

        //解绑返回
        if (requestCode == UNBIND_EMAIL && resultCode == ADD_OK) {
            // 在解绑页面回发的unbind_email
            String email = data.getStringExtra("unbind_email");
            // Removes only the address returned by the details screen; the pending list is left as
            // it is.
            m_bind_emails_array.remove(email);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_bind_emails(m_bind_emails_array, m_binding_emails_array);
                }
            });
        }

    }

    /**
     * Row model: type picks the layout, text is both shown and matched on click, and detail_type
     * is the optional status label.
     */
    private class type_model {
        int type;
        String text, detail_type;

        public int get_type() {
            return type;
        }

        public void set_type(int type) {
            this.type = type;
        }

        public String get_text() {
            return text;
        }

        public void set_text(String text) {
            this.text = text;
        }

        public String get_detail_type() {
            return detail_type;
        }

        public void set_detail_type(String detail_type) {
            this.detail_type = detail_type;
        }
    }
}
