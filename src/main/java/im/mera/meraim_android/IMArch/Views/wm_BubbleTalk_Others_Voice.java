/*
 * Builds the bubble for a voice message from another user. The constructor inflates the voice
 * layout, fills the duration label, and calls the one-argument __update_view to pick one of three
 * looks: a static play icon, a lost icon, or a loading spinner. do_update_voice moves between
 * those looks as playability changes, while do_update_voice_playing_status toggles the play
 * animation through the no-argument __update_view. m_can_play and m_playing are the state both
 * update paths read.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_BubbleTalk_Others_Voice extends wm_BubbleTalk_Others implements View.OnLongClickListener {
    View m_back_view;
    /**
     * Duration shown in the label and used to widen the bubble.
     */
    int m_voice_time;
    ImageView m_voice_image;
    AnimationDrawable m_animation;
    wm_TextView m_voice_time_lbl;
    boolean m_can_play;
    ProgressBar m_loading;
    View m_status_view;
    View m_left_view;
    boolean m_playing;

    public wm_BubbleTalk_Others_Voice(Context context) {
        super(context);
    }

    public wm_BubbleTalk_Others_Voice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_BubbleTalk_Others_Voice(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public wm_BubbleTalk_Others_Voice(Context _context, boolean _can_play, String _sender_uuid, int _voice_time, String _sender_name,
                                      int _send_status, boolean _show_name, boolean _never_data, wm_IMView.wm_IMView_Delegate _delegate) {
        super(_context, null, 0);
        super.init_bubbletalk_view(_sender_uuid, _sender_name, _show_name, _delegate);
        // Set after the init, which itself always passes a status of 0.
        send_status = _send_status;
        m_can_play = _can_play;
        m_voice_time = _voice_time;
        m_back_view = ((LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wm_layout_chat_voice, null);
        m_voice_image = (ImageView) m_back_view.findViewById(R.id.voice_icon);
        m_voice_time_lbl = (wm_TextView) m_back_view.findViewById(R.id.voice_time);
        m_loading = (ProgressBar)m_back_view.findViewById(R.id.voice_loading);
        m_left_view = m_back_view.findViewById(R.id.voice_left_layout);
        m_status_view = m_back_view.findViewById(R.id.status_icon);
        // e.g. a time of 5 shows as 5''.
        m_voice_time_lbl.setText(m_voice_time + "''");
        m_voice_time_lbl.setTextColor(getContext().getResources().getColor(R.color.a2));
        m_back_view.setOnLongClickListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_back_view.setLayoutParams(lp);
        m_playing = false;
        // _never_data decides whether an unplayable voice shows the lost icon instead of the
        // spinner.
        __update_view(_never_data);
    }

    public void draw_content_layout(){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable drawable = getResources().getDrawable(R.mipmap.play_black_01_);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Width starts at the play icon's pixel width plus 100; e.g. a 40-wide icon and a time of
        // 10 give 140 + 40 = 180, any time over 52 gives 450, and a time of 0 or less keeps
        // wrap_content.
        int width = bitmap.getWidth()+100;
        // the bubble grows with the voice length, capped at 450
        if(m_voice_time > 0) {
            if(m_voice_time <= 52)
                width += m_voice_time * 4;
            else
                width = 450;
            // Only a positive time fixes the height at 35 dp.
            lp = new RelativeLayout.LayoutParams(width, dip2px(m_context, 35));
        }
        m_left_view.setLayoutParams(lp);
    }

    @Override
    protected View get_content_view() {
        // The click listener is attached when the content view is fetched, not in the constructor.
        m_back_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { view_touched(); }
        });
        return m_back_view;
    }
    public void draw_others(){
        // A zero or negative send_status shows the status icon; a positive one hides it.
        if(send_status <= 0)
            m_status_view.setVisibility(View.VISIBLE);
        else
        if(m_status_view != null)
            m_status_view.setVisibility(View.GONE);
    }
    @Override
    public boolean onLongClick(View v) {
        voice_long_touched();
        // Consumed, so the long press is not also handled as a tap.
        return true;
    }
    protected void view_touched(){
        if(delegate != null){
            delegate.voice_touched();
        }
    }

    /**
     * Playing sets the animation list as background, clears the foreground image so the frames
     * show, and starts it; not playing stops and drops the animation and restores the static icon.
     * An unplayable voice only shows the spinner.
     */
    private void __update_view(){
        if(m_can_play) {
            m_loading.setVisibility(View.GONE);
            if(m_playing){
                m_voice_image.setBackgroundResource(create_voice_images());
                m_animation = (AnimationDrawable) m_voice_image.getBackground();
                m_voice_image.setImageBitmap(null);
                m_animation.start();
            }
            else{
                if (m_animation != null) {
                    m_animation.stop();
                    m_animation = null;
                }
                m_voice_image.setBackgroundDrawable(null);
                m_voice_image.setImageResource(R.mipmap.play_black_01_);
            }
        }
        else if(m_loading != null) m_loading.setVisibility(View.VISIBLE);
    }
    private void __update_view(boolean never_can_play){
        if(m_can_play){
            if(m_voice_image != null) {

                // The running animation is stopped and released before its background is cleared.
                if (m_animation != null) {
                    m_animation.stop();
                    m_animation = null;
                }
                m_voice_image.setBackgroundDrawable(null);
                m_voice_image.setImageResource(R.mipmap.play_black_01_);
                m_voice_image.setVisibility(View.VISIBLE);

                draw_content_layout();
            }
            if(m_loading != null && m_loading.getVisibility() != View.GONE) m_loading.setVisibility(View.GONE);

        }
        else if(never_can_play) {
            if(m_loading != null && m_loading.getVisibility() != View.GONE) m_loading.setVisibility(View.GONE);
            if(m_voice_image != null) {

                m_voice_image.setBackgroundDrawable(null);
                if (m_animation != null) {
                    m_animation.stop();
                    m_animation = null;
                }
                m_voice_image.setImageResource(R.mipmap.sr_lose_black);
                m_voice_image.setVisibility(View.VISIBLE);

                draw_content_layout();
            }
        }
        else{
            // Still waiting for data: spinner on, icon hidden.
            if(m_loading != null) m_loading.setVisibility(View.VISIBLE);
            if(m_voice_image != null) {
                m_voice_image.setVisibility(View.GONE);
            }
        }
    }
    private int create_voice_images(){
        return R.drawable.wm_voice_other_animation;
    }
    /**
     * Acts only when the voice was unplayable or is becoming so: false then true shows the play
     * icon, true then false shows the lost icon, and true then true is ignored.
     */
    public void do_update_voice(boolean can_play){
        if(!m_can_play || !can_play) {
            m_can_play = can_play;
            __update_view(true);
        }
    }
    @Override
    public void do_update_voice_playing_status(boolean playing) {
        // Ignored until the voice is playable, so the loading or lost look is never replaced by
        // the animation.
        if(m_voice_image == null || !m_can_play)
            return;
        m_playing = playing;
        __update_view();
    }
    public void do_update_for_send_status(){
        // Redraws from the current m_can_play and m_playing; the send status itself is not read
        // here.
        __update_view();
    }
}
