/*
 * Describes a contact known only by address, with an optional name, alias and cached small
 * picture. Names fall back in the order alias, name, then the part of the address before the first
 * "@". Big pictures come from the mail store by address.
 */
package im.mera.meraim_android.ContactsArch;

import android.graphics.Bitmap;

import im.mera.meraim_android.Classes.wm_MailStore;

import static im.mera.meraim_android.Classes.wm_APICaller.is_empty;

public class wm_AddrContact {
    public String addr;
    public String name;
    public String alias;
    public Bitmap list_pic;
    public boolean pic_tried;
    public boolean vip;

    public wm_AddrContact()
    {

    }

    public String get_display_name()
    {
        String _ret = "";
        if (!is_empty(alias))
            _ret = alias;
        else if (!is_empty(name))
            _ret = name;
        else {
            // "ann@host" yields "ann". An address without "@" is returned whole. "@" alone splits
            // to an empty array, which gives "".
            String[] _split = addr.split("@");
            if (_split.length > 0)
                _ret = _split[0];
            else
                _ret = "";
        }
        return _ret;
    }

    public String get_name_or_addr_name()
    {
        String _ret = "";
        if (!is_empty(name))
            _ret = name;
        else {
            String[] _split = addr.split("@");
            if (_split.length > 0)
                _ret = _split[0];
            else
                _ret = "";
        }
        return _ret;
    }

    public String get_display_full_name_addr()
    {
        // With alias "Ann" and address "a@h" this gives "Ann <a@h>". If every name fallback is
        // empty, only "<a@h>" is returned.
        String _addr_wrap = "<" + addr + ">";
        String _ret = _addr_wrap;
        String _display_name = get_display_name();
        if (!is_empty(_display_name))
            _ret = _display_name + " " + _addr_wrap;
        return _ret;
    }

    public Bitmap get_picture(boolean _big)
    {
        if (_big)
            return wm_MailStore.shared_store().get_contact_picture_addr(addr);
        else
            return list_pic;
    }
}
