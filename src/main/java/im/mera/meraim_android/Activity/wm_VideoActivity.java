/*
 * Plays a video full width under its title. The "video" bundle extra holds "title" (shown in the
 * action bar) and "video_url": a full address is played as it is, a bare file name is looked up
 * among the app's assets, copied to the cache folder (a VideoView cannot read assets) and played
 * from there. When the named video is not shipped the screen shows the title and nothing plays.
 */
package im.mera.meraim_android.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import im.mera.meraim_android.Classes.wm_GCD;

import im.mera.meraim_android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class wm_VideoActivity extends wm_BaseActivity {

    private VideoView m_video_view;
    private String m_title;
    private String m_video_url;

    @Override
    protected int get_layout_id() {
        return R.layout.wm_activity_video;
    }

    @Override
    protected void init_view(Bundle savedInstanceState) {
        m_video_view = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(m_video_view);
        m_video_view.setMediaController(controller);
    }

    @Override
    protected void load_data() {
        Bundle bundle = getIntent().getBundleExtra("video");
        if (bundle != null) {
            m_title = bundle.getString("title");
            m_video_url = bundle.getString("video_url");
        }
        if (m_video_url == null) {
            m_video_view.setVisibility(View.GONE);
        } else if (m_video_url.contains("://")) {
            play(Uri.parse(m_video_url));
        } else {
            final String name = m_video_url;
            wm_GCD.dispatch_async(null, new Runnable() {
                @Override
                public void run() {
                    final File file = copy_asset(name);
                    wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (file == null) {
                                m_video_view.setVisibility(View.GONE);
                            } else {
                                play(Uri.fromFile(file));
                            }
                        }
                    });
                }
            });
        }
    }

    private void play(Uri _uri) {
        m_video_view.setVideoURI(_uri);
        m_video_view.start();
    }

    /**
     * Copies the asset of that name to the cache folder once; null when the app has no such asset.
     */
    private File copy_asset(String _name) {
        File file = new File(getCacheDir(), _name);
        if (file.exists() && file.length() > 0) {
            return file;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open(_name);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            file.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void set_activity_title() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(m_title == null ? "" : m_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish_activity(this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        m_video_view.stopPlayback();
        super.onDestroy();
    }
}
