/*
 * Shows a hold-to-record button with two volume-meter images and a label for the time or a tip,
 * and reports the gesture to a delegate. A press starts recording, lifting inside the button stops
 * it, and lifting outside or a cancelled touch cancels it. Moving the finger out shows a "release"
 * hint unless a countdown is running. The recorder pushes time and volume through
 * update_record_time, which posts to record_handler, so the views change on that handler's thread.
 */
package im.mera.meraim_android.Activity.Fragment;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.mera.meraim_android.Classes.wm_Permissions;
import im.mera.meraim_android.R;

public class wm_RecordFragment extends Fragment implements View.OnTouchListener
{
	private ImageView m_img_record;
	private ImageView m_img_left;
	private ImageView m_img_right;
	private TextView m_time;

	/**
	 * True while the finger is outside the button. It stops set_record_time from overwriting the
	 * release hint.
	 */
	private boolean m_touching_out;

	/**
	 * Set by the owner while a countdown is showing. It stops touch moves from replacing the label
	 * with hints.
	 */
	public boolean countdowning;

	/**
	 * May be null; every call checks it first.
	 */
	public wm_RecordFragmentDelegate delegate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.wm_fragment_record, null);
		init(view);
		return view;
	}

	public void init(View rootView)
	{
		m_img_record = (ImageView) rootView.findViewById(R.id.record_bt);
		m_img_record.setOnTouchListener(this);
		m_img_left = (ImageView) rootView.findViewById(R.id.left_record);
		m_img_right = (ImageView) rootView.findViewById(R.id.right_record);
		m_time = (TextView) rootView.findViewById(R.id.countdown);
	}

	/**
	 * Skipped while the fragment is detached. Packs the values under "time", "volume" and
	 * "critical" with what 0, which record_handler unpacks.
	 */
	public void update_record_time(int _time, double _volume, int _critical_level)
	{
		if(getActivity() != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putInt("time", _time);
			bundle.putDouble("volume", _volume);
			bundle.putInt("critical", _critical_level);
			msg.setData(bundle);
			msg.what = 0;
			record_handler.sendMessage(msg);
		}
	}

	/**
	 * Bound to the Looper of the constructing thread. Only what 0 is handled: it updates the label
	 * first, then the meter.
	 */
	public Handler record_handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					int time = msg.getData().getInt("time");
					double volume = msg.getData().getDouble("volume");
					int critical_level = msg.getData().getInt("critical");
					set_record_time(time, critical_level);
					set_volume(volume);
					break;
			}
		};
	};


	/**
	 * Maps the level to one meter frame. For example, 0 gives frame 01, 500 gives 02, 700 gives
	 * 04, 2500 gives 10 and 13000 gives 16. The left and right images always change together.
	 */
	private void set_volume(double _volume)
	{
		if(getActivity() != null)
		{
			if(_volume == 0)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l01);
				m_img_right.setImageResource(R.mipmap.sound_recording_01);
			}
			else if(_volume < 600)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l02);
				m_img_right.setImageResource(R.mipmap.sound_recording_02);
			}
			else if(_volume > 600&&_volume < 1000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l04);
				m_img_right.setImageResource(R.mipmap.sound_recording_04);
			}
			else if(_volume > 1000&&_volume < 1200)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l05);
				m_img_right.setImageResource(R.mipmap.sound_recording_05);
			}
			else if(_volume > 1200&&_volume < 1400)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l06);
				m_img_right.setImageResource(R.mipmap.sound_recording_06);
			}
			else if(_volume > 1400&&_volume < 1600)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l07);
				m_img_right.setImageResource(R.mipmap.sound_recording_07);
			}
			else if(_volume > 1600&&_volume < 1800)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l08);
				m_img_right.setImageResource(R.mipmap.sound_recording_08);
			}
			else if(_volume > 1800&&_volume < 2000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l09);
				m_img_right.setImageResource(R.mipmap.sound_recording_09);
			}
			else if(_volume > 2000&&_volume < 3000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l10);
				m_img_right.setImageResource(R.mipmap.sound_recording_10);
			}
			else if(_volume > 3000&&_volume < 4000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l11);
				m_img_right.setImageResource(R.mipmap.sound_recording_11);
			}
			else if(_volume > 4000&&_volume < 6000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l12);
				m_img_right.setImageResource(R.mipmap.sound_recording_12);
			}
			else if(_volume > 6000&&_volume < 8000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l13);
				m_img_right.setImageResource(R.mipmap.sound_recording_13);
			}
			else if(_volume > 8000&&_volume < 10000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l14);
				m_img_right.setImageResource(R.mipmap.sound_recording_14);
			}
			else if(_volume > 10000&&_volume < 12000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l15);
				m_img_right.setImageResource(R.mipmap.sound_recording_15);
			}
			else if(_volume > 12000)
			{
				m_img_left.setImageResource(R.mipmap.sound_recording_l16);
				m_img_right.setImageResource(R.mipmap.sound_recording_16);
			}
		}
	}

	/**
	 * At level 0 with the finger inside, shows the time at 14sp in the default color with a
	 * double-prime suffix (7 becomes "7''"), and time 0 clears the label. Level 2 shows a large
	 * red bare number (3 becomes "3"). Other levels, or level 0 while the finger is outside, leave
	 * the label as it is.
	 */
	public void set_record_time(int time, int critical_level)
	{
		if(critical_level == 0&&!m_touching_out)
		{
			m_time.setTextSize(14);
			if(getActivity() != null) m_time.setTextColor(getResources().getColor(R.color.a1));
			if(time == 0)
			{
				m_time.setText("");
				return;
			}
			else
			{
				m_time.setText(String.valueOf(time)+ "''");
			}
		}
		else if(critical_level == 2)
		{
			m_time.setTextSize(20);
			m_time.setTextColor(Color.RED);
			m_time.setText(String.valueOf(time));
		}
	}

	/**
	 * Levels 1 and 2 show red and level 0 the default color. Any other value keeps the previous
	 * color but still sets the text.
	 */
	public void set_record_tip(String tip, int critical_level)
	{
		if(getActivity() != null)
		{
			m_time.setTextSize(14);
			if(critical_level == 0)
			{
				m_time.setTextColor(getResources().getColor(R.color.a1));
			}
			else if(critical_level == 1)
			{
				m_time.setTextColor(Color.RED);
			}
			else if(critical_level == 2)
			{
				m_time.setTextColor(Color.RED);
			}
			m_time.setText(tip);
		}
	}

	/**
	 * Returns the label, the meter and the button to their idle state.
	 */
	public void reset_record_volume_and_time()
	{
		if(getActivity() != null)
		{
			m_time.setTextColor(getResources().getColor(R.color.a1));
			m_time.setText("");
			set_volume(0);
			m_img_record.setImageResource(R.mipmap.sound_y);
		}
	}


	/**
	 * Switches the button image before notifying the delegate.
	 */
	public void start_record()
	{
		m_img_record.setImageResource(R.mipmap.sound_n);

		if(delegate != null) delegate.record_start();
	}



	public void hide_record_tip()
	{

		m_time.setText("");

	}


	/**
	 * Without RECORD_AUDIO permission it requests the permission and returns false, so this
	 * gesture is not consumed and the user must press again after granting.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// 判断是否有录音权限
		if (!wm_Permissions.check_permission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
			String permissions[] = { Manifest.permission.RECORD_AUDIO };
			ActivityCompat.requestPermissions(getActivity(), permissions, 0);
			return false;
		}
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Each press starts with the finger counted as inside.
				m_touching_out = false;
				start_record();
				break;
			// Releasing inside the button finishes the recording, and releasing outside or a
			// cancelled touch cancels it. Either way the button and volume images are reset first.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				m_img_record.setImageResource(R.mipmap.sound_y);
				set_volume(0);
				if(event.getAction() == MotionEvent.ACTION_UP && is_touching_view(m_img_record, event))
				{
					if(delegate != null) delegate.record_stop();
				}
				else
				{
					if(delegate != null) delegate.record_cancel();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Acts only when the finger crosses the edge, so the hint is not reset on every
				// move event.
				if(is_touching_view(m_img_record, event))
				{
					if(m_touching_out)
					{
						m_touching_out = false;
						if(!countdowning) hide_record_tip();
					}
				}
				else
				{
					if(!m_touching_out)
					{
						m_touching_out = true;
						if(!countdowning)
						{
							set_record_tip(getResources().getString(R.string.release_finger), 1);
						}

					}
				}
				break;
		}
		// Returning true consumes the down event, which lets the MOVE and UP events of the same
		// gesture reach this listener.
		return true;
	}

	/**
	 * Compares the event's raw coordinates with the view's position in the window. The
	 * inequalities are strict, so a touch on the exact edge counts as outside.
	 */
	public boolean is_touching_view(View view, android.view.MotionEvent event)
	{
		if(view ==null||event ==null)return false;
		int[] leftTop = {0, 0};
		//获取控件当前在窗口中的位置
		view.getLocationInWindow(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		int bottom = top + view.getHeight();
		int right = left + view.getWidth();
		boolean isInView =  null!= event && event.getRawX() > left && event.getRawX() < right
				&& event.getRawY() > top && event.getRawY() < bottom ;
		return isInView;
	}

	/**
	 * Implemented by the owner to start, finish or discard the recording.
	 */
	public interface wm_RecordFragmentDelegate
	{
		void record_start();
		void record_stop();
		void record_cancel();
	}
}
