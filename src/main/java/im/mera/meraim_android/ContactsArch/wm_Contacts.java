/*
 * Keeps an in-memory registry of contacts read from the mail store: email-address contacts, IM
 * contacts indexed both by uuid and by each of their emails, and phone contacts. load() clears and
 * refills every list and map under the static write lock, sorts the lists, then asks the server
 * about friends missing locally and posts change events. The add, update and remove methods queue
 * their work on the named contacts queue, where they change the maps, persist through wm_MailStore
 * and usually resort, which posts a wm_ContactsEvent on the default EventBus. The lookup methods
 * read the maps directly, lowercasing addresses first. They fall back from IM contact to address
 * contact to a generated letter image or name.
 */
package im.mera.meraim_android.ContactsArch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.eventbus.EventBus;

/**
 * Callers normally reach the single instance through shared_contacts(). Creating it runs load(),
 * so the first call reads the whole contact store on the calling thread.
 */
public class wm_Contacts
{
    /**
     * Every dispatch_async call in this class passes this name. The queued runnables are where the
     * maps and lists are changed and where the store is written.
     */
    public static final String CONTACTS_QUEUE_NAME = "im.mera.meraim_android.contacts.thread";

    /**
     * Static, so all instances share one lock. The write side is held by load, both resort
     * methods, the list and uuid-map changes in add_uuid and add_or_update_uuid, and remove_uuid.
     * The read side is held only by get_all_uuids; other readers use the collections without it.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Lets outside code hold the same write lock around its own work. The lock is reentrant, so
     * the holding thread can still call resort_addrs or resort_uuids. Each lock() must be matched
     * by unlock() on the same thread, or ReentrantReadWriteLock throws
     * IllegalMonitorStateException.
     */
    public void lock()
    {
        lock.writeLock().lock();
    }

    public void unlock()
    {
        lock.writeLock().unlock();
    }

    static wm_Contacts __shared_contacts = null;
    /**
     * Lazily creates the shared instance. The method is synchronized so that two threads racing on
     * the first call cannot each build an instance and each load the whole store.
     */
    public static synchronized wm_Contacts shared_contacts()
    {
        if (__shared_contacts == null)
            __shared_contacts = new wm_Contacts();
        return __shared_contacts;
    }

    /**
     * Address contacts, kept sorted case-insensitively by full name and address. This list always
     * holds the support contact after load.
     */
    private ArrayList<wm_AddrContact> m_all_addr_contacts;
    /**
     * Holds both wm_IMContact and wm_PhoneContact entries; load, add_uuid and add_phone all append
     * here. It is sorted by display name. get_all_uuids filters it back down to IM contacts.
     */
    private ArrayList<wm_Contact> m_all_im_contacts;
    /**
     * Address to address contact; it is the duplicate check for add_addr and the source for most
     * address lookups. Callers lowercase the address before reading it.
     */
    private Map<String, wm_AddrContact> m_addr_contacts;
    /**
     * uuid to IM contact. It holds only contacts with a uid, a name or emails, and never the own
     * account's uuid when that uuid was known at load time.
     */
    private Map<String, wm_IMContact> m_uuid_contacts;
    /**
     * Email to the IM contact listing it. Several emails can point to one contact, and a later
     * contact listing the same email replaces the earlier entry.
     */
    Map<String, wm_IMContact> m_im_addr_contacts;
    /**
     * Phone number to phone contact, keyed by the number exactly as given, with no normalisation.
     */
    private Map<String, wm_PhoneContact> m_phone_contacts;
    /**
     * uuids seen with no uid, name or usable emails; is_unknown_uuid reads it. load clears the
     * other collections but not this one.
     */
    Set<String> m_unknown_uuid;
    /**
     * Addresses that add_or_update_addr refuses to add; it holds two fixed automated sender
     * addresses.
     */
    Set<String> m_addr_black_list;

    /**
     * Creates the friends singleton first; load later asks it for all friends before requesting
     * the missing ones.
     */
    public wm_Contacts()
    {
        wm_IMFriends.shared_friends();

        m_all_addr_contacts = new ArrayList<>();
        m_all_im_contacts = new ArrayList<>();
        m_addr_contacts = new HashMap<>();
        m_uuid_contacts = new HashMap<>();
        m_im_addr_contacts = new HashMap<>();
        m_phone_contacts = new HashMap<>();
        m_unknown_uuid = new HashSet<>();
        m_addr_black_list = new HashSet<>();

        m_addr_black_list.add("automated@airbnb.com");
        m_addr_black_list.add("express@airbnb.com");

        load();
    }

    /**
     * Rebuilds all in-memory state from the store. Steps: clear, fill from the three store loads,
     * ensure the support contact, index IM and phone contacts, and sort both lists under the write
     * lock. After unlocking it requests unknown friends, posts events and scans for missing
     * pictures.
     */
    private void load()
    {
        // Held from clearing through both sorts so a reader of get_all_uuids never sees a
        // half-filled list. It is released before the friend lookups and event posts, which run
        // outside it.
        lock.writeLock().lock();

        m_all_im_contacts.clear();
        m_all_addr_contacts.clear();
        m_addr_contacts.clear();
        m_uuid_contacts.clear();
        m_im_addr_contacts.clear();
        m_im_addr_contacts.clear();
        m_phone_contacts.clear();


        ArrayList<wm_AddrContact> addr_list = wm_MailStore.shared_store().load_all_contacts();
        m_all_addr_contacts.addAll(addr_list);


        ArrayList<wm_IMContact> im_list = wm_MailStore.shared_store().load_all_im_contacts();
        m_all_im_contacts.addAll(im_list);


        // Phone contacts are appended to the IM list, so that sorted list mixes both kinds through
        // the common wm_Contact type.
        ArrayList<wm_PhoneContact> phone_list = wm_MailStore.shared_store().load_all_phone_contacts();
        m_all_im_contacts.addAll(phone_list);


        // The app's own support contact always exists, with a fixed name and picture
        boolean exists_me = false;
        // Every stored address contact is indexed. A stored support entry has its name and picture
        // overwritten from resources on each load, so edits to them do not survive a reload.
        for (wm_AddrContact c : addr_list)
        {
            if (c.addr.equals("info@messenger.example"))
            {
                c.name = wm_Application.get_context().getString(R.string.contact_mera);
                Drawable b = wm_Application.get_context().getResources().getDrawable(R.mipmap.mera);
                if (b != null)
                {
                    // The cast expects the mipmap to decode to a BitmapDrawable; any other
                    // drawable type would throw ClassCastException here.
                    c.list_pic = ((BitmapDrawable)b).getBitmap();
                }
                else
                    c.list_pic = null;
                exists_me = true;
            }
            m_addr_contacts.put(c.addr, c);
        }

        // When the store had no support entry, one is built only in memory and is not saved here.
        // It is therefore recreated on every load.
        if (!exists_me)
        {
            wm_AddrContact me = new wm_AddrContact();
            me.addr = "info@messenger.example";
            me.name = wm_Application.get_context().getString(R.string.contact_mera);
            Drawable b = wm_Application.get_context().getResources().getDrawable(R.mipmap.mera);
            if (b != null)
            {
                me.list_pic = ((BitmapDrawable)b).getBitmap();
            }
            else
                me.list_pic = null;
            m_all_addr_contacts.add(me);
            m_addr_contacts.put(me.addr, me);
        }


        for (wm_IMContact c : im_list)
        {
            // The own-account filter applies only once the account uuid is known; if it is null,
            // every stored IM contact is indexed, including possibly the user's own.
            if (wm_IMAccount.shared_account().uuid != null)
            {
                if (c.uuid.equals(wm_IMAccount.shared_account().uuid))
                    continue;
            }

            if (c.uid.equals("") && c.name.equals(""))
            {
                if (c.emails == null || c.emails.size() == 0)
                    m_unknown_uuid.add(c.uuid);
                else
                {
                    m_uuid_contacts.put(c.uuid, c);
                    if (c.emails != null && c.emails.size() > 0)
                    {
                        for (String email : c.emails)
                        {
                            m_im_addr_contacts.put(email, c);
                        }
                    }
                }
            }
            else
            {
                m_uuid_contacts.put(c.uuid, c);
                if (c.emails != null && c.emails.size() > 0)
                {
                    for (String email : c.emails)
                    {
                        m_im_addr_contacts.put(email, c);
                    }
                }
            }
        }

        // If two stored phone contacts share a number, the later one wins the map slot, though
        // both stay in the IM list.
        for (wm_PhoneContact c : phone_list)
            m_phone_contacts.put(c.phone, c);


        // Address list order is a case-insensitive comparison of each contact's full
        // name-and-address text.
        Collections.sort(m_all_addr_contacts, new Comparator<wm_AddrContact>() {
            @Override
            public int compare(wm_AddrContact lhs, wm_AddrContact rhs) {
                String n1 = lhs.get_display_full_name_addr();
                String n2 = rhs.get_display_full_name_addr();
                return n1.compareToIgnoreCase(n2);
            }
        });


        // The mixed IM/phone list is ordered by display name, ignoring case.
        Collections.sort(m_all_im_contacts, new Comparator<wm_Contact>() {
            @Override
            public int compare(wm_Contact lhs, wm_Contact rhs) {
                String n1 = lhs.get_display_name();
                String n2 = rhs.get_display_name();
                return n1.compareToIgnoreCase(n2);
            }
        });


        lock.writeLock().unlock();

        // Friends with no local contact are gathered and requested from the server in one
        // get_users call, passing null as the second argument. is_exists_uuid reports the own uuid
        // as existing, so the own account is never requested.
        Set<String> all_friends = wm_IMFriends.shared_friends().all_friends();
        if (all_friends != null)
        {
            ArrayList<String> friends_not_in_contacts = new ArrayList<String>();
            for (String uuid : all_friends)
            {
                if (is_exists_uuid(uuid) == false)
                    friends_not_in_contacts.add(uuid);
            }
            if (friends_not_in_contacts.size() > 0)
                wm_APICaller.shared_caller().get_users(friends_not_in_contacts, null);
        }


        // Posts one event for the address list and one for the IM list, with the friends flag set
        // and no uuid list.
        updated_addrs();
        updated_uuids(true, null);


        try_get_addr_picture();


    }

    /**
     * Sorts the address list under the write lock, then posts the address event after unlocking.
     * Every queued add, update or remove that resorts ends up here.
     */
    public void resort_addrs()
    {
        lock.writeLock().lock();
        Collections.sort(m_all_addr_contacts, new Comparator<wm_AddrContact>() {
            @Override
            public int compare(wm_AddrContact lhs, wm_AddrContact rhs) {
                String n1 = lhs.get_display_full_name_addr();
                String n2 = rhs.get_display_full_name_addr();
                return n1.compareToIgnoreCase(n2);
            }
        });
        lock.writeLock().unlock();
        updated_addrs();
    }

    /**
     * The first constructor flag is true here and false in updated_uuids, which is how listeners
     * tell address changes from IM changes.
     */
    public void updated_addrs()
    {
        EventBus.getDefault().post(new wm_ContactsEvent(true, false, null));
    }


    /**
     * Adds an address contact if the lowercased address is a valid email and not yet known. A null
     * name is stored as "". The blacklist is not consulted here. _allow_add_removed is passed
     * through to save_contact_addr and also decides whether a picture fetch is attempted.
     */
    public void add_addr(String _addr, String _name, boolean _allow_add_removed, boolean _resort)
    {
        // _addr must be non-null; toLowerCase on null throws NullPointerException.
        final String s = _addr.toLowerCase();
        if (wm_MailStore.shared_store().is_valid_email(s))
        {
            // The duplicate check runs on the caller's thread, before the insert is queued, and
            // again in the queued task, so two quick calls for the same address add it once.
            if (m_addr_contacts.get(s) == null)
            {
                String n = _name;
                if (n == null)
                    n = "";

                final wm_AddrContact contact = new wm_AddrContact();
                contact.addr = s;
                contact.name = n;

                final String final_addr = s;
                final String final_name = n;
                wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                    @Override
                    public void run() {
                        if (m_addr_contacts.get(final_addr) != null)
                            return;
                        // Without _resort the new contact sits at the end of the list until a
                        // later resort, and no event is posted for it.
                        m_all_addr_contacts.add(contact);
                        m_addr_contacts.put(contact.addr, contact);
                        wm_MailStore.shared_store().save_contact_addr(final_addr, final_name, _allow_add_removed);
                        if (_resort)
                            resort_addrs();

                        if (_allow_add_removed)
                            try_get_addr_picture(final_addr);
                    }
                });
            }
        }
    }

    /**
     * Creates or updates an address contact with alias, vip flag and picture data. Blacklisted or
     * invalid addresses are ignored. The existing contact is looked up on the caller's thread, and
     * all changes happen in the queued task, which always ends by resorting and posting the
     * address event.
     */
    public void add_or_update_addr(String _addr, String _alias, final byte[] _picture_data, final boolean _vip)
    {
        final String s = _addr.toLowerCase();
        if (wm_MailStore.shared_store().is_valid_email(s) && !m_addr_black_list.contains(s))
        {
            final wm_AddrContact c = m_addr_contacts.get(s);

            final String final_addr = s;
            final String _alias_local = _alias;
            wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                @Override
                public void run() {
                    if (c != null)
                    {
                        // Alias rule: a non-empty new alias replaces the old one. An empty one
                        // clears the alias only when the contact has no name; otherwise the old
                        // alias stays. Example: name "Ann", alias "Annie", new alias "" leaves
                        // "Annie".
                        if (wm_APICaller.is_empty(_alias_local) == false)
                            c.alias = _alias_local;
                        else if (wm_APICaller.is_empty(c.name))
                            c.alias = null;
                        c.vip = _vip;

                        // The bitmap returned by the store becomes the in-memory list picture, so
                        // the picture shown follows what the store saved.
                        c.list_pic = wm_MailStore.shared_store().save_contact_addr(final_addr, c.alias, c.vip, _picture_data);
                    }
                    else
                    {
                        // A new contact gets the alias as both name and alias.
                        wm_AddrContact cc = new wm_AddrContact();
                        cc.addr = final_addr;
                        cc.name = _alias_local;
                        cc.alias = _alias_local;
                        cc.vip = _vip;
                        m_all_addr_contacts.add(cc);
                        m_addr_contacts.put(cc.addr, cc);

                        // Saves the new address first through the plain overload with a null name
                        // and true. The second save then writes alias, vip and picture.
                        wm_MailStore.shared_store().save_contact_addr(final_addr, null, true);

                        cc.list_pic = wm_MailStore.shared_store().save_contact_addr(final_addr, cc.alias, cc.vip, _picture_data);

                    }
                    resort_addrs();
                }
            });
        }
    }

    /**
     * Replaces an address contact's picture. Nothing happens for an unknown address or null data,
     * and the event is posted only after a picture was saved.
     */
    public void update_addr(String _addr, final byte[] _picture_data)
    {
        final String addr = _addr.toLowerCase();

        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                wm_AddrContact contact = m_addr_contacts.get(addr);
                if (contact != null)
                {
                    if (_picture_data != null)
                    {
                        contact.list_pic = wm_MailStore.shared_store().save_contact_addr(addr, _picture_data);

                        updated_addrs();
                    }
                }
            }
        });
    }

    /**
     * Writes to the store and posts an event only when the vip flag actually changes, so repeated
     * calls with the same value do nothing.
     */
    public void update_addr(String _addr, final boolean _vip)
    {
        final String addr = _addr.toLowerCase();

        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                wm_AddrContact contact = m_addr_contacts.get(addr);
                if (contact != null)
                {
                    if (contact.vip != _vip)
                    {
                        contact.vip = _vip;
                        wm_MailStore.shared_store().save_contact_addr(addr, _vip);
                        updated_addrs();
                    }
                }
            }
        });
    }

    /**
     * Null or empty input returns false; otherwise the lowercased address is checked against the
     * address map.
     */
    public boolean is_exists_addr(String _addr)
    {
        boolean r = false;
        if (wm_APICaller.is_empty(_addr) == false)
        {
            String s = _addr.toLowerCase();
            if (m_addr_contacts.get(s) != null)
                r = true;
        }
        return r;
    }

    public String get_display_name()
    {
        return "";
    }

    /**
     * Picture lookup chain: the address contact's picture, then an IM contact owning the address,
     * then, if _gen_letter_image is set, a 108-pixel letter image. With the flag false the result
     * can be null. Example: an unknown address with _name "Ann" gives a letter image of "Ann"
     * coloured from the address; with _name null the letter comes from the address itself.
     */
    public Bitmap get_addr_picture(String _addr, String _name, boolean _gen_letter_image, boolean _big)
    {
        if (_addr == null)
            return null;

        Bitmap r = null;
        String s = _addr.toLowerCase();

        wm_AddrContact c = m_addr_contacts.get(s);
        if (c != null)
            r = c.get_picture(_big);
        if (r == null)
        {
            wm_IMContact cc = m_im_addr_contacts.get(s);
            if (cc != null)
                r = cc.get_picture(_big);
        }
        if (_gen_letter_image)
        {
            if (r == null)
            {
                if (c != null || _name != null)
                {
                    if (c != null)
                        r = wm_ImageUtils.image_by_letter(c.get_display_name(), 108, wm_ImageUtils.get_color_for_a_name(c.addr));
                    else if (_name != null)
                        r = wm_ImageUtils.image_by_letter(_name, 108, wm_ImageUtils.get_color_for_a_name(s));
                }
            }
            // Also catches the case where the name-based letter image came back null, so with the
            // flag set a letter image is always attempted from the address.
            if (r == null)
                r = wm_ImageUtils.image_by_letter(s, 108, wm_ImageUtils.get_color_for_a_name(s));
        }

        return r;
    }

    /**
     * Returns null for a null address, an unknown address, or an empty alias, never an empty
     * string.
     */
    public String get_addr_alias(String _addr)
    {
        String r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_AddrContact c = m_addr_contacts.get(s);
            if (c != null)
            {
                if (wm_APICaller.is_empty(c.alias) == false)
                    r = c.alias;
            }
        }
        return r;
    }

    /**
     * Same pattern as get_addr_alias but for the stored name.
     */
    public String get_addr_name(String _addr)
    {
        String r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_AddrContact c = m_addr_contacts.get(s);
            if (c != null)
            {
                if (wm_APICaller.is_empty(c.name) == false)
                    r = c.name;
            }
        }
        return r;
    }

    public String get_addr_display_name(String _addr, String _alternative_name)
    {
        String r = _alternative_name;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_AddrContact c = m_addr_contacts.get(s);
            if (c != null)
            {
                String r0 = c.get_display_name();
                if (wm_APICaller.is_empty(r0) == false)
                    r = r0;
            }
            else if (wm_APICaller.is_empty(_alternative_name) == true)
            {
                String[] name_addr = s.split("@");
                if (name_addr.length > 0)
                    r = name_addr[0];
            }
        }
        return r;
    }

    public String get_addr_full_name_addr(String _addr)
    {
        String r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_AddrContact c = m_addr_contacts.get(s);
            if (c != null)
                r = c.get_display_full_name_addr();
            else
            {
                String display_name = get_addr_display_name(s, null);
                r = display_name + " < " + s + ">";
            }
        }
        return r;
    }

    /**
     * Null or unknown addresses count as not vip.
     */
    public boolean is_addr_vip(String _addr)
    {
        if (_addr == null)
            return false;
        String s = _addr.toLowerCase();
        wm_AddrContact c = m_addr_contacts.get(s);
        boolean r = false;
        if (c != null)
        {
            if (c.vip == true)
                r = true;
        }
        return r;
    }

    /**
     * The contact object is captured before queuing. In the task, the map and store entries are
     * removed by address even when no in-memory contact existed, then the list is resorted and the
     * event posted.
     */
    public void remove_addr(String _addr)
    {
        if (_addr != null)
        {
            final String s = _addr.toLowerCase();
            final wm_AddrContact c = m_addr_contacts.get(s);

            final String final_addr = s;
            wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                @Override
                public void run() {
                    if (c != null)
                        m_all_addr_contacts.remove(c);
                    m_addr_contacts.remove(final_addr);
                    wm_MailStore.shared_store().remove_contact_addr(final_addr);
                    resort_addrs();
                }
            });
        }
    }

    /**
     * Matches the lowercased input as a substring of each contact's display name or address. It
     * skips addresses in _except_list, compared exactly as stored. Entries whose lowercased full
     * name-and-address text repeats are dropped, so identical-looking rows appear once. Results
     * keep the sorted list order, and the loops walk a copy of the list.
     */
    public ArrayList<wm_AddrContact> get_addr_contacts_by_input(final String _input, final Set<String> _except_list)
    {
        Set<String> added_keys = new HashSet<>();

        ArrayList<wm_AddrContact> r;

        if (wm_APICaller.is_empty(_input) == false)
        {
            String s = _input.toLowerCase();

            r = new ArrayList<>();

            ArrayList<wm_AddrContact> temp_contacts =  new ArrayList<>(m_all_addr_contacts);
            for (wm_AddrContact contact : temp_contacts)
            {
                String k = contact.get_display_full_name_addr().toLowerCase();
                if (contact.get_display_name().toLowerCase().contains(s) ||
                        contact.addr.toLowerCase().contains(s))
                {
                    if (_except_list == null || _except_list.contains(contact.addr) == false)
                    {
                        if (!added_keys.contains(k))
                        {

                            r.add(contact);
                            added_keys.add(k);
                        }
                    }
                }
            }
        }
        else
        {
            // With empty input and a non-empty exclusion list, all contacts except the excluded
            // are returned, with the same duplicate-text filter.
            if (_except_list != null && _except_list.size() != 0)
            {
                r = new ArrayList<>();

                ArrayList<wm_AddrContact> temp_contacts =  new ArrayList<>(m_all_addr_contacts);
                for (wm_AddrContact contact : temp_contacts)
                {
                    String k = contact.get_display_full_name_addr().toLowerCase();
                    if (_except_list.contains(contact.addr) == false)
                    {
                        if (!added_keys.contains(k))
                        {
                            r.add(contact);
                            added_keys.add(k);
                        }
                    }
                }
            }
            else
                r = new ArrayList<>(m_all_addr_contacts);
        }
        return r;
    }

    /**
     * Addresses in the current sorted order, read from a copy of the list.
     */
    public ArrayList<String> get_all_addrs()
    {
        ArrayList<String> r = new ArrayList<>();

        ArrayList<wm_AddrContact> temp_contacts =  new ArrayList<>(m_all_addr_contacts);
        for (wm_AddrContact c : temp_contacts)
        {
            r.add(c.addr);
        }
        return r;
    }

    /**
     * Keeps only addresses that no IM contact lists among its emails. The lookup uses the address
     * as stored, without lowercasing.
     */
    public ArrayList<String> get_all_addrs_not_in_im()
    {
        ArrayList<String> r = new ArrayList<>();
        ArrayList<wm_AddrContact> temp_contacts =  new ArrayList<>(m_all_addr_contacts);
        for (wm_AddrContact c : temp_contacts)
        {
            if (m_im_addr_contacts.get(c.addr) == null)
                r.add(c.addr);
        }
        return r;
    }




    /**
     * A null _uuids tells listeners the whole IM list may have changed; update_uuid passes a
     * one-element array for a single contact.
     */
    public void updated_uuids(boolean _for_friends, String[] _uuids)
    {
        EventBus.getDefault().post(new wm_ContactsEvent(false, _for_friends, _uuids));
    }


    /**
     * Sorts the mixed IM/phone list under the write lock and posts the IM event for friends after
     * unlocking. Uppercasing before a case-insensitive compare gives the same order as comparing
     * without it.
     */
    public void resort_uuids()
    {
        lock.writeLock().lock();
        Collections.sort(m_all_im_contacts, new Comparator<wm_Contact>() {
            @Override
            public int compare(wm_Contact lhs, wm_Contact rhs) {
                String n1 = lhs.get_display_name().toUpperCase();
                String n2 = rhs.get_display_name().toUpperCase();

                return n1.compareToIgnoreCase(n2);
            }
        });
        lock.writeLock().unlock();
        updated_uuids(true, null);
    }

    /**
     * Adds an IM contact unless the uuid is the own account or already known. _uuid must be
     * non-null. The own-account check runs on the caller's thread; the rest runs in the queued
     * task.
     */
    public void add_uuid(final String _uuid, final String _uid, final String _name_or_alias, final ArrayList<String> _emails, final String _status_msg, final boolean _resort)
    {
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            return;

        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                if (m_uuid_contacts.get(_uuid) == null)
                {
                    // Unknown only when uid and name are empty and _emails is null. Here an empty
                    // but non-null email list still creates a contact, whereas load treats an
                    // empty list as unknown.
                    if (wm_APICaller.is_empty(_uid) == true && wm_APICaller.is_empty(_name_or_alias) == true && _emails == null)
                    {
                        m_unknown_uuid.add(_uuid);
                    }
                    else
                    {
                        String n = _name_or_alias;
                        if (n == null)
                            n = "";

                        wm_IMContact contact = new wm_IMContact();
                        contact.uuid = _uuid;
                        contact.uid = _uid;
                        contact.name = n;
                        // The email list is copied, so later changes to the caller's list do not
                        // reach the contact.
                        if (_emails != null)
                            contact.emails = new ArrayList<>(_emails);
                        contact.status_msg = _status_msg;
                        if (_emails != null && _emails.size() > 0)
                        {
                            // The email index is updated before the write lock is taken; only the
                            // list and uuid map change under it.
                            for (String email : _emails)
                                m_im_addr_contacts.put(email, contact);
                        }
                        lock.writeLock().lock();
                        m_all_im_contacts.add(contact);
                        m_uuid_contacts.put(contact.uuid, contact);
                        lock.writeLock().unlock();

                        // A null name is persisted as "", matching the in-memory contact.
                        wm_MailStore.shared_store().save_im_contact_uuid(_uuid, _uid, n, _emails, _status_msg);

                        if (_resort)
                            resort_uuids();
                    }
                }
            }
        });
    }

    /**
     * For a new uuid this delegates to add_uuid, which queues a second task, so the insert happens
     * after this task finishes. For a known uuid it replaces uid, name, emails and status in place
     * and persists them. It drops the contact back to unknown when all identifying data is gone.
     */
    public void add_or_update_uuid(final String _uuid, final String _uid, final String _name_or_alias, final ArrayList<String> _emails, final String _status_msg, final boolean _resort)
    {
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            return;

        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                wm_IMContact contact = m_uuid_contacts.get(_uuid);
                if (contact == null)
                    add_uuid(_uuid, _uid, _name_or_alias, _emails, _status_msg, _resort);
                else
                {
                    contact.uid = _uid;
                    // The name is taken as given, so null is possible here, unlike add_uuid, which
                    // turns null into "".
                    contact.name = _name_or_alias;
                    // Old emails are removed from the email index first, so an email the contact
                    // no longer lists stops resolving to it.
                    if (contact.emails != null)
                    {
                        for (String email : contact.emails)
                        {
                            m_im_addr_contacts.remove(email);
                        }
                    }
                    if (_emails != null && _emails.size() > 0)
                    {
                        // Stores the caller's list itself rather than a copy; an empty list is
                        // stored as null.
                        contact.emails = _emails;
                        for (String email : _emails)
                            m_im_addr_contacts.put(email, contact);
                    }
                    else
                        contact.emails = null;
                    contact.status_msg = _status_msg;

                    wm_MailStore.shared_store().save_im_contact_uuid(_uuid, _uid, _name_or_alias, _emails, _status_msg);

                    // The store row is written before this check, so a contact dropped to unknown
                    // still has its emptied data persisted.
                    if (wm_APICaller.is_empty(_uid) == true && wm_APICaller.is_empty(_name_or_alias) == true && _emails == null)
                    {
                        lock.writeLock().lock();
                        m_all_im_contacts.remove(contact);
                        m_uuid_contacts.remove(_uuid);
                        lock.writeLock().unlock();
                        m_unknown_uuid.add(_uuid);
                    }
                    if (_resort)
                        resort_uuids();
                }
            }
        });
    }

    /**
     * Returns null for an unknown uuid or a contact without a recorded picture hash.
     */
    public String get_uuid_picture_md5(String _uuid)
    {
        String r = null;
        wm_IMContact c = m_uuid_contacts.get(_uuid);
        if (c != null)
            r = c.picture_md5;
        return r;
    }

    public String get_uuid_display_name(String _uuid)
    {
        String r = null;
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            r = wm_IMAccount.shared_account().get_name();
        else if (_uuid.equals(wm_IMMgr.SYSTEM_UUID))
            r = wm_Application.get_context().getResources().getString(R.string.system_name);
        else
        {
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
            {
                r = c.get_display_name();
                if (wm_APICaller.is_empty(r) == true)
                {
                    if (c.emails != null && c.emails.size() > 0)
                    {
                        String first_email = null;
                        for (String email : c.emails)
                        {
                            // first_email keeps the first non-empty email, independent of which
                            // address contacts exist.
                            if (wm_APICaller.is_empty(first_email))
                                first_email = email;

                            wm_AddrContact cc = m_addr_contacts.get(email);
                            if (cc == null)
                                continue ;

                            r = cc.get_display_name();
                            if (wm_APICaller.is_empty(r) == false)
                                break;

                        }
                        if (wm_APICaller.is_empty(r) == true)
                        {
                            if (first_email != null)
                            {
                                String[] name_addr = first_email.split("@");
                                if (name_addr != null && name_addr.length > 0)
                                    r = name_addr[0];
                            }
                        }
                    }
                }
            }
            if (r == null)
                r = "";
        }
        return r;
    }

    public String get_uuid_name(String _uuid)
    {
        String r = null;
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            r = wm_IMAccount.shared_account().get_name();
        else if (_uuid.equals(wm_IMMgr.SYSTEM_UUID))
            r = wm_Application.get_context().getResources().getString(R.string.system_name);
        else
        {
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
            {
                r = c.get_name_or_uid();
                if (wm_APICaller.is_empty(r) == true)
                {
                    if (c.emails != null && c.emails.size() > 0)
                    {
                        for (String email : c.emails)
                        {
                            wm_AddrContact cc = m_addr_contacts.get(email);
                            if (cc != null)
                            {
                                r = cc.get_name_or_addr_name();
                                if (wm_APICaller.is_empty(r) == false)
                                    break;
                            }
                            else
                            {
                                r = get_addr_display_name(email, null);
                            }
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Raw alias, or null for an unknown uuid.
     */
    public String get_uuid_alias(String _uuid)
    {
        String r = null;
        wm_IMContact c = m_uuid_contacts.get(_uuid);
        if (c != null)
            r = c.alias;
        return r;
    }

    /**
     * An unknown uuid gives "", but a known contact's status_msg can still be null.
     */
    public String get_uuid_status_msg(String _uuid)
    {
        String s;
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            s = wm_IMAccount.shared_account().get_status_msg();
        else
        {
            s = "";
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
                s = c.status_msg;
        }
        return s;
    }

    /**
     * Picture chain: own avatar, then the system image decoded on each call, then the contact's
     * picture, then the first picture found among its emails' address contacts. Next is a
     * 108-pixel letter image of the display name, coloured from the first email for unregistered
     * contacts with emails and from the uuid otherwise. Last is the default user image. A null
     * uuid skips the first two checks; the map lookup then finds nothing, so it also gets the
     * default image.
     */
    public Bitmap get_uuid_picture(String _uuid, boolean _big)
    {
        Bitmap r;
        if (_uuid != null && _uuid.equals(wm_IMAccount.shared_account().uuid))
            r = wm_IMAccount.shared_account().get_avatar(_big);
        else if (_uuid != null && _uuid.equals(wm_IMMgr.SYSTEM_UUID))
            r = BitmapFactory.decodeResource(wm_Application.get_context().getResources(), R.mipmap.system);
        else
        {
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
            {
                r = c.get_picture(_big);
                if (r == null)
                {
                    if (c.emails != null && c.emails.size() > 0)
                    {
                        for (String email : c.emails)
                        {
                            wm_AddrContact cc = m_addr_contacts.get(email);
                            if (cc != null)
                            {
                                r = cc.get_picture(_big);
                                if (r != null)
                                    break;
                            }
                        }
                    }
                }
                if (r == null)
                {
                    if (c.is_registered() == false && c.emails != null && c.emails.size() > 0)
                        r = wm_ImageUtils.image_by_letter(get_uuid_display_name(_uuid), 108, wm_ImageUtils.get_color_for_a_name(c.emails.get(0)));
                    else
                        r = wm_ImageUtils.image_by_letter(get_uuid_display_name(_uuid), 108, wm_ImageUtils.get_color_for_a_name(c.uuid));
                }
                if (r == null)
                {
                    Drawable d = wm_Application.get_context().getResources().getDrawable(R.mipmap.user);
                    r = ((BitmapDrawable)d).getBitmap();
                }
            }
            else
            {
                Drawable d = wm_Application.get_context().getResources().getDrawable(R.mipmap.user);
                r = ((BitmapDrawable)d).getBitmap();
            }
        }
        return r;
    }

    /**
     * Only registered contacts expose their uid; unregistered and unknown ones give null. The
     * system uuid maps to a fixed uid.
     */
    public String get_uuid_uid(String _uuid)
    {
        String uid;
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            uid = wm_IMAccount.shared_account().uid;
        else if (_uuid.equals(wm_IMMgr.SYSTEM_UUID))
            uid = "mera";
        else
        {
            uid = null;
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
            {
                if (c.is_registered())
                    uid = c.uid;
            }
        }
        return uid;
    }

    /**
     * The system uuid is never reported unknown, even if it was added to the set.
     */
    public boolean is_unknown_uuid(String _uuid)
    {
        if (_uuid.equals(wm_IMMgr.SYSTEM_UUID))
            return false;
        else
            return m_unknown_uuid.contains(_uuid);
    }

    /**
     * Returns the contact's own list object, not a copy, or null for an unknown uuid.
     */
    public ArrayList<String> get_uuid_emails(String _uuid)
    {
        ArrayList<String> r = null;
        wm_IMContact c = m_uuid_contacts.get(_uuid);
        if (c != null)
            r = c.emails;
        return r;
    }

    public String get_search_string()
    {
        return "";
    }
    public String get_uuid_search_string(String _uuid)
    {
        String r = "";
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
        {
            r = wm_IMAccount.shared_account().get_name();
            if (wm_APICaller.is_empty(wm_IMAccount.shared_account().uid) == false)
                r += "|" + wm_IMAccount.shared_account().uid;
            r = r.toLowerCase();
        }
        else
        {
            wm_IMContact c = m_uuid_contacts.get(_uuid);
            if (c != null)
            {
                if (wm_APICaller.is_empty(c.alias) == false)
                    r += "|" + c.alias;
                if (wm_APICaller.is_empty(c.name) == false)
                    r += "|" + c.name;
                if (c.is_registered())
                    r += "|" + c.uid;
                if (c.emails != null && c.emails.size() > 0)
                {
                    for (String email : c.emails)
                        r += "|" + email;
                }
            }
            r = r.toLowerCase();
        }
        return r;
    }




    /**
     * Stores a new picture for a known uuid; unknown uuids are ignored on the caller's thread. The
     * picture hash is set only when data is given, using the supplied value or one computed from
     * the data. The event names just this uuid and carries the friend flag.
     */
    public void update_uuid(String _uuid, final byte[] _picture_data, final String _md5)
    {
        final wm_IMContact contact = m_uuid_contacts.get(_uuid);
        if (contact != null)
        {
            final String _uuid_local = _uuid;
            wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                @Override
                public void run() {
                    if (_picture_data != null)
                    {
                        if (_md5 != null)
                        {
                            contact.picture_md5 = _md5;
                        }
                        else
                        {
                            contact.picture_md5 = wm_APICaller.md5_data(_picture_data);
                        }
                    }
                    // Only friends keep the list picture in memory
                    boolean is_friend = wm_IMFriends.shared_friends().is_friend(_uuid_local);
                    if (is_friend)
                            contact.list_pic = wm_MailStore.shared_store().save_im_contact_uuid(_uuid_local, _picture_data, _md5, true);
                    else
                    {
                        wm_MailStore.shared_store().save_im_contact_uuid(_uuid_local, _picture_data, _md5, true);
                        contact.list_pic = null;
                    }

                    String[] uuids = new String[1];
                    uuids[0] = _uuid_local;
                    updated_uuids(is_friend, uuids);
                }
            });
        }
    }

    /**
     * Renames a known contact only when the new name is non-empty and differs from the current
     * one. The check runs on the caller's thread and the change in the queued task.
     */
    public void update_uuid(String _uuid, final String _name, final boolean _resort)
    {
          final wm_IMContact contact = m_uuid_contacts.get(_uuid);
          if (contact == null)
              return ;

            if (wm_APICaller.is_empty(_name) == false)
            {
                if (wm_APICaller.is_empty(contact.name) || !contact.name.equals(_name))
                {
                    final String _uuid_local = _uuid;
                    wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                        @Override
                        public void run() {
                            contact.name = _name;
                            wm_MailStore.shared_store().save_im_contact_uuid(_uuid_local, _name);
                            if (_resort)
                                resort_uuids();
                        }
                    });
                }
            }
    }

    /**
     * A non-empty alias is cut to its first 24 characters, so a 30-character alias keeps 24. An
     * empty or null alias clears it in memory and in the store.
     */
    public void update_uuid_alias(String _uuid, final String _alias, final boolean _resort)
    {
          final wm_IMContact contact = m_uuid_contacts.get(_uuid);
          if (contact != null)
          {
              final String _uuid_local = _uuid;
              wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                  @Override
                  public void run() {
                      if (wm_APICaller.is_empty(_alias) == false)
                      {
                          String alias = _alias;
                          if (alias.length() > 24)
                              alias = alias.substring(0, 24);
                          contact.alias = alias;
                          wm_MailStore.shared_store().save_im_contact_alias_uuid(_uuid_local, alias);
                      }
                      else
                      {
                          contact.alias = null;
                          wm_MailStore.shared_store().save_im_contact_alias_uuid(_uuid_local, null);
                      }
                      if (_resort)
                          resort_uuids();
                  }
              });
          }
    }

    /**
     * A non-empty status is cut to its first 140 characters; empty clears it. No event is posted,
     * so listeners learn of it only from a later update.
     */
    public void update_uuid_status_msg(String _uuid, final String _status_msg)
    {
          final wm_IMContact contact = m_uuid_contacts.get(_uuid);
          if (contact != null)
          {
              final String _uuid_local = _uuid;
              wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                  @Override
                  public void run() {
                      if (wm_APICaller.is_empty(_status_msg) == false)
                      {
                          String status_msg = _status_msg;
                          if (status_msg.length() > 140)
                              status_msg = status_msg.substring(0, 140);
                          contact.status_msg = status_msg;
                          wm_MailStore.shared_store().save_im_contact_status_msg_uuid(_uuid_local, status_msg);
                      }
                      else
                      {
                          contact.status_msg = null;
                          wm_MailStore.shared_store().save_im_contact_status_msg_uuid(_uuid_local, null);
                      }
                  }
              });
          }
    }

    /**
     * The own account counts as existing even though it is never in the uuid map. _uuid must be
     * non-null.
     */
    public boolean is_exists_uuid(String _uuid)
    {
        if (_uuid.equals(wm_IMAccount.shared_account().uuid))
            return true;
        if (m_uuid_contacts.get(_uuid) != null)
            return true;
        return false;
    }

    /**
     * Removes the contact from the list, the uuid map and, for each of its emails, the email
     * index, all under one write-lock hold. It then deletes the store row and resorts, which posts
     * the IM event.
     */
    public void remove_uuid(final String _uuid)
    {
        if (_uuid != null)
        {
            final String _uuid_local = _uuid;
            wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                @Override
                public void run() {
                    lock.writeLock().lock();
                    wm_IMContact c = m_uuid_contacts.get(_uuid_local);
                    if (c != null)
                    {
                        m_all_im_contacts.remove(c);
                    }
                    m_uuid_contacts.remove(_uuid_local);
                    if (c != null && c.emails != null && c.emails.size() > 0)
                    {
                        for (String addr : c.emails)
                            m_im_addr_contacts.remove(addr);
                    }
                    lock.writeLock().unlock();

                    wm_MailStore.shared_store().remove_im_contact_uuid(_uuid_local);

                    resort_uuids();
                }
            });
        }
    }

    /**
     * Walks the list under the read lock and skips phone contacts, returning uuids in display-name
     * order.
     */
    public ArrayList<String> get_all_uuids()
    {
        lock.readLock().lock();
        ArrayList<String> r = new ArrayList<>();
        for (wm_Contact c : m_all_im_contacts)
        {
            if (c instanceof wm_IMContact)
                r.add(((wm_IMContact)c).uuid);
        }
        lock.readLock().unlock();

        return r;
    }

    /**
     * A shallow copy of the mixed IM/phone list, taken without the lock.
     */
    public ArrayList<wm_Contact> get_all_contacts()
    {
        return new ArrayList<>(m_all_im_contacts);
    }







    /**
     * _addr must be non-null here; get_im_uuid_by_addr gives the same answer with a null check.
     */
    public String get_uuid_by_addr(String _addr)
    {
        String r = null;
        String s = _addr.toLowerCase();
        wm_IMContact c = m_im_addr_contacts.get(s);
        if (c != null)
            r = c.uuid;
        return r;
    }

    /**
     * Prefers the IM contact's resolved display name, then the address contact's display name,
     * then the address's local part.
     */
    public String get_im_name_by_addr(String _addr)
    {
        String r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_IMContact c = m_im_addr_contacts.get(s);
            if (c != null)
                r = get_uuid_display_name(c.uuid);
            else
            {
                wm_AddrContact a = m_addr_contacts.get(s);
                if (a != null)
                    r = a.get_display_name();
                else
                {
                    r = get_addr_display_name(s, null);
                }
            }
        }
        return r;
    }

    /**
     * Chain: IM contact picture, address contact picture, and for registered IM contacts a letter
     * image of the display name coloured from the uuid. The last step is a letter image of the
     * address. A null address returns null.
     */
    public Bitmap get_im_picture_by_addr(String _addr, boolean _big)
    {
        Bitmap r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_IMContact c = m_im_addr_contacts.get(s);
            if (c != null)
            {
                r = c.get_picture(_big);
            }
            if (r == null)
            {
                wm_AddrContact cc = m_addr_contacts.get(s);
                if (cc != null)
                    r = cc.get_picture(_big);
            }
            if (r == null)
            {
                if (c != null && c.is_registered())
                    r = wm_ImageUtils.image_by_letter(c.get_display_name(), 108, wm_ImageUtils.get_color_for_a_name(c.uuid));
            }
            if (r == null)
                r = wm_ImageUtils.image_by_letter(s, 108, wm_ImageUtils.get_color_for_a_name(s));
        }

        return r;
    }

    /**
     * Returns the IM contact's own email list. When there is none, or it is empty, a new
     * one-element list holding the lowercased address is returned, so only a null input gives
     * null.
     */
    public ArrayList<String> get_im_emails_by_addr(String _addr)
    {
        ArrayList<String> r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_IMContact c = m_im_addr_contacts.get(s);
            if (c != null)
                r = c.emails;
            if (r == null || r.size() == 0)
            {
                r = new ArrayList<>();
                r.add(s);
            }
        }
        return r;
    }

    public String get_im_uuid_by_addr(String _addr)
    {
        String r = null;
        if (_addr != null)
        {
            String s = _addr.toLowerCase();
            wm_IMContact c = m_im_addr_contacts.get(s);
            if (c != null)
                r = c.uuid;
        }
        return r;
    }




    public void try_get_addr_picture(String _addr)
    {
        wm_AddrContact c = m_addr_contacts.get(_addr);
        if (c != null && c.list_pic == null && c.pic_tried == false)
        {
        }
    }

    public void try_get_addr_picture()
    {


        Set<String> addrs = new HashSet<>();
        ArrayList<wm_AddrContact> temp_contacts =  new ArrayList<>(m_all_addr_contacts);
        for (wm_AddrContact c : temp_contacts)
        {


            if (c.list_pic != null)
                continue;
            if (c.pic_tried)
                continue;

            addrs.add(c.addr);
            if (addrs.size() >= 30)
                break;
        }

        if (addrs.size() > 0)
        {
        }
    }




    /**
     * Both steps run in the queued task: the store is cleared, then load rebuilds from the
     * now-empty store, recreating the support contact and posting events.
     */
    public void clear_all()
    {
        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                wm_MailStore.shared_store().clear_contacts();
                load();
            }
        });
    }

    /**
     * Adds a phone contact if its number is not yet in the map; the check runs on the caller's
     * thread. A null name is stored as "". The contact joins the mixed IM list without the write
     * lock, and _resort decides whether the list is resorted and the event posted.
     */
    public void add_phone(final String _phone, final String _name, final String _type, final boolean _resort)
    {
        if (m_phone_contacts.get(_phone) == null)
        {
            final String n;
            if (_name == null)
                n = "";
            else
                n = _name;
            final wm_PhoneContact contact = new wm_PhoneContact();
            contact.phone = _phone;
            contact.name = n;
            contact.type = _type;

            wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
                @Override
                public void run() {
                    m_all_im_contacts.add(contact);
                    m_phone_contacts.put(contact.phone, contact);

                    wm_MailStore.shared_store().save_phone_contact(_phone, n, _type);

                    if (_resort)
                        resort_uuids();
                }
            });
        }
    }

    /**
     * Decodes the data first and saves it only if it decodes to a bitmap. Decoding exceptions are
     * swallowed, so undecodable data or an unknown number leaves the contact untouched. The event
     * is posted only when _update is set.
     */
    public void update_phone(final String _phone, final byte[] _picture_data, final boolean _update)
    {
        wm_GCD.dispatch_async(CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                wm_PhoneContact contact = m_phone_contacts.get(_phone);
                if (contact != null)
                {
                    Bitmap picture = null;
                    try
                    {
                        picture = wm_ImageUtils.image_from_data(_picture_data);
                    }
                    catch (Exception e)
                    {}
                    if (picture != null)
                    {
                        contact.list_pic = wm_MailStore.shared_store().save_phone_contact(_phone, _picture_data);
                        if (_update)
                            updated_uuids(true, null);
                    }
                }
            }
        });
    }

    /**
     * Exact-key lookup; the number must match the stored form character for character.
     */
    public wm_PhoneContact get_phone_contact(String _phone)
    {
        return m_phone_contacts.get(_phone);
    }

    /**
     * A copy of the map's values, in HashMap order rather than sorted.
     */
    public ArrayList<wm_PhoneContact> get_all_phone_contacts()
    {
        return new ArrayList<wm_PhoneContact>(m_phone_contacts.values());
    }

}
