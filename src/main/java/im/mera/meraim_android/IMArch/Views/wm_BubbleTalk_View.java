/*
 * Provides the shared base for chat bubbles. It holds the sender, the send status and the
 * delegate, and builds the bubble when do_update_view runs. init_bubbletalk_view only stores
 * values. do_update_view inflates the self or other layout and then draws the name, the avatar,
 * the content and the status in that order. Subclasses supply the content through get_content_view
 * and is_for_image and the status through draw_others. Touch methods pass events to the delegate
 * and do nothing when it is null. image_touched assembles the list of pages for an image viewer.
 */
package im.mera.meraim_android.IMArch.Views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renredex.imagepicker.widget.TouchImageView;

import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class wm_BubbleTalk_View extends wm_IMView {
    Context m_context;
    RelativeLayout m_bubble_view;
    boolean m_is_self;
    int send_status;
    boolean m_show_name;
    String sender_name;
    String sender_uuid;
    wm_TextView m_sender_view;
    ImageView m_avatar_view;
    ImageView m_chat_failure;
    ProgressBar m_sending_status;
    View m_other_view;
    ProgressDialog m_loading_big;
    boolean m_no_big_image;

    public wm_BubbleTalk_View(Context context){
        super(context, null, 0);
        m_context = context;
    }

    public wm_BubbleTalk_View(Context context, AttributeSet attrs){
        super(context, attrs, 0);
        m_context = context;
    }

    public wm_BubbleTalk_View(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        m_context = context;
    }

    /**
     * Nothing is inflated here. The layout fields stay null until do_update_view calls
     * init_layout.
     */
    protected void init_bubbletalk_view(String _sender_uuid, int _send_status, boolean _is_self, String _name, wm_IMView_Delegate _delegate) {
        m_is_self = _is_self;
        delegate = _delegate;

        sender_name = _name;
        send_status = _send_status;
        sender_uuid = _sender_uuid;
    }

    /**
     * Only the self layout has the failure icon, the spinner and the other view. For bubbles from
     * other senders those fields stay null, which is why subclasses check them. The spinner starts
     * hidden until draw_others decides.
     */
    private void init_layout() {
        if (m_is_self) {
            inflate(m_context, R.layout.wm_layout_self_bubble, this);
            m_avatar_view = (ImageView) findViewById(R.id.chat_text_user_avatar);
            m_bubble_view = (RelativeLayout) findViewById(R.id.talk_content_layout);
            m_chat_failure = (ImageView) findViewById(R.id.chat_failure);
            m_sending_status = (ProgressBar) findViewById(R.id.send_status_progressBar);
            m_sender_view = (wm_TextView) findViewById(R.id.chat_name);

            m_other_view = findViewById(R.id.other_view);
            m_sending_status.setVisibility(GONE);
        } else {
            inflate(m_context, R.layout.wm_layout_other_bubble, this);
            m_avatar_view = (ImageView) findViewById(R.id.chat_text_user_avatar);
            m_bubble_view = (RelativeLayout) findViewById(R.id.talk_content_layout);
            m_sender_view = (wm_TextView) findViewById(R.id.chat_name);
        }

        m_sender_view.set_emojicon_size(16);
    }

    /**
     * The default bubble has no content. Subclasses return the view to place inside the bubble.
     */
    protected View get_content_view() {
        return null;
    }

    protected boolean is_for_image() {
        return false;
    }

    @Override
    protected int dip2px(Context context, float dpValue) {
        // A null context gives 0 pixels rather than failing.
        if (context == null) {
            return 0;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 35 dp at density
        // 1.5 gives 52.5 + 0.5, which is 53.
        return (int) (dpValue * scale + 0.5f);
    }

    public void label_touched() {
        if (delegate != null) {
            delegate.avatar_touched();
        }
    }

    /**
     * The result lists the entries of the first list from the delegate, then this image, then the
     * entries of the last list. Lists in between are skipped. The new map is also passed on its
     * own so the receiver can tell which page is current.
     */
    public void image_touched() {
        ArrayList<Map> result = new ArrayList<Map>();

        if (delegate != null) {
            delegate.hide_keyboard();

            ArrayList<ArrayList<Map>> images_data = delegate.get_images_data_and_key();

            if ((images_data != null) && (images_data.size() > 0))  {
                for (Map item : images_data.get(0)) {
                    result.add(item);
                }
            }

            // The current image is wrapped in a zoomable view on a black background that fills its
            // parent. This view is stored under the "view" key together with its data and key.
            TouchImageView iv = new TouchImageView(m_context);

            Bitmap image = delegate.get_image();
            iv.setImageBitmap(image);
            iv.setBackgroundColor(Color.BLACK);

            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Map<String, Object> image_map = new HashMap<String, Object>();
            image_map.put("view", iv);
            image_map.put("data_file", delegate.get_image_data());
            image_map.put("data_key", delegate.get_image_data_key());

            result.add(image_map);

            // A second list is required here so that a single list is not added both before and
            // after the current image.
            if ((images_data != null) && (images_data.size() > 1))  {
                for (Map item : images_data.get(images_data.size() - 1)) {
                    result.add(item);
                }
            }

            delegate.image_touch(result, image_map);
        }
    }

    public void label_long_touched() {
        if (delegate != null) {
            delegate.label_long_touched();
        }
    }

    public void image_long_touched() {
        if (delegate != null) {
            delegate.image_long_touched();
        }
    }

    public void voice_long_touched() {
        if (delegate != null) {
            delegate.voice_long_touched();
        }
    }

    @Override
    public void do_update_view() {
        init_layout();
        draw_name();
        draw_avatar();
        draw_content();
        draw_others();
    }

    @Override
    public void do_update_for_send_status() {
        draw_others();
    }

    @Override
    public void do_update_for_send_status(int _send_status) {
        send_status = _send_status;
        draw_others();
    }

    @Override
    public void do_update_view_for_avatar() {
            draw_avatar();
    }

    @Override
    public void do_update_image(Bitmap _image) {
        // Any open loading dialog is closed and dropped, so a second call does nothing to it.
        if (m_loading_big != null) {
            m_loading_big.dismiss();
            m_loading_big = null;
        }

        // A null image clears m_no_big_image, while a real image leaves the flag as it was.
        if (_image == null) {
            m_no_big_image = false;
        }
    }

    private void draw_avatar() {
        // The avatar is drawn only when a sender id is known. The click listener is attached even
        // when no bitmap was found.
        if (sender_uuid != null) {
            Bitmap bitmap = wm_IMMgr.shared_mgr().get_avatar_for_uuid_in_session(sender_uuid, getContext());

            if ((bitmap != null) && (m_avatar_view != null)){
                m_avatar_view.setImageBitmap(bitmap);
            }

            if (m_avatar_view != null) {
                m_avatar_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        label_touched();
                    }
                });
            }
        }
    }

    private void draw_name() {
        // The gray single-line style is applied only when the view had to be looked up here.
        // init_layout normally sets it first, and in that case the style is skipped.
        if (m_sender_view == null) {
            m_sender_view = (wm_TextView) findViewById(R.id.chat_name);
            m_sender_view.setTextColor(m_context.getResources().getColor(R.color.font_color_middle_gray));
            m_sender_view.setLines(1);
        }

        if (m_show_name) {
            m_sender_view.setVisibility(VISIBLE);
            m_sender_view.setText(sender_name);
        } else {
            m_sender_view.setVisibility(GONE);
        }
    }

    public void draw_others() {

    }

    /**
     * Both paths end with the bubble holding only the new view. In the image path an empty bubble
     * gets the view added and then, seeing one child, removes and adds it again, with a minimum
     * height of 25 dp. In the other path the view is replaced when children exist and added when
     * there are none. The second check sees one child and does nothing.
     */
    protected void draw_content() {
        View view = get_content_view();

        if (is_for_image()) {

            if ((m_bubble_view != null) && (m_bubble_view.getChildCount() == 0)) {
                m_bubble_view.addView(view);
                m_bubble_view.setMinimumHeight(dip2px(m_context, 25));
            }

            if ((m_bubble_view != null) && (m_bubble_view.getChildCount() > 0)) {
                m_bubble_view.removeAllViews();
                m_bubble_view.addView(view);
                m_bubble_view.setMinimumHeight(dip2px(m_context, 25));
            }

            return;
        }

        if ((m_bubble_view != null) && (m_bubble_view.getChildCount() > 0)) {
            m_bubble_view.removeAllViews();
            m_bubble_view.addView(view);
        }

        if ((m_bubble_view != null) && (m_bubble_view.getChildCount() == 0)) {
            m_bubble_view.addView(view);
        }
    }
}
