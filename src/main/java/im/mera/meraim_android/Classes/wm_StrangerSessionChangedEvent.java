/*
 * Posted on EventBus when the chats with strangers (non-friends) changed, so whoever shows them
 * draws them again.
 */
package im.mera.meraim_android.Classes;

public class wm_StrangerSessionChangedEvent {
}
