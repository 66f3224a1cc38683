/*
 * Event posted on the EventBus once a session's list picture has been assigned, carrying that
 * session's id.
 */
package im.mera.meraim_android.IMArch;

public class wm_IMSessionPicLoadedEvent {
    public String session_id;

    public wm_IMSessionPicLoadedEvent(String _session_id)
    {
        this.session_id = _session_id;
    }
}
