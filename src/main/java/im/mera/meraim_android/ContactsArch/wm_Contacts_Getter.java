/*
 * Base contact source whose get_contacts() does nothing; subclasses do the loading.
 */
package im.mera.meraim_android.ContactsArch;

public class wm_Contacts_Getter {

    public void get_contacts()
    {

    }


}
