/*
 * Event stating which contacts changed: email contacts, friends, and, through for_uuids,
 * particular contacts.
 */
package im.mera.meraim_android.ContactsArch;

public class wm_ContactsEvent {
    public wm_ContactsEvent(boolean _for_email_contacts, boolean _for_friends, String[] _for_uuids)
    {
        for_email_contacts = _for_email_contacts;
        for_friends = _for_friends;
        for_uuids = _for_uuids;
    }

    public boolean for_email_contacts;
    public boolean for_friends;
    public String[] for_uuids;
}
