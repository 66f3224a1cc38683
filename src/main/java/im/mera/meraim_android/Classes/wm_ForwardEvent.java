/*
 * Carries a single chat session as the payload of a forward event, so whoever receives the event
 * can tell which session the forward refers to.
 */
package im.mera.meraim_android.Classes;

import im.mera.meraim_android.IMArch.wm_IMSession;

//--------------------------------------------------------------------------------------------------
public class wm_ForwardEvent{
//--------------------------------------------------------------------------------------------------
public wm_IMSession im_session;

//--------------------------------------------------------------------------------------------------
public wm_ForwardEvent(wm_IMSession _im_session)
{
	// The reference is stored as given, with no null check.
	im_session = _im_session;
}
//--------------------------------------------------------------------------------------------------
}
