/*
 * Shows a dialog that asks the user to answer a group verification, with optional prompt text, and
 * sends the trimmed answer to the server for a session. The result goes to the caller's block on
 * the main queue. The shared instance keeps the session id and context from the latest
 * proc_session() call, and send_request() reads them when Send is pressed. Cancel only dismisses
 * the dialog and never calls the block. An empty answer shows a toast and reports false without
 * any request.
 */
package im.mera.meraim_android.Classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import im.mera.meraim_android.R;

import static im.mera.meraim_android.Classes.wm_APICaller.is_empty;
import static im.mera.meraim_android.Classes.wm_GCD.dispatch_async;
import static im.mera.meraim_android.Classes.wm_GCD.dispatch_get_main_queue;

public class wm_VerificationProc {

    public interface wm_VerificationProcBlock {
        void VerificationBlock(boolean succ);
    }

    static wm_VerificationProc __shared_proc = null;

    public static wm_VerificationProc shared_proc()
    {
        if (__shared_proc == null)
            __shared_proc = new wm_VerificationProc();
        return __shared_proc;
    }
    /**
     * Replaced on every proc_session() call; send_request() uses whichever value is held when Send
     * is clicked.
     */
    private String m_cur_session_id;
    /**
     * Used later for the toasts, the progress dialog and the keyboard service, after
     * proc_session() has returned.
     */
    Context m_context;

    public void proc_session(String _session_id, String _verification, Context _context,
                             final wm_VerificationProcBlock _block)
    {
        m_cur_session_id = _session_id;
        m_context = _context;

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(_context.getResources().getString(R.string.group_verification));
        if (!is_empty(_verification))
            builder.setMessage(_verification);

        final EditText input = new EditText(_context);
        // Adds 20 dp of left and right inset around the input. For example, at a density of 2.0
        // this is 40 px.
        int m_l = dip2px(_context, 20);
        builder.setView(input, m_l, 0, m_l, 0);

        builder.setPositiveButton(_context.getResources().getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send_request(input.getText().toString(), _block);
                    }
                });
        builder.setNegativeButton(_context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers showing the keyboard until the view's queued work has run, rather
                // than calling it inside the focus callback.
                input.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputMethodManager=(InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        input.requestFocus();

        builder.show();
    }

    /**
     * Rounds to the nearest pixel. For example, 20 dp at a density of 1.5 gives 30 + 0.5, which
     * truncates to 30. A null context yields 0.
     */
    protected int dip2px(Context context, float dpValue) {
        int _ret = 0;
        if (context != null)
        {
            final float scale = context.getResources().getDisplayMetrics().density;
            _ret = (int) (dpValue * scale + 0.5f);
        }
        return _ret;
    }

    private void send_request(String _input_text,final wm_VerificationProcBlock _block)
    {
        // A null input, or one made only of whitespace, becomes empty and takes the no-request
        // branch.
        String _answer = _input_text;
        if (_answer != null)
        {
            _answer = _answer.trim();
        }

        if (is_empty(_answer)) {
            // Reports false to the block after the toast, so the caller learns that nothing was
            // sent.
            dispatch_async(dispatch_get_main_queue(), new Runnable() {
                public void run() {
                    Toast.makeText(m_context, m_context.getResources().getString(R.string.require_answer),
                            Toast.LENGTH_SHORT).show();
                    if (_block != null)
                        _block.VerificationBlock(false);
                }
            });
        } else {
            final ProgressDialog mDialog = new ProgressDialog(m_context);
            // The user cannot dismiss the spinner, so it stays until the server callback closes
            // it.
            mDialog.setCancelable(false);
            mDialog.show();
            wm_APICaller.shared_caller().send_verification_answer(m_cur_session_id, _answer,
                    new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(final boolean succ) {
                    // The API callback hops to the main queue before it touches the dialog, the
                    // toasts or the block.
                    dispatch_async(dispatch_get_main_queue(), new Runnable() {
                        public void run() {
                            mDialog.dismiss();
                            if (succ)
                                Toast.makeText(m_context, m_context.getResources().getString(R.string.answer_sent),
                                        Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(m_context, m_context.getResources().getString(R.string.general_err),
                                        Toast.LENGTH_SHORT).show();
                            // The block receives the server's result.
                            if (_block != null)
                                _block.VerificationBlock(succ);
                        }
                    });
                }
            });
        }
    }
}
