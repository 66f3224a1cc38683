/*
 * Holds one profile_has_changed flag, which its only constructor sets.
 */
package im.mera.meraim_android.Classes;

public class wm_ProfileChangeEvent
{
    public boolean profile_has_changed = false;
    public wm_ProfileChangeEvent(boolean _changed)
    {
        this.profile_has_changed = _changed;
    }
}
