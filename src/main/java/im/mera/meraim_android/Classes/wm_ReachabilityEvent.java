/*
 * Holds a single reachable flag, set once through its constructor.
 */
package im.mera.meraim_android.Classes;

public class wm_ReachabilityEvent
{
    public boolean reachable;
    public wm_ReachabilityEvent(boolean _reachable)
    {
        this.reachable = _reachable;
    }
}
