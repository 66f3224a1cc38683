/*
 * Wraps a single loaded flag set by its constructor.
 */
package im.mera.meraim_android.Classes;

public class wm_GroupDiscoverEvent	{
	public boolean group_discover_avatar_loaded;
	public wm_GroupDiscoverEvent(boolean _loaded)	{
		this.group_discover_avatar_loaded = _loaded;
	}
}
