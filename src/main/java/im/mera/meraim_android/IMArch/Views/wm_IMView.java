package im.mera.meraim_android.IMArch.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of every message view in the chat list. The message model (wm_IMMessage) drives it through
 * the update_* / start_voice / stop_voice calls, each of which hands over to a do_* hook that the
 * concrete view overrides; the view reports touches back through its delegate.
 */
public class wm_IMView extends RelativeLayout {

    /**
     * The message this view shows; set by the concrete view's constructor.
     */
    public wm_IMView_Delegate delegate;

    public wm_IMView(Context context) {
        super(context);
    }

    public wm_IMView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public wm_IMView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the content; the message calls it once, right after the view is made.
     */
    public void update_view() {
        do_update_view();
    }

    /**
     * The image of an image message arrived (or failed: null).
     */
    public void update_image(Bitmap _image) {
        do_update_image(_image);
    }

    /**
     * The sound of a voice message arrived (true) or can never be had (false).
     */
    public void update_voice(boolean _can_play) {
        do_update_voice(_can_play);
    }

    public void update_view_for_send_status(int _send_status) {
        do_update_for_send_status(_send_status);
    }

    public void update_view_for_avatar() {
        do_update_view_for_avatar();
    }

    public void start_voice() {
        do_update_voice_playing_status(true);
    }

    public void stop_voice() {
        do_update_voice_playing_status(false);
    }

    // ---- hooks: a view without the part in question keeps what it shows

    protected void do_update_view() {
    }

    protected void do_update_image(Bitmap _image) {
    }

    protected void do_update_voice(boolean _can_play) {
    }

    /**
     * A view that only redraws its markers takes the status through the no-argument form.
     */
    protected void do_update_for_send_status(int _send_status) {
        do_update_for_send_status();
    }

    protected void do_update_for_send_status() {
    }

    protected void do_update_view_for_avatar() {
    }

    protected void do_update_voice_playing_status(boolean _playing) {
    }

    /**
     * Rounds to the nearest pixel; a null context gives 0.
     */
    protected int dip2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * What a message view asks of its message (wm_IMMessage implements it).
     */
    public interface wm_IMView_Delegate {
        void avatar_touched();
        void button_touched(int _index);
        void failure_resend(Context _context);
        Bitmap get_image();
        byte[] get_image_data();
        String get_image_data_key();
        ArrayList<ArrayList<Map>> get_images_data_and_key();
        void hide_keyboard();
        void image_long_touched();
        void image_touch(ArrayList<Map> _array, Map _select_item);
        void label_long_touched();
        void link_to(String _link_to);
        void open_session(String _session_id);
        void open_url(String _url);
        void voice_long_touched();
        void voice_touched();
    }
}
