/*
 * Imports the device's phone contacts into the shared contacts store, at most once every seven
 * days per account. The load time is stored in seconds before the scan starts. The scan runs as a
 * dispatched task. It walks every contact, then every phone row of that contact. Each number that
 * has a normalized form and a non-empty display name is added with a localized type label, and the
 * contact photo is attached to it when one exists.
 */
package im.mera.meraim_android.ContactsArch;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_FileDownloader;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;

import java.io.InputStream;
import java.util.Date;

import static im.mera.meraim_android.Classes.wm_APICaller.is_empty;
import static im.mera.meraim_android.Classes.wm_GCD.dispatch_async;

public class wm_AndroidContacts extends wm_Contacts_Getter {

    public void get_contacts() {
        boolean need_load = true;
        // Seconds since the epoch; 0 or less counts as never loaded.
        long last_load_date = wm_MailStore.shared_store().load_info_long(wm_IMAccount.shared_account().uuid, "last_load_phone_contacts");
        if (last_load_date > 0) {
            long load_date = new Date().getTime() / 1000;
            // Seven days is 604800 seconds. For example, a load 3600 seconds ago skips this call,
            // while one 700000 seconds ago reloads.
            if (load_date - last_load_date < 7 * 24 * 3600)
                need_load = false;
        }
        if (need_load) {
            // Saved before the scan runs, so another call made during the scan, or after a failed
            // scan, is still skipped for seven days.
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, String.valueOf((new Date()).getTime() / 1000), "last_load_phone_contacts");
            dispatch_async(null, new Runnable() {
                public void run() {
                    Context context = wm_Application.get_context();
                    ContentResolver cr = context.getContentResolver();
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                            null, null, null, null);
                    if (cur != null) {
                        while (cur.moveToNext()) {
                            String contact_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            // Runs one phone query per contact, filtered by that contact's id.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_id,
                                    null, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    String phone_number = pCur.getString(
                                            pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                                    // Rows without a normalized number are skipped.
                                    if (phone_number == null)
                                        continue;
                                    String name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    // Rows without a display name are skipped entirely, including
                                    // the photo step.
                                    if (!is_empty(name)) {
                                        int phone_type_id = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                        // Turns the phone type id into the platform's localized
                                        // label string, for example the label for a mobile number.
                                        String phone_type_name = context.getResources().getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phone_type_id));
                                        wm_Contacts.shared_contacts().add_phone(phone_number, name, phone_type_name, false);
                                        // Any failure while reading the photo is swallowed; the
                                        // number stays added without a picture. The same contact
                                        // photo is read again for each of its numbers.
                                        try {
                                            InputStream contact_pic_input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact_id)), true);
                                            if (contact_pic_input != null) {
                                                byte[] contact_pic = wm_FileDownloader.get_bytes_from_input_stream(contact_pic_input);
                                                if (contact_pic != null)
                                                    wm_Contacts.shared_contacts().update_phone(phone_number, contact_pic, false);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                pCur.close();
                            }
                        }
                        cur.close();
                        // Listeners are notified and the upload sent only once after the whole
                        // scan, and only when the contacts query returned a cursor: on the contacts
                        // queue, behind the contacts added above.
                        dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
                            public void run() {
                                wm_Contacts.shared_contacts().updated_uuids(true, null);
                                wm_APICaller.shared_caller().put_contacts();
                            }
                        });
                    }
                }
            });
        }
    }
}
