/*
 * An empty marker type with no fields; only its type carries meaning.
 */
package im.mera.meraim_android.Classes;

public class wm_MembersChangedEvent {
}
