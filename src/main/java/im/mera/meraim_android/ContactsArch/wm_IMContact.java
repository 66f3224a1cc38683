/*
 * Describes an IM contact keyed by uuid. It counts as registered only when uid is non-empty.
 * Display names fall back from alias to name to uid. It also builds a lowercase search string and
 * a prefixed key.
 */
package im.mera.meraim_android.ContactsArch;

import android.graphics.Bitmap;

import im.mera.meraim_android.Classes.wm_MailStore;

import java.util.ArrayList;

import static im.mera.meraim_android.Classes.wm_APICaller.is_empty;

public class wm_IMContact extends wm_Contact{
    public String uuid;
    public String uid;
    public String name;
    public String alias;
    public Bitmap list_pic;
    public String picture_md5;
    public ArrayList<String> emails = new ArrayList<>();
    public String status_msg;

    public boolean is_registered()
    {
        return !is_empty(uid);
    }

    @Override
    public String get_display_name()
    {
        String _ret = "";
        if (!is_empty(alias))
            _ret = alias;
        else if (!is_empty(name))
            _ret = name;
        else {
            if (is_registered())
                _ret = uid;
            else
                _ret = "";
        }
        return _ret;
    }

    public String get_name_or_uid() {
        String _ret = "";
        if (!is_empty(name))
            _ret = name;
        else {
            if (is_registered())
                _ret = uid;
            else
                _ret = "";
        }
        return _ret;
    }

    @Override
    public Bitmap get_picture(boolean _big)
    {
        // Big pictures always go to the store. Small ones use list_pic first, then the store only
        // when a picture md5 is known, and otherwise return null.
        if (_big)
            return wm_MailStore.shared_store().get_im_contact_uuid_picture(uuid, _big);
        else {
            if (list_pic != null)
                return list_pic;
            else if (!is_empty(picture_md5))
                return wm_MailStore.shared_store().get_im_contact_uuid_picture(uuid, false);
            else
                return null;
        }
    }

    @Override
    public String get_search_string()
    {
        // Alias "Bo", name "Bob", uid "bob1" and email "B@x" give "|bo|bob|bob1|b@x". Each part
        // gets a leading "|", and the whole string is lowercased.
        String _ret = "";
        if (!is_empty(alias))
            _ret += "|" + alias;
        if (!is_empty(name))
            _ret += "|" + name;
        if (is_registered())
            _ret += "|" + uid;
        if (emails != null && emails.size() > 0)
        {
            for (String _ss : emails) {
                _ret += "|" + _ss;
            }
        }
        return _ret.toLowerCase();
    }

    @Override
    public String get_key()
    {
        // For example, uuid "42" gives "uuid|42". A null uuid gives "uuid|null".
        return "uuid|" + uuid;
    }
}
