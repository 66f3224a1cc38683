/*
 * Builds the bubble for an image the user sent: the parent init gets the account's own uuid, the
 * send status and the self flag, and the image is sized the same way as the other-side image
 * bubble. draw_others turns the send status into a sending marker, a tappable failure flag that
 * asks the delegate to resend, or neither.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_ChatImageView;

public class wm_BubbleTalk_Self_Image extends wm_BubbleTalk_View implements  View.OnClickListener, View.OnLongClickListener{
    View m_back_view;
    wm_ChatImageView m_image_view;
    public wm_BubbleTalk_Self_Image(Context context) {
        super(context);
    }

    public wm_BubbleTalk_Self_Image(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_BubbleTalk_Self_Image(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public wm_BubbleTalk_Self_Image(Context _context, Bitmap _image, int _send_status, String _name,
                                    wm_IMView.wm_IMView_Delegate _delegate){
        super(_context, null, 0);
        super.init_bubbletalk_view(wm_IMAccount.shared_account().uuid, _send_status, true, _name, _delegate);
        m_back_view = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_layout_chat_image, null);
        m_image_view = (wm_ChatImageView) m_back_view.findViewById(R.id.image_content);
        m_image_view.for_self = true;
        m_image_view.setImageBitmap(_image);
        // Both taps on the image go to this class's own handlers below.
        m_image_view.setOnClickListener(this);
        m_image_view.setOnLongClickListener(this);
        int max_width = wm_IMMgr.shared_mgr().get_screen_width() - 128;
        // Wide images get a height of 100 and a width capped at the screen width less 128; tall or
        // square images get a width of 100, and a converted height over 3840 switches to a raw
        // 3840 with a ratio-scaled width. A null bitmap throws here, and a zero side throws
        // ArithmeticException.
        if(_image.getWidth() > _image.getHeight()){
            int img_height = 100;
            // e.g. 300x150 gives 200x100 before dip2px.
            int img_width = 100 * _image.getWidth() / _image.getHeight();
            if(img_width > max_width){
                img_width = max_width;
                img_height = max_width * _image.getHeight() / _image.getWidth();
            }
            m_image_view.getLayoutParams().width = dip2px(m_context, img_width);
            m_image_view.getLayoutParams().height = dip2px(m_context, img_height);
        }
        else{
            int h = dip2px(m_context, 100 * _image.getHeight() / _image.getWidth());
            if(h <= 3840) {
                m_image_view.getLayoutParams().width = dip2px(m_context, 100);
                m_image_view.getLayoutParams().height = h;
            }else{


                m_image_view.getLayoutParams().height = 3840;
                m_image_view.getLayoutParams().width =  _image.getWidth() * 3840 / _image.getHeight();
            }
        }
    }
    protected View get_content_view(){
        return m_back_view;
    }
    /**
     * A null bitmap keeps the current picture after the parent update.
     */
    public void do_update_image(Bitmap _image){
        super.do_update_image(_image);
        if(_image != null)
            m_image_view.setImageBitmap(_image);
    }
    public void draw_others(){
        // 0 means sending: marker shown, failure flag hidden.
        if(send_status == 0) {
            if(m_sending_status != null)
                m_sending_status.setVisibility(View.VISIBLE);
            if(m_chat_failure != null)
                m_chat_failure.setVisibility(View.GONE);
        }
        else {
            if(m_sending_status != null)
                m_sending_status.setVisibility(View.GONE);
            // A negative status shows the failure flag; a positive one hides both views.
            if(send_status < 0){
                if(m_chat_failure != null){
                    m_chat_failure.setVisibility(View.VISIBLE);
                    m_chat_failure.setImageResource(R.mipmap.failure);
                    m_chat_failure.setClickable(true);
                    // The listener is set again on each call, replacing the previous one.
                    m_chat_failure.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            failure_flag_touched();
                        }
                    });
                }
            }
            else {
                if(m_chat_failure != null){
                    m_chat_failure.setVisibility(View.GONE);
                }
            }
        }
    }
    private void failure_flag_touched(){
        if(delegate != null){
            // The resend gets this bubble's context; with no delegate the tap does nothing.
            delegate.failure_resend(m_context);
        }
    }
    @Override
    public void onClick(View v) {
        image_touched();
    }
    @Override
    public boolean onLongClick(View v) {
        image_long_touched();
        // Consumed, so the long press is not also handled as a click.
        return true;
    }
}
