package im.mera.meraim_android.Classes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import im.mera.meraim_android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class wm_QRProcess
{
    static wm_QRProcess __shared_process = null;
    /**
     * Hands the scanned text to the dialog, which keeps its own copy, so a second scan before the
     * dialog is answered does not change the URL that it opens.
     */
    private String m_cur_url;
    /**
     * Created on the first call and reused on every later call.
     */
    public static wm_QRProcess shared_process()
    {
        if(__shared_process == null)
            __shared_process = new wm_QRProcess();
        return __shared_process;
    }
    public void process(String _qr_string, final Activity _context)
    {
        // A null string does nothing.
        if(_qr_string != null)
        {
            // mera://COMMAND/TOKEN
            // http(s)://<production domain>/COMMAND/TOKEN
            if(_qr_string.startsWith("mera://"))
            {
                String u = _qr_string.substring(7);
                if(u != null)
                {
                    String[] u_comp = u.split("/");
                    if(u_comp != null && u_comp.length == 2)
                    {
                        String command = u_comp[0];
                        String token = u_comp[1];
                        wm_MeraCmdProcess.process_command(command, token, "qr", _context, null);
                    }
                }
            }
            else if(_qr_string.startsWith("http://") || _qr_string.startsWith("https://"))
            {
                try
                {
                    // A URL whose host is not the production domain, or whose path does not match
                    // below, falls through to the dialog. A URISyntaxException ends processing
                    // with nothing shown.
                    URI url = new URI(_qr_string);
                    if(url.getHost() != null && url.getHost().equals(wm_alpha.production_domain()) &&
                            url.getPath() != null && url.getPath().startsWith("/"))
                    {
                        // For the path /u/abc, the leading slash is cut and the rest is split into
                        // [u, abc]; prepending / gives [/, u, abc], the three-part shape the
                        // checks below test. A bare / path gives [/, empty] and so reaches the
                        // dialog.
                        String []r = url.getPath().substring(1).split("/");
                        if(r.length > 0)
                        {
                            ArrayList<String> pathComponents = new ArrayList<String>();
                            for (int i = 0; i < r.length; i++)
                            {
                                pathComponents.add(r[i]);
                            }
                            pathComponents.add(0,"/");
                            // Only m, u and g are accepted, each with exactly one token segment;
                            // /m/abc/def has four parts and goes to the dialog.
                            if(pathComponents.size() == 3 &&
                                    pathComponents.get(0).equals("/") &&
                                    pathComponents.get(1).equals("m"))
                            {
                                wm_MeraCmdProcess.process_command("m", pathComponents.get(2), "qr",  _context, null);
                                return;
                            }
                            if(pathComponents.size() == 3 &&
                                    pathComponents.get(0).equals("/") &&
                                    pathComponents.get(1).equals("u"))
                            {
                                wm_MeraCmdProcess.process_command("u", pathComponents.get(2), "qr",  _context, null);
                                return;
                            }
                            if(pathComponents.size() == 3 &&
                                    pathComponents.get(0).equals("/") &&
                                    pathComponents.get(1).equals("g"))
                            {
                                wm_MeraCmdProcess.process_command("g", pathComponents.get(2), "qr",  _context, null);
                                return;
                            }
                        }
                    }
                    // The text is stored in the field and read back when the runnable runs on the
                    // main queue.
                    m_cur_url = _qr_string;
                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The button listeners capture this local, so OK opens the same text
                            // the dialog shows.
                            final String url = m_cur_url;
                            // The dialog is built inside the main-queue runnable, with the passed
                            // Activity as its context.
                            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                            builder.setTitle(_context.getResources().getString(R.string.open_url));
                            builder.setMessage(url);

                            builder.setPositiveButton(_context.getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            _context.startActivity(browserIntent);
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setNegativeButton(_context.getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                        }
                                    });

                            builder.show();
                        }
                    });
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Text that is not a URL is still offered for opening. Uri.parse accepts it, but
                // an ACTION_VIEW intent may find no handler; then the text is only shown.
                m_cur_url = _qr_string;
                wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final String url = m_cur_url;
                        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                        // Uses the qr_info title instead of open_url, so plain scanned text is
                        // labelled differently from a web link.
                        builder.setTitle(_context.getResources().getString(R.string.qr_info));
                        builder.setMessage(url);

                        builder.setPositiveButton(_context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        try {
                                            _context.startActivity(browserIntent);
                                        } catch (ActivityNotFoundException e) {
                                            // no app opens this text: it stays only shown
                                        }
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton(_context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });

                        builder.show();
                    }
                });
            }
        }
    }
}
