/*
 * Builds the bubble for an image sent by another user: the constructor runs the other-side init,
 * inflates the shared image layout, wires click and long click on the image, and sizes the view
 * from the bitmap's aspect ratio. Later, do_update_image swaps in a new bitmap, and taps go to the
 * parent's image handlers.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_ChatImageView;

public class wm_BubbleTalk_Others_Image extends wm_BubbleTalk_Others implements View.OnClickListener,
        View.OnLongClickListener {
    View m_back_view;
    wm_ChatImageView m_image_view;
    public wm_BubbleTalk_Others_Image(Context context) {
        super(context);
    }

    public wm_BubbleTalk_Others_Image(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_BubbleTalk_Others_Image(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public wm_BubbleTalk_Others_Image(Context _context, Bitmap _image, String _sender_uuid, String _sender_name,
                                      boolean _show_name, boolean _never_data, wm_IMView.wm_IMView_Delegate _delegate){
        super(_context, null, 0);

        super.init_bubbletalk_view(_sender_uuid, _sender_name, _show_name, _delegate);
        // Inflated with no parent, so layout params are built by hand on the next lines.
        m_back_view = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_layout_chat_image, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        m_back_view.setLayoutParams(lp);
        m_image_view = (wm_ChatImageView) m_back_view.findViewById(R.id.image_content);
        m_image_view.for_self = false;
        m_image_view.setImageBitmap(_image);
        m_image_view.setOnClickListener(this);
        m_image_view.setOnLongClickListener(this);
        int max_width = wm_IMMgr.shared_mgr().get_screen_width() - 128;
        // A wide image is 100 tall with a scaled width; e.g. 400x200 gives 200x100, and 2000x100
        // with a max of 592 gives 592x29 after integer division, both then passed through dip2px.
        // A null bitmap throws at getWidth, and a zero side throws ArithmeticException in the
        // division.
        if(_image.getWidth() > _image.getHeight()){
            int img_height = 100;
            int img_width = 100 * _image.getWidth() / _image.getHeight();
            if(img_width > max_width){
                img_width = max_width;
                img_height = max_width * _image.getHeight() / _image.getWidth();
            }
            m_image_view.getLayoutParams().width = dip2px(m_context, img_width);
            m_image_view.getLayoutParams().height = dip2px(m_context, img_height);
        }
        else{
            // A tall or square image is 100 wide; e.g. 100x300 gives a height of 300 before
            // dip2px, and the 3840 cap is checked against the converted value.
            int h = dip2px(m_context, 100 * _image.getHeight() / _image.getWidth());
            if(h <= 3840) {
                m_image_view.getLayoutParams().width = dip2px(m_context, 100);
                m_image_view.getLayoutParams().height = h;
            }else{


                // Past the cap, height is 3840 and width keeps the bitmap's ratio, both set
                // without dip2px.
                m_image_view.getLayoutParams().height = 3840;
                m_image_view.getLayoutParams().width =  _image.getWidth() * 3840 / _image.getHeight();
            }
        }
    }
    protected View get_content_view(){
        return m_back_view;
    }
    /**
     * The parent update runs first; a null bitmap leaves the current picture in place.
     */
    public void do_update_image(Bitmap _image){
        super.do_update_image(_image);
        if(_image != null)
            m_image_view.setImageBitmap(_image);
    }
    @Override
    public void onClick(View v) {
        image_touched();
    }
    @Override
    public boolean onLongClick(View v) {
        image_long_touched();
        // Consumed, so the release that ends the long click does not also open the image.
        return true;
    }
}
