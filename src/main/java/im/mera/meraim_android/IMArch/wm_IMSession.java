/*
 * Models a chat session, either one-to-one or group, with members, admins, title and list
 * metadata. Member lists are sorted by display name under the contacts lock, and members missing
 * from contacts are requested from the server. Group pictures live in the file store as
 * "session_pic_<id>" with an "_r" variant. load_picture reads them on a background queue, assigns
 * group_list_pic on the main queue, posts wm_IMSessionPicLoadedEvent and persists picture_md5 on
 * the immgr queue. Titles for one-to-one sessions come from the other member's contact name.
 */
package im.mera.meraim_android.IMArch;

import android.graphics.Bitmap;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_FileStore;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class wm_IMSession
{
    public String session_id;
    public int type;
    public String creator;
    public boolean group;
    public String title;
    public boolean mute;
    public ArrayList<String> members;
    public int unread_count;

    public String last_msg;
    public Date last_date;
    public boolean send_failed;
    public int last_input_method;

    public boolean on_top;
    /**
     * MD5 of the stored picture bytes; null or empty means no known hash, and load_picture fills
     * or clears it to match the file store.
     */
    public String picture_md5;
    /**
     * Decoded picture used for groups; load_picture assigns it on the main queue and
     * set_picture_data assigns it directly.
     */
    public Bitmap group_list_pic;

    public String verification;
    public String draft;
    public boolean at_me;
    public Date last_read_date;
    public Date fetch_date;
    public ArrayList<String> admins;
    public String welcome_msg;
    public String share_link;
    public boolean newly_added;

    public void set_picture_data(byte[] _data, String _md5)
    {
        // Only group sessions with a session_id take a picture, and null data returns without
        // changing anything.
        if (!this.group || wm_APICaller.is_empty(this.session_id))
            return;

        if (_data == null)
            return;

        // Stores the bytes and keeps the bitmap returned by the store as the list picture.
        this.group_list_pic = wm_MailStore.shared_store().save_im_session_picture(this.session_id, _data, _md5);
        // A supplied md5 is used as given; otherwise the hash is computed from the bytes.
        if (_md5 == null)
            this.picture_md5 = wm_APICaller.md5_data(_data);
        else
            this.picture_md5 = _md5;
    }

    public void load_picture()
    {
        if (!this.group)
            return;

        // File reads and decoding run on the session_pic queue; the fields are then updated from
        // that queue, the main queue and the immgr queue.
        wm_GCD.dispatch_async("im.mera.mera_android.session_pic_thread", new Runnable() {
            @Override
            public void run() {
                final String k = "session_pic_" + session_id;
                // The "_r" file is tried first; if it is absent, the full picture is read and
                // re-saved through save_im_session_picture, which returns the bitmap.
                byte[] list_pic_data = wm_FileStore.shared_store().get_doc_data(k + "_r");
                if (list_pic_data != null) {
                    Bitmap list_pic = null;
                    // A decode failure is swallowed and leaves list_pic null, so no bitmap is
                    // assigned and no event is posted.
                    try {
                        list_pic = wm_ImageUtils.image_from_data(list_pic_data);
                    } catch (Exception ex) {
                    }

                    if (list_pic != null) {
                        final Bitmap final_list_pic = list_pic;
                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                            @Override
                            public void run() {
                                group_list_pic = final_list_pic;

                                EventBus.getDefault().post(new wm_IMSessionPicLoadedEvent(session_id));
                            }
                        });
                    }

                    // When the "_r" image decodes but no md5 is known, the hash is taken from the
                    // full picture file, not the "_r" file, and then persisted.
                    if (list_pic != null && wm_APICaller.is_empty(picture_md5)) {
                        byte[] data = wm_FileStore.shared_store().get_doc_data(k);
                        picture_md5 = wm_APICaller.md5_data(data);

                        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                            @Override
                            public void run() {
                                wm_MailStore.shared_store().save_im_session_picture_md5(session_id, picture_md5);
                            }
                        });
                    }
                } else {
                    byte[] data = wm_FileStore.shared_store().get_doc_data(k);
                    if (data != null) {
                        picture_md5 = wm_APICaller.md5_data(data);
                        final Bitmap list_pic = wm_MailStore.shared_store().save_im_session_picture(session_id, data, picture_md5);

                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                            @Override
                            public void run() {
                                group_list_pic = list_pic;

                                EventBus.getDefault().post(new wm_IMSessionPicLoadedEvent(session_id));
                            }
                        });

                        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                            @Override
                            public void run() {
                                wm_MailStore.shared_store().save_im_session_picture_md5(session_id, picture_md5);
                            }
                        });
                    } else if (!wm_APICaller.is_empty(picture_md5)) {
                        picture_md5 = null;

                        wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable() {
                            @Override
                            public void run() {
                                wm_MailStore.shared_store().save_im_session_picture_md5(session_id, "");
                            }
                        });
                    }
                }
            }
        });
    }

    public byte[] get_picture_data()
    {
        // An empty session_id returns null without touching the file store.
        if (wm_APICaller.is_empty(this.session_id))
            return null;

        final String k = "session_pic_" + this.session_id;
        return wm_FileStore.shared_store().get_doc_data(k);
    }

    public Bitmap get_picture(boolean _title_pic_for_null)
    {
        Bitmap r = null;

        byte[] pic_data = get_picture_data();
        // Stored bytes win; the letter image is drawn only when the caller asks for it, otherwise
        // the result is null.
        if (pic_data != null){
            r = wm_ImageUtils.image_from_data(pic_data);
        } else
        if (_title_pic_for_null) {
            r = picture_by_title();
        }

        return r;
    }

    public void members_from_string(String _members_str, boolean _allow_get_users)
    {
        // Empty input leaves members unchanged rather than clearing them.
        if (wm_APICaller.is_empty(_members_str))
            return;

        // Splits on commas and drops empty entries, so "a,,b," becomes [a, b].
        String[] members_arr = _members_str.split(",");
        ArrayList<String> array = new ArrayList<>();

        for (String a : members_arr) {
            if (!wm_APICaller.is_empty(a))
                array.add(a);
        }

        members_from_array(array, _allow_get_users);
    }

    public ArrayList<String> get_member_users_not_in_contacts()
    {
        ArrayList<String> get_users = new ArrayList<String>();
        // Returns null, never an empty list, when members is empty or nobody needs fetching.
        if (members == null || members.size() == 0)
            return null;

        for (String member: members) {
            // Members with the "email|" prefix and the current account are skipped; every other
            // uuid unknown to contacts is collected.
            if (member.startsWith("email|"))
                continue;

            if (member.equals(wm_IMAccount.shared_account().uuid))
                continue;

            if (!wm_Contacts.shared_contacts().is_exists_uuid(member))
                get_users.add(member);
        }

        if (get_users.size() > 0)
            return get_users;
        else
            return null;
    }

    public void remove_member(String _uuid)
    {
        // Removes the first matching entry; members must already be set.
        if (this.members.contains(_uuid))
            this.members.remove(_uuid);
    }

    public void members_from_array(ArrayList<String> _members, boolean _allow_get_users)
    {
        if (_members == null)
            return;

        // The comparator reads contact names, so the sort runs between lock and unlock.
        wm_Contacts.shared_contacts().lock();
        // Sorts the caller's list in place and then adopts that same list as members, without
        // copying it.
        Collections.sort(_members, new Comparator<String>() {
            @Override
            public int compare(String aa, String bb) {
                String n1, n2;

                // The current account is ranked by its own name; null names compare as empty
                // strings and case is ignored, so "bob" sorts before "Carol".
                if (aa.equals(wm_IMAccount.shared_account().uuid))
                    n1 = wm_IMAccount.shared_account().get_name();
                else
                    n1 = wm_Contacts.shared_contacts().get_uuid_display_name(aa);

                if (bb.equals(wm_IMAccount.shared_account().uuid))
                    n2 = wm_IMAccount.shared_account().get_name();
                else
                    n2 = wm_Contacts.shared_contacts().get_uuid_display_name(bb);

                return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
            }
        });
        wm_Contacts.shared_contacts().unlock();

        this.members = _members;

        // Members missing from contacts are requested only when the caller allows it.
        if (_allow_get_users)
            check_member_not_in_contacts();
    }

    public void check_member_not_in_contacts()
    {
        ArrayList<String> r = get_member_users_not_in_contacts();
        // get_users is called with a null completion, so nothing here waits for the result.
        if (r != null)
            wm_APICaller.shared_caller().get_users(r, null);
    }

    public void add_members_from_array(ArrayList<String> _members)
    {
        // Null or empty input returns without sorting or fetching.
        if (_members == null || _members.size() <= 0)
            return;

        // Works on a copy and appends only uuids not already present, so [a, b] plus [b, c] gives
        // [a, b, c] before sorting.
        ArrayList<String> m = this.members != null ? new ArrayList<>(this.members) : new ArrayList<String>();
        for (String uuid: _members) {
            if (!m.contains(uuid))
                m.add(uuid);
        }

        wm_Contacts.shared_contacts().lock();
        // Uses the same name ordering as members_from_array, but here the missing-member fetch
        // always runs.
        Collections.sort(m, new Comparator<String>() {
            @Override
            public int compare(String aa, String bb) {
                String n1, n2;

                if (aa.equals(wm_IMAccount.shared_account().uuid))
                    n1 = wm_IMAccount.shared_account().get_name();
                else
                    n1 = wm_Contacts.shared_contacts().get_uuid_display_name(aa);

                if (bb.equals(wm_IMAccount.shared_account().uuid))
                    n2 = wm_IMAccount.shared_account().get_name();
                else
                    n2 = wm_Contacts.shared_contacts().get_uuid_display_name(bb);

                return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
            }
        });
        wm_Contacts.shared_contacts().unlock();

        this.members = m;

        check_member_not_in_contacts();
    }

    public String member_names_string()
    {
        // Builds a lowercase, '|' separated list of names, such as "alice|bob", skipping the
        // current account and members without a name; with no members the result is "".
        if (this.members == null || this.members.size() == 0)
            return "";

        String r = null;

        StringBuilder sb = new StringBuilder();
        for (String uuid: this.members) {
            String name;

            if (uuid.startsWith("email|")) {
                // Drops the six-character "email|" prefix and looks the name up by address.
                String email = uuid.substring(6);

                name = wm_Contacts.shared_contacts().get_im_name_by_addr(email);
            } else {
                if (wm_IMAccount.shared_account().uuid != null && uuid.equals(wm_IMAccount.shared_account().uuid))
                    continue;

                name = wm_Contacts.shared_contacts().get_uuid_name(uuid);
            }

            if (!wm_APICaller.is_empty(name)) {
                if (sb.length() > 0)
                    sb.append('|');

                sb.append(name.toLowerCase());
            }
        }
        r = sb.toString();

        return r;
    }

    public void admins_from_string(String _admins_str)
    {
        // Unlike members_from_string, empty entries are kept and the input must be non-null; "a,b"
        // gives [a, b].
        String[] admins_arr = _admins_str.split(",");
        ArrayList<String> array = new ArrayList<>();

        for (int i = 0; i < admins_arr.length; i ++) {
            array.add(admins_arr[i]);
        }

        admins_from_array(array);
    }

    public void admins_from_array(ArrayList<String> _admins)
    {
        // Replaces the list as given, without copying or sorting.
        this.admins = _admins;
    }

    public void add_admins_from_array(ArrayList<String> _admins)
    {
        // admins must already be set; new uuids are appended in order, skipping duplicates,
        // without sorting.
        ArrayList<String> m = new ArrayList<>(this.admins);
        for (String uuid: _admins) {
            if (!m.contains(uuid))
                m.add(uuid);
        }

        this.admins = m;
    }

    public void remove_admin(String _uuid)
    {
        // Removes the first matching entry; admins must already be set.
        if (this.admins.contains(_uuid))
            this.admins.remove(_uuid);
    }

    public void title_for_non_group()
    {
        if (this.group)
            return;

        // A one-to-one title of the form "x||y" is cut to one half: the creator keeps the second
        // part and the other side keeps the first, so "Ann||Ben" becomes "Ben" for the creator. A
        // title without exactly two parts stays as it is, so a second call changes nothing.
        String[] title_comp = this.title.split("\\|\\|");
        if (title_comp != null && title_comp.length == 2) {
            if (i_am_creator())
                this.title = title_comp[title_comp.length - 1];
            else
                this.title = title_comp[0];
        }
    }

    public String showing_title_for_non_group()
    {
        String r;
        // Takes the other member's display name; an "email|" member is named by address, an
        // unknown contact gets the localized unknown-contact string, and otherwise the stored
        // title is used.
        String member_uuid = another_one_uuid_of_non_group();
        if (!wm_APICaller.is_empty(member_uuid)) {
            if (member_uuid.startsWith("email|")) {
                r = wm_Contacts.shared_contacts().get_im_name_by_addr(member_uuid.substring(6));
            } else {
                r = wm_Contacts.shared_contacts().get_uuid_display_name(member_uuid);
                if (wm_APICaller.is_empty(r)) {
                    if (wm_Contacts.shared_contacts().is_unknown_uuid(member_uuid))
                        r = wm_Application.get_context().getResources().getString(R.string.unknown_contact);
                    else
                        r = this.title;
                }
            }
        } else
            r = this.title;

        return r;
    }

    public String another_one_uuid_of_non_group()
    {
        if (this.group)
            return null;

        // Only lists of one or two members qualify, and members must be non-null. [me, other] and
        // [other, me] both give other, and a single member is returned as is.
        if (this.members.size() > 2 || this.members.size() == 0)
            return null;

        if (wm_IMAccount.shared_account().uuid != null && this.members.get(0).equals(wm_IMAccount.shared_account().uuid))
            return this.members.get(this.members.size() - 1);
        else
            return this.members.get(0);
    }

    public boolean i_am_creator()
    {
        boolean r = false; //if creator is null, r stays false
        // Also false while the account uuid is not yet known.
        if (this.creator == null || wm_IMAccount.shared_account().uuid == null)
            r = false;
        else
        if (this.creator.equals(wm_IMAccount.shared_account().uuid))
            r = true;

        return r;
    }

    public boolean i_am_admin()
    {
        boolean r = false; //if admins is null, r stays false
        // Also false while the account uuid is not yet known.
        if (this.admins == null || wm_IMAccount.shared_account().uuid == null)
            r = false;
        else
        if (this.admins.contains(wm_IMAccount.shared_account().uuid))
            r = true;

        return r;
    }

    public Bitmap picture_by_title()
    {
        String t = this.title;
        // One-to-one sessions draw the letter from the shown title rather than the stored one; the
        // color comes from session_id, so it is the same for each session on every call.
        if (!group)
            t = showing_title_for_non_group();

        Bitmap pic = wm_ImageUtils.image_by_letter(t, 108, wm_ImageUtils.get_color_for_a_name(this.session_id));

        if (this.group)
        {
            // Only group pictures are rounded.
            pic = wm_ImageUtils.rounded_image(pic, false);
        }

        return pic;
    }
}
