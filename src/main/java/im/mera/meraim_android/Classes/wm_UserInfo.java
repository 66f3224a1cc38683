/*
 * Keeps the current account's group-guide progress as four step flags plus a flag that records
 * whether completion was already reported to the server. refresh() loads these from the mail store
 * under the account uuid. The shared instance calls it once when it is built, so the flags reflect
 * the account at that time or at the last refresh(). Each step's done method sets its flag, stores
 * "1" under that step's key and runs check_all_group_guide_done(). That check reports the group
 * guide once, when all four flags are set. The contacts-upload flag is never cached and goes
 * straight to the store.
 */
package im.mera.meraim_android.Classes;

import im.mera.meraim_android.IMArch.wm_IMAccount;

import static im.mera.meraim_android.Classes.wm_APICaller.is_empty;

public class wm_UserInfo {
    /**
     * Created on the first shared_userinfo() call and reused afterwards.
     */
    static wm_UserInfo __shared_userinfo = null;

    public static wm_UserInfo shared_userinfo() {
        if (__shared_userinfo == null)
            __shared_userinfo = new wm_UserInfo();
        return __shared_userinfo;
    }

    /**
     * When true, check_all_group_guide_done() does nothing, so the server report is not repeated;
     * it is loaded from and saved under the "sync_guide_group" key.
     */
    private boolean m_sync_group_guide;
    public boolean guide_new_group_1;
    public boolean guide_new_group_2;
    public boolean guide_new_group_3;
    public boolean guide_new_group_4;


    public wm_UserInfo() {
        refresh();
    }

    /**
     * With no account uuid, the fields keep their current values, which are all false on first
     * construction.
     */
    public void refresh() {
        if (wm_IMAccount.shared_account().uuid != null) {
            String uuid = wm_IMAccount.shared_account().uuid;
            m_sync_group_guide = wm_MailStore.shared_store().load_info_boolean(uuid, "sync_guide_group");
            guide_new_group_1 = wm_MailStore.shared_store().load_info_boolean(uuid, "guide_new_group_id");
            guide_new_group_2 = wm_MailStore.shared_store().load_info_boolean(uuid, "guide_new_group_name");
            guide_new_group_3 = wm_MailStore.shared_store().load_info_boolean(uuid, "guide_chat_detail");
            guide_new_group_4 = wm_MailStore.shared_store().load_info_boolean(uuid, "guide_create_groups");
        }
    }

    /**
     * The steps run in order: report to the server, store the flag, then set it in memory. The
     * stored flag stops a later refresh() from reporting again.
     */
    public void check_all_group_guide_done()
    {
        if (!m_sync_group_guide)
        {
            if (guide_new_group_1 && guide_new_group_2 && guide_new_group_3 && guide_new_group_4)
            {
                wm_APICaller.shared_caller().user_guide_done("group");
                wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "sync_guide_group");
                m_sync_group_guide = true;
            }
        }
    }

    /**
     * Does nothing without an account uuid. The three methods that follow do the same for their
     * own flag and key.
     */
    public void guide_new_group_1_done()
    {
        if (wm_IMAccount.shared_account().uuid != null) {
            guide_new_group_1 = true;
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "guide_new_group_id");
            check_all_group_guide_done();
        }
    }

    public void guide_new_group_2_done()
    {
        if (wm_IMAccount.shared_account().uuid != null) {
            guide_new_group_2 = true;
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "guide_new_group_name");
            check_all_group_guide_done();
        }
    }

    public void guide_new_group_3_done()
    {
        if (wm_IMAccount.shared_account().uuid != null) {
            guide_new_group_3 = true;
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "guide_chat_detail");
            check_all_group_guide_done();
        }
    }

    public void guide_new_group_4_done()
    {
        if (wm_IMAccount.shared_account().uuid != null) {
            guide_new_group_4 = true;
            wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "guide_create_groups");
            check_all_group_guide_done();
        }
    }

    /**
     * Writes all five keys for the given uuid, whether or not it is the current account, and does
     * not call the server. The in-memory flags change only when the given uuid equals the current,
     * non-empty account uuid.
     */
    public void all_group_guides_done(String _uuid)
    {
        wm_MailStore.shared_store().save_info(_uuid, "1", "guide_new_group_id");
        wm_MailStore.shared_store().save_info(_uuid, "1", "guide_new_group_name");
        wm_MailStore.shared_store().save_info(_uuid, "1", "guide_chat_detail");
        wm_MailStore.shared_store().save_info(_uuid, "1", "guide_create_groups");
        wm_MailStore.shared_store().save_info(_uuid, "1", "sync_guide_group");
        if (!is_empty(wm_IMAccount.shared_account().uuid) && _uuid.equals(wm_IMAccount.shared_account().uuid))
        {
            guide_new_group_1 = true;
            guide_new_group_2 = true;
            guide_new_group_3 = true;
            guide_new_group_4 = true;
            m_sync_group_guide = true;
        }
    }

    /**
     * Stored under the current account uuid and read back by is_put_contacts_done() under the same
     * key.
     */
    public void put_contacts_done()
    {
        wm_MailStore.shared_store().save_info(wm_IMAccount.shared_account().uuid, "1", "uploaded_contacts");
    }

    public boolean is_put_contacts_done()
    {
        return wm_MailStore.shared_store().load_info_boolean(wm_IMAccount.shared_account().uuid, "uploaded_contacts");
    }

}
