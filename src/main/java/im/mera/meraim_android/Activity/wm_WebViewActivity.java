/*
 * Shows one web page whose address comes from the launching intent, with a spinner that hides when
 * the page finishes or fails to load. The overflow action opens a three-item dialog that opens the
 * same address in an external browser, copies it to the clipboard, or forwards it to a chat.
 * Forwarding is a round trip: the activity registers on the default EventBus only when that item
 * is picked, then launches the session selector. When a wm_ForwardEvent carrying a session
 * arrives, it sends the address as a text message, and onDestroy unregisters it.
 */
package im.mera.meraim_android.Activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import im.mera.meraim_android.Classes.wm_ForwardEvent;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_WebViewActivity extends wm_BaseActivity {

    private WebView m_webview;
    private ProgressBar m_webview_loading;
    /**
     * Read once from the "will_open_url" extra and reused by every dialog action and by the
     * forward path; if the extra is missing it stays null, and selected_session then sends
     * nothing.
     */
    private String m_will_open_url;
    /**
     * The most recent select dialog; item clicks act only while it is set, and they always end by
     * dismissing it.
     */
    private Dialog m_dialog;

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_webview = (WebView)findViewById(R.id.webview);
        m_webview_loading = (ProgressBar)findViewById(R.id.webview_loading);

        WebSettings webSettings =  m_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        m_will_open_url = intent.getStringExtra("will_open_url");

        // The spinner is made visible here and only the client's onPageFinished or onReceivedError
        // hides it again; onPageStarted leaves it alone, so it is shown for the first load only.
        m_webview.loadUrl(m_will_open_url);
        m_webview_loading.setVisibility(View.VISIBLE); //显示滚动条

        m_webview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                m_webview_loading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload is also called for failed subresources, so one failing image on
                // the page also hides the spinner.
                m_webview_loading.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_webview;
    }

    @Override
    protected void set_activity_title() {
        // The title is blanked, and the null check covers themes that have no action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wm_webview_menu, menu);
        // Posted to the main queue so the lookup runs after the menu has been inflated into the
        // action bar; if the item has no view of its own, the null check skips it.
        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
            @Override
            public void run() {
                View setting_view = findViewById(R.id.action_settings);
                if (setting_view != null) {
                    setting_view.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Returning true consumes the long press, so a long press on the
                            // action does nothing.
                            return true;
                        }
                    });
                }
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId()) {
            case R.id.action_settings:
                // The order matters: show_dialog maps positions 0, 1 and 2 to browser, copy and
                // send, so these strings must stay in this order.
                ArrayList<String> array = new ArrayList<>();
                array.add(getResources().getString(R.string.open_in_safari));
                array.add(getResources().getString(R.string.copy_url));
                array.add(getResources().getString(R.string.send_to_chat));

                show_dialog(array);
                break;

            case android.R.id.home:
                finish_activity(this, true);
                break;

            default:

                break;
        }
        // Every branch, including the ones handled above, still returns whatever the superclass
        // returns.
        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------

    @Subscribe
    public void onEvent(final wm_ForwardEvent event){
        // Events without a session are ignored, and the send is posted to the main queue because
        // EventBus delivers by default on the posting thread.
        if (event.im_session != null){
            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                @Override
                public void run() {
                    selected_session(event.im_session);
                }
            });
        }
    }

    /**
     * Sends the page address itself as plain text to the chosen session; both the address and the
     * session must be non-null.
     */
    public void selected_session(wm_IMSession _session){
        if (m_will_open_url != null && _session != null){
            wm_IMMgr.shared_mgr().send_text_message(m_will_open_url,_session,null, null);
        }
    }

    //------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This balances the registration made when Send to chat is picked in the dialog.
        EventBus.getDefault().unregister(this);
    }

    //------------------------------------------------

    private void show_dialog(ArrayList<String> _array){
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow the list built in onOptionsItemSelected: 0 opens a browser, 1
                // copies, 2 forwards.
                if (m_dialog != null){

                    if (position == 0){
                        // ACTION_VIEW lets the system pick an app that can handle the address.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_will_open_url));
                        startActivity(browserIntent);

                    }
                    if (position == 1){
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // "url" is the clip's label; the clip text is the raw address.
                        ClipData textCd = ClipData.newPlainText("url", m_will_open_url);
                        cmb.setPrimaryClip(textCd);

                    }

                    if (position == 2){
                        // The guard matters because the user can pick Send to chat more than once,
                        // and EventBus throws when the same subscriber registers twice.
                        if (!EventBus.getDefault().isRegistered(wm_WebViewActivity.this)) {
                            EventBus.getDefault().register(wm_WebViewActivity.this);
                        }
                        Intent it = new Intent(wm_WebViewActivity.this,wm_SessionsSelectorActivity.class);
                        it.putExtra("activity_title",getResources().getString(R.string.forward_message));
                        // The chosen session comes back through onEvent, not through this call's
                        // result.
                        intent_to_activity(wm_WebViewActivity.this, it, 0, true);
                    }

                    // The dialog is dismissed after any position, including ones outside 0 to 2.
                    m_dialog.dismiss();
                }
            }
        };

        // Reassigning the field drops the reference to any earlier dialog.
        m_dialog = get_select_dialog(this, null, _array, itemClickListener);
        m_dialog.show();
    }
}
