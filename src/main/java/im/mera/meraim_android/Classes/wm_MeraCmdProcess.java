/*
 * Turns a short command and token into an action: joining a group ("addgroup" or "g"), opening a
 * chat with a user found by uid ("m") or by a prefixed third-party account id ("u"), or handling a
 * notification touch ("s"). The network branches show a non-cancelable progress dialog and call
 * the shared wm_APICaller. They then post to the main queue through wm_GCD, where they dismiss the
 * dialog and either show an error toast or hand the session id to the optional callback. A source
 * of "qr" sets the open_session flag passed along, and any other command does nothing.
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;

import java.util.ArrayList;

public class wm_MeraCmdProcess {

    /**
     * Success callback; the network branches pass it a session id, while the "s" branch passes the
     * original token.
     */
    public static interface wm_CmdProcess_ProcessCmdBlock{
        public void ProcessCmdBlock(String session_id);
    }


    public static void process_command(String _command, String _token, final String _src, final Context _context,
                                       final wm_CmdProcess_ProcessCmdBlock _block){

        // A null command or a null or empty token returns before any dialog appears; this also
        // guarantees that the token has at least one character for the substring in the "u"
        // branch.
        if (_command == null || _token == null || _token.equals(""))
            return;

        if (_command.equals("addgroup") || _command.equals("g")){

            // Non-cancelable so that it stays up for the whole request; the completion below
            // dismisses it before it handles any outcome.
            final ProgressDialog mDialog = new ProgressDialog( _context );
            mDialog.setCancelable(false);
            mDialog.show();

            // The literal comes first in "qr".equals(_src), so a null source gives false instead
            // of throwing.
            final boolean open_session = "qr".equals(_src);

            wm_APICaller.shared_caller().add_to_group(_token, true, open_session, _src,
                    new wm_APICaller.wm_APICaller_AddGroup_CompleteBlock() {
                        @Override
                        public void AddGroup_CompleteBlock(final boolean succ, final boolean expired, final boolean full, final boolean blocked, final boolean need_verification,
                                                           final String verification_msg, final String session_id) {
                            // Dialog dismissal, toasts and the callback are posted to the main
                            // queue so that they run on the UI thread, whatever thread delivers
                            // the completion.
                            wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                public void run() {

                                    mDialog.dismiss();
                                    if (!succ){
                                        String err_msg;
                                        // The checks run in a fixed order: full wins over expired,
                                        // and expired wins over blocked. A response with both full
                                        // and expired set therefore shows only the group-full
                                        // message, and verification is considered only when none
                                        // of the three flags is set.
                                        if (full)
                                            err_msg = wm_Application.get_context().getResources().getString(R.string.qr_group_full);
                                        else if (expired)
                                            err_msg = wm_Application.get_context().getResources().getString(R.string.qr_expired);
                                        else if(blocked)
                                            err_msg = wm_Application.get_context().getResources().getString(R.string.blocked_you);
                                        else {
                                            // When verification is needed, the verification flow
                                            // replaces the error toast, and the callback fires
                                            // only if that flow reports the answer sent.
                                            if (need_verification) {
                                                wm_VerificationProc.shared_proc().proc_session(session_id, verification_msg, _context, new wm_VerificationProc.wm_VerificationProcBlock() {
                                                    @Override
                                                    public void VerificationBlock(boolean succ) {
                                                        if (_block != null && succ)
                                                            _block.ProcessCmdBlock(session_id);
                                                    }
                                                });
                                                // Returning here skips the toast below and leaves
                                                // the outcome to the verification flow.
                                                return;
                                            }
                                            err_msg = wm_Application.get_context().getResources().getString(R.string.qr_addgroup_failed);
                                        }

                                        // The toast uses the application context, not _context.
                                        Toast.makeText(wm_Application.get_context(), err_msg, Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        // On success the callback gets the session id from the
                                        // join response; a null block is allowed and simply
                                        // skipped.
                                        if (_block != null)
                                            _block.ProcessCmdBlock(session_id);
                                    }
                                }
                            } );
                        }
                    });
        }
        else if (_command.equals("m")){
            // For "m" the token is treated as a uid, and open_session is computed the same way as
            // in the group branch.
            final boolean open_session = "qr".equals(_src);

            final ProgressDialog mDialog = new ProgressDialog( _context );
            mDialog.setCancelable(false);
            mDialog.show();

            // Only uuid and succ from the lookup are used; addr, uid and display_name are ignored.
            wm_APICaller.shared_caller().get_uuid_by_uid(_token, new wm_APICaller.wm_APICaller_GetUUID_CompletedBlock() {
                @Override
                public void GetUUID_CompletedBlock(String addr, final String uuid, final String uid, final String display_name, final boolean succ) {
                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                        public void run() {

                            mDialog.dismiss();

                            if (!succ)
                                Toast.makeText(wm_Application.get_context(), wm_Application.get_context().getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                            else{
                                // A successful lookup can still return no uuid; in that case the
                                // unknown-contact toast is shown and no session is created.
                                if (uuid == null || uuid.equals("")){
                                    Toast.makeText(wm_Application.get_context(), wm_Application.get_context().getResources().getString(R.string.unknown_contact), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The dialog is already dismissed by this point, so no progress
                                // indicator is shown during this second request; its completion is
                                // again posted to the main queue.
                                wm_IMMgr.shared_mgr().new_session_from_uuid(uuid, true, open_session, new wm_IMMgr.wm_NewSession_CompleteBlock() {
                                    @Override
                                    public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, boolean new_add, int type, String share_url, String sys_msg, ArrayList<String> send_sms) {
                                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                            public void run() {
                                                if (!succ){
                                                    String err_msg;
                                                    // The error precedence is full first, then empty,
                                                    // then a general error.
                                                    if (full)
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.qr_group_full);
                                                    else if (empty)
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.chat_self);
                                                    else
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.general_err);

                                                    Toast.makeText(wm_Application.get_context(), err_msg, Toast.LENGTH_SHORT).show();
                                                }
                                                else{
                                                    if (_block != null)
                                                        _block.ProcessCmdBlock(session_id);
                                                }
                                            }
                                        } );
                                    }
                                } );
                            }

                        }
                    } );
                }
            });
        }
        else if (_command.equals("u")){
            // The first character picks the provider and the rest is the account id: "fabc" gives
            // prefix "f" and id "abc". A one-character token such as "f" leaves an empty id and
            // returns.
            String pre = _token.substring(0, 1);
            final String account_id = _token.substring(1);

            if (pre == null || account_id == null || account_id.equals(""))
                return;

            // Prefixes f, l, t and g map to facebook, linkedin, twitter and google; any other
            // prefix ends silently, with no dialog or toast.
            if (pre.equals("f"))
                pre = "facebook";
            else if (pre.equals("l"))
                pre = "linkedin";
            else if(pre.equals("t"))
                pre = "twitter";
            else if (pre.equals("g"))
                pre = "google";
            else
                return;

            final boolean open_session = "qr".equals(_src);

            final ProgressDialog mDialog = new ProgressDialog( _context );
            mDialog.setCancelable(false);
            mDialog.show();

            // Looks up the uuid by provider name and account id; only uuid and succ from the
            // result are used.
            wm_APICaller.shared_caller().get_uuid_by_thirdparty(pre, account_id, new wm_APICaller.wm_APICaller_GetUUID_CompletedBlock() {
                @Override
                public void GetUUID_CompletedBlock(String addr, final String uuid, String uid, String display_name, final boolean succ) {
                    wm_GCD.dispatch_async( wm_GCD.dispatch_get_main_queue(), new Runnable() {
                        public void run() {

                            mDialog.dismiss();

                            if (!succ){
                                Toast.makeText(wm_Application.get_context(), wm_Application.get_context().getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // Here emptiness is tested through wm_APICaller.is_empty, unlike
                                // the inline null-or-empty check in the "m" branch.
                                if (wm_APICaller.is_empty(uuid)){
                                    Toast.makeText(wm_Application.get_context(), wm_Application.get_context().getResources().getString(R.string.unknown_contact), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                wm_IMMgr.shared_mgr().new_session_from_uuid(uuid, true, open_session, new wm_IMMgr.wm_NewSession_CompleteBlock() {
                                    @Override
                                    public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, boolean new_add, int type, String share_url, String sys_msg, ArrayList<String> send_sms) {
                                        wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                                            public void run() {
                                                mDialog.dismiss();

                                                if (!succ){
                                                    String err_msg;
                                                    // The error precedence matches the "m" branch: full
                                                    // first, then empty, then a general error.
                                                    if (full)
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.qr_group_full);
                                                    else if (empty)
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.chat_self);
                                                    else
                                                        err_msg = wm_Application.get_context().getResources().getString(R.string.general_err);

                                                    Toast.makeText(wm_Application.get_context(), err_msg, Toast.LENGTH_SHORT).show();
                                                }
                                                else{
                                                    if (_block != null)
                                                        _block.ProcessCmdBlock(session_id);
                                                }
                                            }
                                        } );
                                    }
                                } );
                            }
                        }
                    } );
                }
            });


        }
        else if (_command.equals("s")){
            // A non-null token goes to the notification-touch handler; otherwise the app switches
            // to tab 2.
            if (_token != null)
                wm_IMMgr.shared_mgr().proc_notification_touch(_token);
            else
                wm_IMMgr.shared_mgr().switch_to_tab(2);

            // No dialog or network wait happens here: the callback runs synchronously right after
            // and receives the token itself rather than a session id.
            if (_block != null)
                _block.ProcessCmdBlock(_token);
        }
    }
}
