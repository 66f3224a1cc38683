/*
 * Builds the chat bubble for a voice clip that the current account sent. The constructor inflates
 * the layout at once, keeps the duration label, the resizable right area and the icon, and draws
 * the first state. get_content_view only adds a click listener to that prebuilt view and hands it
 * to the base class. __update_view is the one redraw routine: a playable clip gets an animated
 * background and a width based on its length, and an unplayable one gets a "lost" icon. Voice,
 * playing and send-status updates all end in __update_view.
 */
package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

public class wm_BubbleTalk_Self_Voice extends wm_BubbleTalk_View implements View.OnLongClickListener {
    TextView m_voice_time_lbl;
    View m_back_view;
    View m_right_view;
    ImageView m_voice_image;
    AnimationDrawable m_animation;
    int m_voice_time;
    boolean m_can_play;
    boolean m_playing;

    public wm_BubbleTalk_Self_Voice(Context context){
        super(context);
    }

    public wm_BubbleTalk_Self_Voice(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public wm_BubbleTalk_Self_Voice(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }


    public wm_BubbleTalk_Self_Voice(Context _context, boolean _can_play, int _voice_time, int _send_status, String _name, wm_IMView.wm_IMView_Delegate _delegate) {
        super(_context, null, 0);

        super.init_bubbletalk_view(wm_IMAccount.shared_account().uuid, _send_status, true, _name, _delegate);

        // m_context was set by the base constructor, so it is available here even though
        // init_bubbletalk_view does not touch it.
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_back_view = inflater.inflate(R.layout.wm_layout_chat_self_voice, null);

        m_voice_time_lbl = (wm_TextView) m_back_view.findViewById(R.id.voice_time);
        m_right_view = m_back_view.findViewById(R.id.voice_right_layout);
        m_voice_image = (ImageView) m_back_view.findViewById(R.id.voice_icon);

        // The duration is shown in seconds followed by two apostrophes, so 5 becomes 5''.
        m_voice_time_lbl.setText(_voice_time + "\'\'");
        m_voice_time = _voice_time;
        m_voice_time_lbl.setTextColor(Color.WHITE);

        m_can_play = _can_play;

        m_back_view.setOnLongClickListener(this);

        // m_playing starts false, so the first redraw shows the still icon rather than running the
        // animation.
        m_playing = false;
        __update_view();
    }

    /**
     * The bubble width grows with the clip length, and the base is the play icon's pixel width
     * plus 100. A 1-second clip keeps the base. Clips of 2 to 52 seconds add 4 per second; with a
     * 40 px icon, 10 seconds gives 40 + 100 + 40 = 180. Longer clips are fixed at 450 whatever the
     * icon size. A length of 0 or less keeps WRAP_CONTENT, and otherwise the height is 35 dp.
     */
    public void draw_content_layout() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Drawable d = getResources().getDrawable(R.mipmap.play_white_01_);
        // The width is measured on the icon's bitmap, so the cast needs the mipmap to decode to a
        // BitmapDrawable.
        Bitmap bmImage = ((BitmapDrawable)d).getBitmap();

        int min_w = bmImage.getWidth();

        int w = min_w + 100;
        if (m_voice_time > 0) {
            if (m_voice_time >= 2) {
                if (m_voice_time <= 52) {
                    w += m_voice_time * 4;
                } else {
                    w = 450;
                }
            }

            lp = new RelativeLayout.LayoutParams(w,
                    dip2px(m_context, 35));
        }
        m_right_view.setLayoutParams(lp);

        // New layout params take effect only after a layout pass, which is why both calls follow
        // the change.
        requestLayout();
        invalidate();
    }

    @Override
    protected View get_content_view() {
        m_back_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_touched();
            }
        });

        return m_back_view;
    }

    public void __update_view() {
        if (m_can_play) {
            if (m_voice_image != null) {
                // Clearing the foreground image leaves the animation-list background visible.
                m_voice_image.setImageBitmap(null);
                m_voice_image.setBackgroundResource(create_voice_images());
                // The background is kept as an AnimationDrawable so that the playing branch below
                // can start or stop it.
                m_animation = (AnimationDrawable)m_voice_image.getBackground();

                draw_content_layout();
            }

            if (m_playing) {
                m_voice_image.setImageBitmap(null);
                if (m_animation != null) {
                    m_animation.start();
                }
            } else {
                if (m_animation != null) {
                    m_animation.stop();
                }
                // When stopped, the background is removed and the first frame is shown as the
                // still image. A later playable redraw sets the background again.
                m_voice_image.setBackgroundDrawable(null);
                m_voice_image.setImageResource(R.mipmap.play_white_01_);
            }
        } else {
            m_voice_image.setImageResource(R.mipmap.sr_lose_black);
        }
    }

    private int create_voice_images() {
        return R.drawable.wm_voice_self_animations;
    }

    private void view_touched() {
        if (delegate != null) {
            delegate.voice_touched();
        }
    }

    @Override
    protected void do_update_voice(boolean can_play) {
        // An update from playable to playable is ignored. Every other combination stores the new
        // flag and redraws, so a clip can become playable, or stop being playable, but is not
        // redrawn for a repeat.
        if (!m_can_play || !can_play) {
            m_can_play = can_play;
            __update_view();
        }
    }

    @Override
    public void draw_others() {
        // The status indicators follow the same rules as in the text bubble: 0 means sending,
        // negative means failed with a resend icon, and positive means neither.
        if (send_status == 0) {
            m_sending_status.setVisibility(VISIBLE);
            if (m_chat_failure != null) {
                m_chat_failure.setVisibility(GONE);
            }
        } else {
            if (m_sending_status != null) {
                m_sending_status.setVisibility(GONE);
            }
            if(send_status < 0) {
                if (m_chat_failure != null) {
                    m_chat_failure.setVisibility(VISIBLE);
                    m_chat_failure.setImageResource(R.mipmap.failure);
                    m_chat_failure.setClickable(true);

                    m_chat_failure.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            failure_flag_touched();
                        }
                    });
                }
            } else {
                if (m_chat_failure != null) {
                    m_chat_failure.setVisibility(GONE);
                }
            }
        }
    }

    private void failure_flag_touched() {
        if (delegate != null) {
            delegate.failure_resend(m_context);
        }
    }

    @Override
    protected void do_update_voice_playing_status(boolean playing) {
        // Playing-state changes are ignored while the clip cannot play, so an unplayable bubble
        // never shows the animation.
        if ((m_voice_image != null) && (m_can_play)) {
            m_playing = playing;
            __update_view();
        }
    }

    @Override
    public void do_update_for_send_status(int _send_status) {
        // The base class stores the status and redraws the indicators. The voice icon is then
        // redrawn as well.
        super.do_update_for_send_status(_send_status);
        __update_view();
    }

    @Override
    public boolean onLongClick(View v) {
        voice_long_touched();
        // Consumed, so the release that ends the long press does not also play the clip.
        return true;
    }
}
