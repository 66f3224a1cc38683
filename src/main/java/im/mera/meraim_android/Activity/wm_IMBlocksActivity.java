/*
 * Lists the contacts that the friends store reports as blocked, shown only when an account uuid is
 * present. load_data rebuilds the uuid list in place and either attaches the adapter or notifies
 * it, and onRestart repeats this on return. Each row reads the display name, ID and picture from
 * the contacts store by uuid. Tapping a row opens the contact card for that uuid.
 */
package im.mera.meraim_android.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_TextView;

import java.util.ArrayList;

public class wm_IMBlocksActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener
{
	private ListView m_block_listview;
	private LayoutInflater m_inflater;
	private wm_BlockAdapter m_adapter;
	private ArrayList<String> m_blocks;
	private wm_TextView m_hint;

	@Override
	protected void init_view(Bundle savedInstanceState)
	{
		m_block_listview = (ListView)findViewById(R.id.block_listview);
		assert m_block_listview != null;
		m_block_listview.setOnItemClickListener(this);

		m_hint = (wm_TextView)findViewById(R.id.hint);
		m_inflater = getLayoutInflater();
	}

	@Override
	protected void load_data()
	{
		// The same list instance is reused, so the adapter, which reads m_blocks directly, always
		// sees the current contents.
		if(m_blocks != null)
		{
			m_blocks.clear();
		}
		else
		{
			m_blocks = new ArrayList<>();
		}

		// Without an account uuid the list stays empty and the hint is shown.
		if(!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid))
		{
			ArrayList<String> all_uuids = wm_Contacts.shared_contacts().get_all_uuids();

			// Every contact uuid is checked one by one, and only those the friends store marks as
			// blocked are kept, in contact-store order.
			for (String uuid : all_uuids)
			{
				boolean blocked = wm_IMFriends.shared_friends().is_blocked(uuid);
				if(blocked)
				{
					m_blocks.add(uuid);
				}
			}
		}

		// m_blocks is never null here, so the hint depends only on whether the list is empty.
		if(m_blocks == null || m_blocks.size() == 0)
		{
			m_hint.setVisibility(View.VISIBLE);
		}
		else
		{
			m_hint.setVisibility(View.GONE);
		}

		// The first load attaches the adapter, and later loads only notify it of the changed list.
		if(m_adapter == null)
		{
			m_adapter = new wm_BlockAdapter();
			m_block_listview.setAdapter(m_adapter);
		}
		else
		{
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void set_activity_title()
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(getResources().getString(R.string.blocked));
	}

	@Override
	protected int get_layout_id()
	{
		return R.layout.wm_activity_blocks;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish_activity(this, true);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Skipped if no load has happened yet. Otherwise the list is rebuilt when the screen comes
		// back, since block state may have changed elsewhere.
		if (m_blocks != null && m_adapter != null)
		{
			// must sync
			load_data();
		}
	}

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip the lookups.
	 */
	static class Holder
	{
		ImageView block_image;
		wm_TextView block_title;
		wm_TextView block_mera_id;
	}

	public class wm_BlockAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_blocks != null ? m_blocks.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns no item; rows and clicks look up the uuid in m_blocks by position instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			// A null convertView means a new row is inflated and its holder stored in the tag.
			// Otherwise the stored holder is reused.
			if (convertView == null)
			{
				convertView = m_inflater.inflate(R.layout.wm_layout_blocks_item, null);
				holder = new Holder();

				holder.block_image = (ImageView) convertView.findViewById(R.id.block_image);
				holder.block_title = (wm_TextView) convertView.findViewById(R.id.block_title);
				holder.block_mera_id = (wm_TextView) convertView.findViewById(R.id.block_mera_id);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			if(m_blocks != null)
			{
				String uuid = m_blocks.get(position);

				String display_name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
				// A null or empty name shows the unknown-contact label in gray instead.
				if(display_name == null || display_name.equals(""))
				{
					holder.block_title.setText(getResources().getString(R.string.unknown_contact));
					holder.block_title.setTextColor(getResources().getColor(R.color.font_color_middle_gray));
				}
				else
				{
					holder.block_title.setText(display_name);
					holder.block_title.setTextColor(getResources().getColor(R.color.a2));
				}

				String uid = wm_Contacts.shared_contacts().get_uuid_uid(uuid);
				if(!wm_APICaller.is_empty(uid))
				{
					// Shows the label and the uid joined by one space. An empty uid clears the
					// line so a recycled row keeps no stale ID.
					holder.block_mera_id.setText(getResources().getString(R.string.mera_id) + " " + uid);
					holder.block_mera_id.setTextColor(getResources().getColor(R.color.font_color_deep_gray));
				}
				else
				{
					holder.block_mera_id.setText("");
				}

				Bitmap bitmap = wm_Contacts.shared_contacts().get_uuid_picture(uuid, false);
				holder.block_image.setImageBitmap(bitmap);
			}
			else
			{
				holder.block_title.setText("");
				holder.block_mera_id.setText("");
				holder.block_image.setImageBitmap(null);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(this, wm_ContactCardActivity.class);
		// The uuid is passed under the extra key "m_contact_uuid".
		intent.putExtra("m_contact_uuid", m_blocks.get(position));
		intent_to_activity(this, intent, 0, true);
	}
}
