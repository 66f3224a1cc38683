/*
 * Lets the user pick contacts, either to start a one-to-one chat or to build or grow a group.
 * Contacts from the shared store are filtered by the search box, sorted by name and shown in a
 * list. A "search|" row sits on top and turns typed text into an email, phone or server lookup.
 * Each pick becomes a token button, and every add and remove path keeps m_selected_uuid,
 * m_selected_token and m_selected_status in step, then reloads the list and re-checks the Done
 * button. done() turns the selected keys into a new session, an SMS invite or an add-members
 * request, and returns to the main screen on success.
 */
package im.mera.meraim_android.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_Avatar;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.Classes.wm_MembersChangedEvent;
import im.mera.meraim_android.Classes.wm_UserInfo;
import im.mera.meraim_android.ContactsArch.wm_AndroidContacts;
import im.mera.meraim_android.ContactsArch.wm_Contact;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_ContactsEvent;
import im.mera.meraim_android.ContactsArch.wm_IMContact;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMessage;
import im.mera.meraim_android.IMArch.wm_IMMessage_System;
import im.mera.meraim_android.IMArch.wm_IMMessage_Tip;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.IMArch.wm_IMSession;
import im.mera.meraim_android.R;
import im.mera.meraim_android.UtilsViews.wm_GroupGuidePopupWindow;
import im.mera.meraim_android.UtilsViews.wm_Intent;
import im.mera.meraim_android.UtilsViews.wm_SearchEditText;
import im.mera.meraim_android.UtilsViews.wm_TextView;
import im.mera.meraim_android.UtilsViews.wm_TokenButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

//group: when init, we have an unchangable number of existing people that needs to be excluded from the selection
public class wm_ContactsSelectorActivity extends wm_BaseActivity implements AdapterView.OnItemClickListener, TextWatcher, wm_TokenButton.wm_TokenButton_Delegate, TextView.OnEditorActionListener
{
	/**
	 * Request code that ties the READ_CONTACTS request in get_phone_contacts to its answer in
	 * onRequestPermissionsResult.
	 */
	private static int READ_CONTACTS_PERMISSION_REQUEST_CODE = 250;

	private wm_SearchEditText m_input_edittext;
	private ListView m_result_listview;
	/**
	 * Rows backing the list view; the adapter holds this same list object, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private ArrayList<wm_select_model> m_list;
	/**
	 * Lowercased search text from search_q, or null when the box is empty; load_contacts keeps
	 * only contacts whose search string contains it.
	 */
	private String m_filter; //substring
	private MenuItem m_done;
	/**
	 * Selected keys carrying a type prefix such as "uuid|", "email|" or "phone|"; done() strips
	 * only "uuid|" before sending.
	 */
	private Set<String> m_selected_uuid;
	private boolean m_for_group;
	/**
	 * True when building a new group, false when adding members to m_session.
	 */
	private boolean m_new_group;
	/**
	 * Group picture bytes from the intent; done() generates one when this is null.
	 */
	private byte[] m_avatar_data;
	/**
	 * Session handed over through wm_Intent; its members are hidden from the list and counted
	 * against m_max_allowed.
	 */
	private wm_IMSession m_session; //the existing session
	/**
	 * 1 for a single chat; for groups the stored "group_max" value, or 100 when that value is
	 * missing, zero or negative.
	 */
	private int m_max_allowed;
	private wm_ContactsSelectorAdapter m_adapter;

	private HorizontalScrollView m_token_layout;
	private ViewGroup m_selected_view;
	private ArrayList<wm_TokenButton> m_selected_token = new ArrayList<>();
	/**
	 * Keys of tokens added through list taps; every remove path drops the key here as well.
	 */
	private Set<String> m_selected_status = new HashSet<>();

	/**
	 * Binds the search box, list and token strip, routes taps, text changes and the IME search key
	 * back to this activity, and subscribes to EventBus so contact events can reload the list;
	 * onDestroy unregisters.
	 */
	protected void init_view(Bundle savedInstanceState)
	{
		m_input_edittext = (wm_SearchEditText)findViewById(R.id.search_text);
		m_result_listview = (ListView)findViewById(R.id.select_listview);
		m_token_layout = (HorizontalScrollView)findViewById(R.id.token_layout);
		m_selected_view = (ViewGroup)findViewById(R.id.email_layout);

		m_result_listview.setOnItemClickListener(this);
		m_input_edittext.addTextChangedListener(this);
		m_input_edittext.setOnEditorActionListener(this);

		EventBus.getDefault().register(this);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wm_input_menu, menu);
		// Kept so update_done_button_status can toggle it; it starts disabled until a valid
		// selection exists.
		m_done = menu.findItem(R.id.action_done);
		m_done.setEnabled(false);
		m_done.setTitle(getResources().getString(R.string.status_done));
		return true;
	}

	@Subscribe //contact sync events
	public void onEvent(wm_ContactsEvent e)
	{
		// Only events that are not for email contacts reload the list, and the reload is posted to
		// the main queue because load_contacts changes the adapter's data and views.
		if (!e.for_email_contacts)
		{
			wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
			{
				public void run()
				{
					load_contacts();
				}
			});
		}
	}

	//read phone contacts
	public void get_phone_contacts()
	{
		// Check Permissions Now
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
		{
			// When the permission is missing, loading waits for onRequestPermissionsResult;
			// otherwise phone contacts load right away.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, READ_CONTACTS_PERMISSION_REQUEST_CODE);
		}
		else
		{
			load_phone_contacts();
		}
	}

	private void load_phone_contacts()
	{
		wm_AndroidContacts contacts = new wm_AndroidContacts();
		contacts.get_contacts();
	}

	/**
	 * A denied or cancelled request (empty grantResults) leaves phone contacts unloaded with no
	 * message; only a grant for this request code loads them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,	@NonNull int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (requestCode == READ_CONTACTS_PERMISSION_REQUEST_CODE && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			// permission was granted, yay!
			load_phone_contacts();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregister from EventBus
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish_activity(this, true);
				break;

			case R.id.action_done: //create group chat by selected users
				done();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the mode flags and the session from the intent and the static hand-off, works out the
	 * member limit, then builds the first list.
	 */
	protected void load_data()
	{
		get_phone_contacts();

		Intent it = getIntent();
		m_for_group = it.getBooleanExtra("for_group", false);
		m_new_group = it.getBooleanExtra("new_group", false); //no means add_member
		m_avatar_data = it.getByteArrayExtra("avatar_data");
		// The session is taken from the static wm_Intent hand-off before wm_Intent.reset() runs;
		// it may be null, and load_contacts and apply_search allow for that.
		m_session = wm_Intent.im_session;
		wm_Intent.reset();

		if (!m_for_group)
		{
			m_max_allowed = 1;
		}
		else
		{
			// Example: a stored "50" gives 50, while an empty value, "0" or "-5" all end as 100. A
			// non-numeric value makes Integer.valueOf throw NumberFormatException.
			String group_max_str = wm_MailStore.shared_store().load_info("", "group_max");
			if (wm_APICaller.is_empty(group_max_str))
			{
				m_max_allowed = 0;
			}
			else
			{
				m_max_allowed = Integer.valueOf(group_max_str);
			}
			if (m_max_allowed <= 0)
			{
				m_max_allowed = 100;
			}
		}

		// The selection set and the row list are created here, so load_contacts must not run
		// before load_data.
		m_selected_uuid = new HashSet<>();

		m_list = new ArrayList<>();
		load_contacts();
	}

	/**
	 * Shows the new-group guide popup at most once, and only when building a new group, then
	 * records it through guide_new_group_1_done. Every regain of focus also refreshes the Done
	 * button.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		//inital guide activity
		if (m_for_group && m_new_group && hasFocus && !wm_UserInfo.shared_userinfo().guide_new_group_1)
		{
			final wm_GroupGuidePopupWindow popupWindow = new wm_GroupGuidePopupWindow(this, wm_GroupGuidePopupWindow.WM_USERGUIDETYPE_GROUP1);

			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// The popup is shifted left by half the screen width and up by half the search box
			// height from the box's anchor point.
			popupWindow.showAsDropDown(m_input_edittext, -(display.getWidth() / 2), -(m_input_edittext.getHeight() / 2));

			wm_UserInfo.shared_userinfo().guide_new_group_1_done();
		}

		if (hasFocus)
		{
			update_done_button_status();
		}
	}

	/**
	 * Rebuilds m_list from all contacts. An IM contact is skipped when it is the own account,
	 * already in m_session or not a friend, while other contacts pass. The filter is then applied,
	 * the list is sorted by display name, a search row goes on top, and each row's check mark is
	 * recomputed from m_selected_uuid.
	 */
	private void load_contacts()
	{
		m_list.clear();

		Set<String> added = new HashSet<>();
		added.add("info@messenger.example");

		ArrayList<wm_Contact> all_uuids = wm_Contacts.shared_contacts().get_all_contacts();
		for (wm_Contact i : all_uuids)
		{
			if (i instanceof wm_IMContact)
			{
				String uuid = ((wm_IMContact)i).uuid;

				// The own account is compared only when its uuid is known.
				if ((wm_IMAccount.shared_account().uuid != null) && uuid.equals(wm_IMAccount.shared_account().uuid)) continue; //by itself, quiet
				if ((m_session != null) && m_session.members.contains(uuid)) continue;

				if (!wm_IMFriends.shared_friends().is_friend(uuid)) continue;
			}

			String k = i.get_search_string();

			// m_filter is lowercase and contains() is case-sensitive, so it matches only the
			// lowercase parts of a search string; a contact with a null search string is dropped
			// whenever a filter is set.
			if (m_filter != null)
			{
				if ((k == null) || (m_filter == null) || !k.contains(m_filter))
				{
					continue;
				}
			}

			wm_select_model select_model = new wm_select_model();
			select_model.set_checked(false);
			select_model.set_object(i);

			m_list.add(select_model);
		}

		//sort all by name
		Collections.sort(m_list, new Comparator<wm_select_model>()
		{
			@Override
			public int compare(wm_select_model attr1, wm_select_model attr2)
			{
				wm_Contact aa = (wm_Contact)attr1.get_object();
				wm_Contact bb = (wm_Contact)attr2.get_object();

				// Names are lowercased and then compared ignoring case, so "bob" and "Bob" tie and
				// keep their fetch order, because Collections.sort is stable.
				String n1 = aa.get_display_name().toLowerCase();
				String n2 = bb.get_display_name().toLowerCase();

				return n1.compareToIgnoreCase(n2);
			}
		});

		// Added after sorting so the row stays first: typing "ann" puts a row holding "search|ann"
		// at index 0, which the adapter draws as the search row and a tap sends to apply_search.
		if (!wm_APICaller.is_empty(m_filter)) //show search by uid
		{
			wm_select_model select_model = new wm_select_model();
			select_model.set_checked(false);
			select_model.set_object("search|" + m_filter);
			m_list.add(0, select_model);
		}

		// Rows start unchecked and stay that way when nothing is selected, since the inner loop
		// then never runs. Otherwise a contact row is checked when its get_key() equals a selected
		// key; keys that don't match set false until a match breaks out of the loop.
		for (wm_select_model i : m_list)
		{
			Object o = i.get_object();

			for (String s : m_selected_uuid)
			{
				if ((o instanceof wm_Contact) && (((wm_Contact)o).get_key().equals(s)))
				{
					i.set_checked(true);
					break;
				}
				else if ((o instanceof String) && ((String)o).equals(s))
				{
					i.set_checked(true);
					break;
				}
				else
				{
					i.set_checked(false);
				}
			}
		}

		// The first call creates the adapter over m_list; later calls only notify it, which works
		// because m_list is the same object that was cleared and refilled.
		reload_data();
	}

	private void reload_data()
	{
		if (m_adapter == null)
		{
			m_adapter = new wm_ContactsSelectorAdapter(this, m_list);
			m_result_listview.setAdapter(m_adapter);
		}
		else
		{
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lowercases non-empty text into m_filter or clears it for empty text, then rebuilds the list;
	 * it runs on every edit through onTextChanged.
	 */
	private void search_q(String _q)
	{
		if (!wm_APICaller.is_empty(_q))
		{
			m_filter = _q.toLowerCase();
		}
		else
		{
			m_filter = null;
		}
		load_contacts();
	}

	/**
	 * Handles a tap on a row: a contact whose key already has a token is deselected, a search row
	 * goes to apply_search, and an unselected contact gets a new token through
	 * layout_selected_view.
	 */
	private void select_uuid_or_addr(wm_select_model _select_model)
	{
		hide_keyboard();

		//1.get uuid or addr
		Object uuid_or_addr_obj = _select_model.get_object();
		// Stays null for the "search|" string row, since only contacts have a key; that sends the
		// tap to the search branch below.
		String uuid_or_addr = null;
		if (uuid_or_addr_obj instanceof wm_Contact)
		{
			uuid_or_addr = ((wm_Contact)uuid_or_addr_obj).get_key();
		}

		//2.check if is already in the list
		boolean need_layout = false;

		if (uuid_or_addr != null)
		{
			for (wm_TokenButton i : m_selected_token)
			{
				// Only existing tokens are checked here; a key already in m_selected_uuid without
				// a matching token is handled in step 6.
				if (i.uuid.equals(uuid_or_addr))
				{
					need_layout = true;
					break;
				}
			}
		}

		//3.deal with existing
		if (need_layout)
		{
			remove_selected_view(uuid_or_addr);
		}
		else
		{
			//4.layout
			wm_TokenButton token = null;

			if ((uuid_or_addr_obj instanceof String) && ((String)uuid_or_addr_obj).startsWith("search|"))
			{
				// Seven is the length of "search|", so for "search|ann" the text passed on is
				// "ann".
				String txt = ((String)uuid_or_addr_obj).substring(7);
				apply_search(txt, m_input_edittext);
			}
			else if (uuid_or_addr != null)
			{
				//   5.need to check if is selected
				if (!m_selected_uuid.contains(uuid_or_addr))
				{
					if (uuid_or_addr_obj instanceof wm_IMContact)
					{
						String uuid = ((wm_IMContact)uuid_or_addr_obj).uuid;

						Bitmap p = wm_Contacts.shared_contacts().get_uuid_picture(uuid, false);
						String name = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);

						String uid = wm_Contacts.shared_contacts().get_uuid_uid(uuid);
						// The token's shown id is the uid when there is one, else the contact's
						// first email; with neither it stays null.
						if (uid == null) //fall back to the first email
						{
							ArrayList<String> emails = wm_Contacts.shared_contacts().get_uuid_emails(uuid);
							if ((emails != null) && (emails.size() > 0))
							{
								uid = emails.get(0);
							}
						}
						// IM tokens are keyed "uuid|" plus the uuid, the same form that done()
						// later strips back to the bare uuid.
						token = new wm_TokenButton(this, name, "uuid|" + uuid, uid, p, this);
					}
					else if (uuid_or_addr_obj instanceof wm_PhoneContact)
					{
						wm_PhoneContact c = (wm_PhoneContact)uuid_or_addr_obj;
						Bitmap p = c.get_picture(false);
						String n = c.get_display_name();
						// Phone tokens use the contact's own key and show its phone number.
						token = new wm_TokenButton(this, n, c.get_key(), c.phone, p, this);
					}

					layout_selected_view(token, uuid_or_addr);
				}
				else //   6.already selected, remove it
				{
					remove_selected_view(uuid_or_addr); //this also update the list if necessary
				}
			}
		}
	}

	/**
	 * Turns typed text into a selection. A valid email or phone is added locally under an "email|"
	 * or "phone|" key, and other non-empty text is looked up on the server as a uid. Null or empty
	 * text returns true without doing anything, and handled input returns false; the callers shown
	 * ignore the result.
	 */
	private boolean apply_search(String _search_str, EditText _search_field)
	{
		hide_keyboard();
		//if is email, check if existed, or create
		if (_search_str == null)
		{
			return true;
		} //go ahead
		else if (wm_MailStore.shared_store().is_valid_email(_search_str))
		{
			// Clearing the box fires onTextChanged, which resets the filter and reloads the list
			// before the token is added.
			_search_field.setText(null);
			//check if is existed in this contact list
			boolean found = false;
			for (wm_TokenButton i : m_selected_token)
			{
				if ((i.uuid != null) && i.uuid.equals("email|" + _search_str))
				{
					found = true;
					break;
				}
			}

			// In add-member mode, an address already in the session counts as found, so no token
			// is made; in new-group mode existing members are not checked here.
			if (!m_new_group && (m_session != null) && m_session.members.contains("email|" + _search_str))
			{
				found = true;
			}

			if (!found)
			{
				//create bubble
				String n = wm_Contacts.shared_contacts().get_im_name_by_addr(_search_str); //in contact?
				Bitmap p = wm_Contacts.shared_contacts().get_im_picture_by_addr(_search_str, false);
				final wm_TokenButton this_token = new wm_TokenButton(this, n, _search_str, p, this);

				m_selected_token.add(this_token);
				m_selected_uuid.add("email|" + _search_str);
				// The size is at least one right after the add, so the strip is always shown here.
				if (m_selected_uuid.size() > 0)
				{
					m_token_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					m_token_layout.setVisibility(View.GONE);
				}
				if (m_adapter != null)
				{
					m_adapter.notifyDataSetChanged();
				}

				m_selected_view.addView(this_token);
				// Posted with a delay so the token just added has been laid out;
				// fullScroll(FOCUS_RIGHT) then brings the newest token into view. The email and
				// phone branches wait 1000 ms, the other paths 100 ms.
				m_token_layout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						m_token_layout.requestLayout();
						m_token_layout.invalidate();
						m_token_layout.fullScroll(View.FOCUS_RIGHT);
					}
				}, 1000);
			}
			// Clearing the filter and reloading updates the check marks for the new key and drops
			// the search row.
			m_filter = null;
			load_contacts(); //to clean up
			update_done_button_status();
			return false;
		}
		else if (wm_MailStore.shared_store().is_valid_phone(_search_str))
		{
			_search_field.setText(null);
			//check if is existed in this contact list
			String p1 = wm_MailStore.shared_store().formatted_phone(_search_str);
			boolean found = false;
			for (wm_TokenButton i : m_selected_token)
			{
				if ((i.uuid != null) && i.uuid.equals("phone|" + p1))
				{
					found = true;
					break;
				}
			}

			if (!m_new_group && (m_session != null) && m_session.members.contains("phone|" + p1))
			{
				found = true;
			}

			if (!found)
			{
				String n = p1;
				Bitmap p = null;

				// A known phone contact supplies its name and picture; otherwise the formatted
				// number and the default user image are used.
				wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(p1);
				if (c != null)
				{
					n = c.get_display_name();
					p = c.get_picture(false);
				}
				else
				{
					p = ((BitmapDrawable)wm_Application.get_context().getResources().getDrawable(R.mipmap.user)).getBitmap();
				}

				final wm_TokenButton this_token = new wm_TokenButton(this, n, "phone|" + p1, p1, p, this);

				m_selected_token.add(this_token);
				m_selected_uuid.add("phone|" + p1);
				if (m_selected_uuid.size() > 0)
				{
					m_token_layout.setVisibility(View.VISIBLE);
				}
				else
				{
					m_token_layout.setVisibility(View.GONE);
				}
				if (m_adapter != null)
				{
					m_adapter.notifyDataSetChanged();
				}

				m_selected_view.addView(this_token);
				m_token_layout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						m_token_layout.requestLayout();
						m_token_layout.invalidate();
						m_token_layout.fullScroll(View.FOCUS_RIGHT);
					}
				}, 1000);
			}
			m_filter = null;
			load_contacts(); //to clean up
			update_done_button_status();
			return false;
		}
		else if (!_search_str.equals(""))
		{
			//2.not an email, could be an uid/mera_id (including phone?), or name searched
			//3.searched uuid and add selected to the list
			//4.add user into the selected
			final ProgressDialog mDialog = new ProgressDialog(this);
			// The dialog can't be cancelled and is dismissed on the UI thread in every branch of
			// the callback, so the screen stays blocked until the lookup answers.
			mDialog.setCancelable(false);
			mDialog.show();

			final String final_search_str = _search_str;
			wm_APICaller.shared_caller().get_uuid_by_uid(_search_str, new wm_APICaller.wm_APICaller_GetUUID_CompletedBlock()
			{
				@Override
				public void GetUUID_CompletedBlock(String addr, final String uuid, final String uid, String display_name, final boolean succ)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							mDialog.dismiss();

							// There are three outcomes. Success without a uuid means no such user.
							// Success with a uuid that is already a member in add-member mode, or
							// that is in m_selected_uuid, shows the existing-member toast. Failure
							// shows the general error.
							if (succ)
							{
								if (wm_APICaller.is_empty(uuid)) //no matched user
								{
									//tip
									Toast.makeText(wm_ContactsSelectorActivity.this, getResources().getString(R.string.unknown_contact), Toast.LENGTH_SHORT).show();
								}
								else if ((!m_new_group && (m_session != null) && m_session.members.contains(uuid)) || //add member, candidate is already a member
										(m_selected_uuid.contains("uuid|" + uuid)))
								{
									String result = String.format(getResources().getString(R.string.existing_member), final_search_str);
									Toast.makeText(wm_ContactsSelectorActivity.this, result, Toast.LENGTH_SHORT).show();
								}
								else
								{
									//add to the selected
									m_input_edittext.setText(null); //clear the search inputbox
									m_filter = null;

									String n = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
									Bitmap p = wm_Contacts.shared_contacts().get_uuid_picture(uuid, false);
									final wm_TokenButton this_token = new wm_TokenButton(wm_ContactsSelectorActivity.this, n, "uuid|" + uuid, uid, p, wm_ContactsSelectorActivity.this);

									m_selected_token.add(this_token);
									// Stored with the "uuid|" prefix, like tokens picked from the
									// list.
									m_selected_uuid.add("uuid|" + uuid);
									if (m_selected_uuid.size() > 0)
									{
										m_token_layout.setVisibility(View.VISIBLE);
									}
									else
									{
										m_token_layout.setVisibility(View.GONE);
									}
									if (m_adapter != null)
									{
										m_adapter.notifyDataSetChanged();
									}

									m_selected_view.addView(this_token);
									m_token_layout.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											m_token_layout.requestLayout();
											m_token_layout.invalidate();
											m_token_layout.fullScroll(View.FOCUS_RIGHT);
										}
									}, 100);

									load_contacts(); //to clean up
									update_done_button_status();
								}
							}
							else
							{
								Toast.makeText(wm_ContactsSelectorActivity.this, getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});

			return false;
		}

		return true;
	}

	/**
	 * Removes every token whose uuid equals the key, along with that key in both sets, then hides
	 * the strip if nothing is left, reloads the list and re-checks Done.
	 */
	private void remove_selected_view(String uuid_or_addr)
	{
		// A copy is iterated because m_selected_token changes inside the loop; removing from the
		// list being walked would throw ConcurrentModificationException.
		ArrayList<wm_TokenButton> r = new ArrayList<>();
		r.addAll(m_selected_token);
		for (wm_TokenButton i : r)
		{
			if (i.uuid.equals(uuid_or_addr))
			{
				m_selected_status.remove(uuid_or_addr);
				m_selected_uuid.remove(uuid_or_addr);
				m_selected_view.removeView(i);
				m_selected_token.remove(i);
			}
		}

		if (m_selected_uuid.size() > 0)
		{
			m_token_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			m_token_layout.setVisibility(View.GONE);
		}

		load_contacts(); //to clean up

		m_token_layout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_token_layout.requestLayout();
				m_token_layout.invalidate();
				m_token_layout.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);

		update_done_button_status();
	}

	/**
	 * Same as remove_selected_view but matches tokens on addr_or_uid; the matched string is also
	 * what gets removed from both sets.
	 */
	private void remove_selected_view_by_uuid_or_addr(String uuid_or_addr)
	{
		ArrayList<wm_TokenButton> r = new ArrayList<>();
		r.addAll(m_selected_token);
		for (wm_TokenButton i : r)
		{
			if (i.addr_or_uid.equals(uuid_or_addr))
			{
				m_selected_status.remove(uuid_or_addr);
				m_selected_uuid.remove(uuid_or_addr);
				m_selected_view.removeView(i);
				m_selected_token.remove(i);
			}
		}

		if (m_selected_uuid.size() > 0)
		{
			m_token_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			m_token_layout.setVisibility(View.GONE);
		}

		load_contacts(); //to clean up

		m_token_layout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_token_layout.requestLayout();
				m_token_layout.invalidate();
				m_token_layout.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);

		update_done_button_status();
	}

	/**
	 * Registers a new token for a key. The key goes into both sets before the list reload so its
	 * row shows as checked, and the view is added to the strip afterwards.
	 */
	private void layout_selected_view(wm_TokenButton _token, String uuid_or_addr)
	{
		m_selected_status.add(uuid_or_addr);
		//reset and reload
		m_input_edittext.setText("");

		m_selected_token.add(_token);
		m_selected_uuid.add(uuid_or_addr);

		if (m_selected_uuid.size() > 0)
		{
			m_token_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			m_token_layout.setVisibility(View.GONE);
		}
		//reload
		load_contacts();

		m_selected_view.addView(_token);
		m_token_layout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_token_layout.requestLayout();
				m_token_layout.invalidate();
				m_token_layout.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);

		update_done_button_status();
	}

	/**
	 * In group mode, Done is enabled while tokens plus existing members stay within m_max_allowed,
	 * and this mode relies on m_session being set. In single mode, exactly one token enables Done
	 * and starts done() at once, so a single pick opens the chat without a tap on Done.
	 */
	private void update_done_button_status()
	{
		if (m_for_group)
		{
			// Example: with a limit of 100, 98 members and 3 tokens give 101, so Done is disabled
			// and the title shows (101/100).
			m_done.setEnabled(((m_selected_token.size() + m_session.members.size()) > m_max_allowed) ? false : true);
			update_title_for_group();
		}
		else
		{
			m_done.setEnabled(((m_selected_token.size() > 0) && (m_selected_token.size() <= m_max_allowed)) ? true : false);
			if (m_done.isEnabled())
			{
				done(); //let's go directly
			}
		}
	}

	/**
	 * Builds the key list from m_selected_uuid and then, by mode, creates a group, adds members to
	 * m_session, or opens a one-to-one chat by email, phone or uuid. Each branch shows a dialog
	 * that can't be cancelled and that its callback dismisses on the UI thread.
	 */
	private void done()
	{
		ArrayList<String> list = new ArrayList<>();

		// Only the "uuid|" prefix is stripped: {"uuid|ab", "phone|555"} becomes ["ab",
		// "phone|555"], in the set's iteration order.
		for (String i : m_selected_uuid)
		{
			if (i.startsWith("uuid|"))
			{
				list.add(i.substring(5));
			}
			else
			{
				list.add(i);
			}
		}

		if (m_for_group)
		{
			final ProgressDialog mDialog = new ProgressDialog(this);
			mDialog.setCancelable(false);
			mDialog.show();

			if (m_new_group)
			{
				if (m_session != null)
				{
					// Existing members not already in the list are put at the front, ahead of the
					// new picks.
					for (String i : m_session.members) //existing members
					{
						if (!list.contains(i))
						{
							list.add(0, i);
						}
					}
				}

				if (m_avatar_data == null)
				{
					// The generated avatar is built from the full member list at size 320.
					m_avatar_data = wm_Avatar.create_avatar_for_group(this, list, 320);
				}

				// Title, welcome message, verification and type are read from m_session here, so
				// the new-group path needs a session object.
				wm_IMMgr.shared_mgr().new_session_from_many(list, m_session.title, m_avatar_data, m_session.welcome_msg, m_session.verification, m_session.type, new wm_IMMgr.wm_NewSession_CompleteBlock()
				{
					@Override
					public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, final boolean new_add, final int type, final String share_url, final String sys_msg, final ArrayList<String> send_sms)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								mDialog.dismiss();
								if (succ)
								{
									//sys msg
									if (sys_msg != null)
									{
										// System and tip messages are saved on the named IM
										// manager queue, off the UI thread.
										wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable()
										{
											@Override
											public void run()
											{
												wm_IMMessage_System tip = new wm_IMMessage_System(sys_msg, wm_IMMgr.shared_mgr());
												tip.session_id = session_id;
												// The id is derived from the session id, so a given
												// group's system message always has the same id.
												tip.msg_id = "sysmsg_public_group_" + session_id;
												tip.date = new Date();
												tip.save();
											}
										});
									}

									//send sms
									if (send_sms != null)
									{
										// At most ten names are listed: with twelve numbers the
										// text holds ten names and then ", ...", while exactly ten
										// gives ten names with no ellipsis.
										int count = 0;
										StringBuilder sb = new StringBuilder();
										for (String phone : send_sms)
										{
											String name = phone;
											wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(phone);
											if (c != null)
											{
												name = c.get_display_name();
											}

											if (sb.length() == 0)
											{
												sb.append(name);
											}
											else
											{
												sb.append(", ");
												sb.append(name);
											}

											count++;
											if (count >= 10)
											{
												if (send_sms.size() > 10)
												{
													sb.append(", ...");
												}
												break;
											}
										}

										if (sb.length() > 0)
										{
											final String names = sb.toString();

											final String tip_str = String.format(getResources().getString(R.string.invitation_group), names);
											wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable()
											{
												@Override
												public void run()
												{
													wm_IMMessage tip = new wm_IMMessage_Tip(tip_str);
													tip.msg_id = UUID.randomUUID().toString().toLowerCase();
													tip.session_id = session_id;
													tip.date = new Date();
													tip.save();
												}
											});

											Toast.makeText(wm_ContactsSelectorActivity.this, tip_str, Toast.LENGTH_SHORT).show();
										}
									}

									// Types 0 and 2 share through share_new_group with the share
									// URL, and any other type uses share_new_private_group. Both
									// paths switch to tab 1, open the chat, share once it is open,
									// and return to the main activity.
									if ((type != 0) && (type != 2))
									{
										wm_IMMgr.shared_mgr().switch_to_tab(1);
										final wm_IMSession s = wm_IMMgr.shared_mgr().get_session_by_id(session_id);
										if (s != null)
										{
											wm_IMMgr.shared_mgr().open_chat_session(s, false, new wm_IMMgr.wm_Async_CompleteBlock()
											{
												@Override
												public void Async_CompleteBlock()
												{
													wm_IMMgr.shared_mgr().share_new_private_group(session_id);
												}
											});
										}

										NavUtils.navigateUpTo(wm_ContactsSelectorActivity.this, new Intent(wm_ContactsSelectorActivity.this, wm_MainActivity.class));
										finish_activity(wm_ContactsSelectorActivity.this, true);
									}
									else
									{
										wm_IMMgr.shared_mgr().switch_to_tab(1);
										final wm_IMSession s = wm_IMMgr.shared_mgr().get_session_by_id(session_id);
										if (s != null)
										{
											wm_IMMgr.shared_mgr().open_chat_session(s, false, new wm_IMMgr.wm_Async_CompleteBlock()
											{
												@Override
												public void Async_CompleteBlock()
												{
													wm_IMMgr.shared_mgr().share_new_group(session_id, share_url);
												}
											});
										}

										NavUtils.navigateUpTo(wm_ContactsSelectorActivity.this, new Intent(wm_ContactsSelectorActivity.this, wm_MainActivity.class));
										finish_activity(wm_ContactsSelectorActivity.this, true);
									}
								}
								else
								{
									String err_msg;

									// The failure message checks the full flag before the empty
									// flag, then falls back to the general error.
									if (full)
									{
										err_msg = getResources().getString(R.string.qr_group_full);
									}
									else if (empty)
									{
										err_msg = getResources().getString(R.string.chat_self);
									}
									else
									{
										err_msg = getResources().getString(R.string.general_err);
									}

									//failed
									Toast.makeText(wm_ContactsSelectorActivity.this, err_msg, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
			else //add members
			{
				// The dialog is dismissed on the UI thread, but the success work up to the next
				// runOnUiThread runs on whatever thread delivers the callback.
				wm_APICaller.shared_caller().add_session_members(m_session.session_id, list, new wm_APICaller.wm_APICaller_AddSessionMembers_CompleteBlock()
				{
					@Override
					public void AddSessionMembers_CompleteBlock(final boolean succ, final ArrayList<String> all_members, final ArrayList<String> not_added, final String failed_reason, final ArrayList<String> send_sms)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mDialog.dismiss();
							}
						});

						if (succ)
						{
							// The returned full member list replaces the stored members, and a
							// wm_MembersChangedEvent tells subscribers to refresh.
							wm_IMMgr.shared_mgr().update_session_members(m_session.session_id, all_members, null);
							m_session.members_from_array(all_members, true);

							EventBus.getDefault().post(new wm_MembersChangedEvent());

							// not_added uuids are joined by display name with ", "; uuids without
							// a name are skipped, and if none has a name no blocked tip is made.
							String blocked_names = null;
							if ((not_added != null) && (not_added.size() > 0))
							{
								for (String i : not_added)
								{
									String n = wm_Contacts.shared_contacts().get_uuid_display_name(i);
									if (n != null)
									{
										if (blocked_names != null)
										{
											blocked_names = blocked_names + ", " + n;
										}
										else
										{
											blocked_names = n;
										}
									}
								}
							}

							//send sms
							String send_sms_names = null;
							if (send_sms != null)
							{
								// Same ten-name cap as in the new-group path.
								int count = 0;
								StringBuilder sb = new StringBuilder();
								for (String phone : send_sms)
								{
									String name = phone;
									wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(phone);
									if (c != null)
									{
										name = c.get_display_name();
									}

									if (sb.length() == 0)
									{
										sb.append(name);
									}
									else
									{
										sb.append(", ");
										sb.append(name);
									}

									count++;
									if (count >= 10)
									{
										if (send_sms.size() > 10)
										{
											sb.append(", ...");
										}
										break;
									}
								}

								if (sb.length() > 0)
								{
									send_sms_names = sb.toString(); //still for tips
								}
							}

							final String finalBlocked_names = blocked_names;
							final String finalSend_sms_names = send_sms_names;
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Example: with both blocked names and SMS names, the toast
									// shows the blocked text, a blank line, then the invitation
									// text; each part is also saved as a tip message in the
									// session.
									String tip_str = null;

									if (finalBlocked_names != null)
									{
										tip_str = String.format(getResources().getString(R.string.blocked_members), finalBlocked_names);
										final String finalTip_str = tip_str;
										wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable()
										{
											@Override
											public void run()
											{
												wm_IMMessage tip_msg = new wm_IMMessage_Tip(finalTip_str);
												tip_msg.msg_id = UUID.randomUUID().toString().toLowerCase();
												tip_msg.session_id = m_session.session_id;
												tip_msg.date = new Date();
												tip_msg.save();
												wm_IMMgr.shared_mgr().insert_msg_to_current_session(m_session.session_id, tip_msg);
											}
										});
									}

									if (finalSend_sms_names != null)
									{
										wm_GCD.dispatch_async("im.mera.meraim_android.immgr.thread", new Runnable()
										{
											@Override
											public void run()
											{
												wm_IMMessage tip_msg = new wm_IMMessage_Tip(String.format(getResources().getString(R.string.invitation_group), finalSend_sms_names));
												tip_msg.msg_id = UUID.randomUUID().toString().toLowerCase();
												tip_msg.session_id = m_session.session_id;
												tip_msg.date = new Date();
												tip_msg.save();
												wm_IMMgr.shared_mgr().insert_msg_to_current_session(m_session.session_id, tip_msg);
											}
										});

										if (tip_str == null)
										{
											tip_str = String.format(getResources().getString(R.string.invitation_group), finalSend_sms_names);
										}
										else
										{
											tip_str = tip_str + "\n\n" + String.format(getResources().getString(R.string.invitation_group), finalSend_sms_names);
										}
									}

									if (!wm_APICaller.is_empty(tip_str))
									{
										Toast.makeText(wm_ContactsSelectorActivity.this, tip_str, Toast.LENGTH_SHORT).show();
									}

									finish_activity(wm_ContactsSelectorActivity.this, true);

									// The activity is finished first, and then
									// update_session_title is called with null for the changed
									// session.
									wm_IMMgr.shared_mgr().update_session_title(m_session.session_id, null);
								}
							});
						}
						else
						{
							// Failure only shows the general error; the dialog dismissal was
							// already posted above.
							wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable()
							{
								public void run()
								{
									Toast.makeText(wm_ContactsSelectorActivity.this, getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
			}
		}
		else //single user to chat
		{
			// In single mode Done is enabled only with one token, so the first key is the chat
			// target; an empty selection would throw IndexOutOfBoundsException here.
			String key = list.get(0);

			if (key.startsWith("email|"))
			{
				final ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setCancelable(false);
				mDialog.show();

				// Six is the length of both "email|" and "phone|", so the bare address or number
				// is passed on.
				wm_IMMgr.shared_mgr().new_session_from_addr(key.substring(6), true, null, new wm_IMMgr.wm_NewSession_CompleteBlock()
				{
					@Override
					public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, final boolean new_add, int type, final String share_url, final String sys_msg, final ArrayList<String> send_sms)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								mDialog.dismiss();
								if (succ)
								{
									NavUtils.navigateUpTo(wm_ContactsSelectorActivity.this, new Intent(wm_ContactsSelectorActivity.this, wm_MainActivity.class));
									finish_activity(wm_ContactsSelectorActivity.this, true);
								}
								else
								{
									//iterate a copy, remove_me changes the list
									for (wm_TokenButton i : new ArrayList<>(m_selected_token))
									{
										remove_me(i);
									}

									String err_msg;

									if (full)
									{
										err_msg = getResources().getString(R.string.qr_group_full);
									}
									else if (empty)
									{
										err_msg = getResources().getString(R.string.chat_self);
									}
									else
									{
										err_msg = getResources().getString(R.string.general_err);
									}

									//failed
									Toast.makeText(wm_ContactsSelectorActivity.this, err_msg, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
			else if (key.startsWith("phone|"))
			{
				final ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setCancelable(false);
				mDialog.show();

				// A phone pick sends an SMS invite of kind "chat" instead of opening a session; on
				// failure every token is removed so the user can pick again.
				wm_APICaller.shared_caller().send_sms(key.substring(6), "chat", null, new wm_APICaller.wm_APICaller_CompleteBlock()
				{
					@Override
					public void CompleteBlock(final boolean succ)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mDialog.dismiss();
								if (succ)
								{
									Toast.makeText(wm_ContactsSelectorActivity.this, getResources().getString(R.string.invitation_sent), Toast.LENGTH_SHORT).show();
									NavUtils.navigateUpTo(wm_ContactsSelectorActivity.this, new Intent(wm_ContactsSelectorActivity.this, wm_MainActivity.class));
									finish_activity(wm_ContactsSelectorActivity.this, true);
								}
								else
								{
									//iterate a copy, remove_me changes the list
									for (wm_TokenButton i : new ArrayList<>(m_selected_token))
									{
										remove_me(i);
									}

									//failed
									Toast.makeText(wm_ContactsSelectorActivity.this, getResources().getString(R.string.general_err), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
			else
			{
				// Keys without "uuid|" are passed whole, so for any other prefix the full string
				// is the target.
				final String final_key = (key.startsWith("uuid|") ? key.substring(5) : key);

				final ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setCancelable(false);
				mDialog.show();

				wm_IMMgr.shared_mgr().new_session_from_uuid(final_key, true, true, new wm_IMMgr.wm_NewSession_CompleteBlock()
				{
					@Override
					public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, final String session_id, final boolean new_add, int type, final String share_url, final String sys_msg, final ArrayList<String> send_sms)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								mDialog.dismiss();
								if (succ)
								{
									NavUtils.navigateUpTo(wm_ContactsSelectorActivity.this, new Intent(wm_ContactsSelectorActivity.this, wm_MainActivity.class));
									finish_activity(wm_ContactsSelectorActivity.this, true);
								}
								else
								{
									//iterate a copy, remove_me changes the list
									for (wm_TokenButton i : new ArrayList<>(m_selected_token))
									{
										remove_me(i);
									}

									String err_msg;

									if (full)
									{
										err_msg = getResources().getString(R.string.qr_group_full);
									}
									else if (empty)
									{
										err_msg = getResources().getString(R.string.chat_self);
									}
									else
									{
										err_msg = getResources().getString(R.string.general_err);
									}

									//failed
									Toast.makeText(wm_ContactsSelectorActivity.this, err_msg, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	protected int get_layout_id()
	{
		return R.layout.wm_activity_contact_selector;
	}

	/**
	 * Single mode shows a fixed title; group mode shows the counter from update_title_for_group.
	 */
	protected void set_activity_title()
	{
		if (getSupportActionBar() != null)
		{
			if (!m_for_group)
			{
				getSupportActionBar().setTitle(getResources().getString(R.string.add_chat));
			}
			else
			{
				update_title_for_group();
			}
		}
	}

	/**
	 * The title shows the same total as the Done check, tokens plus existing members over
	 * m_max_allowed; for example, 2 tokens and 3 members with the default limit give "(5/100)".
	 */
	private void update_title_for_group()
	{
		String title;

		if (!m_new_group)
		{
			title = getResources().getString(R.string.add_member) + " (" + (m_selected_token.size() + m_session.members.size()) + "/" + m_max_allowed + ")";
		}
		else
		{
			title = getResources().getString(R.string.add_group) + " (" + (m_selected_token.size() + m_session.members.size()) + "/" + m_max_allowed + ")";
		}

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(title);
		}
	}

	//---------------- selection actions
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// m_list is read directly because the adapter's getItem returns null; most paths through
		// select_uuid_or_addr rebuild m_list, which recomputes every check mark from
		// m_selected_uuid.
		wm_select_model select_model = m_list.get(position);
		select_model.set_checked(!select_model.is_checked());

		select_uuid_or_addr(select_model);
	}

	//------------------ delegates
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Reads the whole box text rather than the changed span, so the filter always matches what
		// is shown; every edit, including ones made in code, reloads the list.
		search_q(m_input_edittext.getText().toString());
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void need_layout()
	{
	}

	@Override
	public void checked(wm_TokenButton _token)
	{
	}

	/**
	 * Called by a token to drop itself and by the failure paths in done(); it removes by the
	 * token's uuid, hides the strip if it is empty, reloads the list and re-checks Done.
	 */
	@Override
	public void remove_me(wm_TokenButton _token) //remove one item from the list
	{
		m_selected_uuid.remove(_token.uuid);
		m_selected_status.remove(_token.uuid);
		m_selected_view.removeView(_token);
		m_selected_token.remove(_token);

		if (m_selected_uuid.size() > 0)
		{
			m_token_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			m_token_layout.setVisibility(View.GONE);
		}

		load_contacts(); //to clean up
		m_token_layout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_token_layout.requestLayout();
				m_token_layout.invalidate();
				m_token_layout.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);

		update_done_button_status();
	}

	/**
	 * The token move callbacks do nothing here, and cc and bcc moves are always refused.
	 */
	@Override
	public void can_move_to_to(wm_TokenButton _token)
	{
	}

	@Override
	public boolean can_move_to_cc(wm_TokenButton _token)
	{
		return false;
	}

	@Override
	public boolean can_move_to_bcc(wm_TokenButton _token)
	{
		return false;
	}

	@Override
	public void move_to_to(wm_TokenButton _token)
	{
	}

	@Override
	public void move_to_cc(wm_TokenButton _token)
	{
	}

	@Override
	public void move_to_bcc(wm_TokenButton _token)
	{
	}

	/**
	 * Only the IME search key is handled: the box text goes to apply_search, and true consumes the
	 * action; other actions fall through to default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			String uid_or_addr = v.getText().toString();

			//if is an email, result is an email, need check if can add; if is name, result is a name, need to search
			apply_search(uid_or_addr, m_input_edittext);
			return true;
		}

		return false;
	}

	//================== classes
	class wm_select_model
	{
		/**
		 * Either a contact or a "search|" string; the adapter picks the row type from it.
		 */
		private Object object;
		/**
		 * Drives the check mark; load_contacts resets it from m_selected_uuid.
		 */
		private boolean checked;

		public Object get_object()
		{
			return object;
		}

		public void set_object(Object object)
		{
			this.object = object;
		}

		public boolean is_checked()
		{
			return checked;
		}

		public void set_checked(boolean _checked)
		{
			checked = _checked;
		}
	}

	/**
	 * Draws m_list with three row types; it holds the same list object as the activity, so
	 * notifyDataSetChanged is enough after a reload.
	 */
	public class wm_ContactsSelectorAdapter extends BaseAdapter
	{
		Context m_context;
		LayoutInflater m_inflater;
		ArrayList<wm_select_model> m_array;

		public wm_ContactsSelectorAdapter(Context context, ArrayList<wm_select_model> array)
		{
			m_context = context;
			// The inflater comes from the context cast to Activity, so the context passed in must
			// be an Activity.
			if (m_context != null)
			{
				m_inflater = ((Activity)m_context).getLayoutInflater();
			}
			m_array = array;
		}

		@Override
		public int getCount()
		{
			return m_array.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null; clicks read m_list directly instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * View type ids must stay within 0 to 2 to fit the count of 3 returned by
		 * getViewTypeCount.
		 */
		private static final int SEARCH_TYPE = 0;
		private static final int OTHER = 1;
		private static final int PHONE_TYPE = 2;

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			Object o = m_array.get(position).get_object();

			// "search|" strings are SEARCH_TYPE and phone contacts are PHONE_TYPE; anything else
			// is OTHER, which getView treats as a wm_IMContact.
			return ((o instanceof String) && ((String)o).startsWith("search|")) ? SEARCH_TYPE : ((o instanceof wm_PhoneContact) ? PHONE_TYPE : OTHER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			Holder holder;
			Object o = m_array.get(position).get_object();

			// ListView reuses convertView only within one view type, so the holder from getTag
			// always matches the branch below.
			if (convertView == null)
			{
				holder = new Holder();

				switch (type)
				{
					case SEARCH_TYPE:
						convertView = m_inflater.inflate(R.layout.wm_layout_contact_select_search, null);
						holder.search_title = (wm_TextView)convertView.findViewById(R.id.search_title);
						holder.search_mera_id = (wm_TextView)convertView.findViewById(R.id.search_mera_id);
						convertView.setTag(holder);
						break;

					case OTHER:
						convertView = m_inflater.inflate(R.layout.wm_layout_contacts_selector_item, null);
						holder.account_avator = (ImageView)convertView.findViewById(R.id.contact_avator_image);
						holder.account_email = (wm_TextView)convertView.findViewById(R.id.contact_email_name);
						holder.account_select = (ImageView)convertView.findViewById(R.id.contact_select);
						holder.phone_type = (wm_TextView)convertView.findViewById(R.id.phone_type);
						convertView.setTag(holder);
						break;

					case PHONE_TYPE:
						convertView = m_inflater.inflate(R.layout.wm_layout_contacts_selector_item, null);
						holder.account_avator = (ImageView)convertView.findViewById(R.id.contact_avator_image);
						holder.account_email = (wm_TextView)convertView.findViewById(R.id.contact_email_name);
						holder.account_select = (ImageView)convertView.findViewById(R.id.contact_select);
						holder.phone_type = (wm_TextView)convertView.findViewById(R.id.phone_type);
						convertView.setTag(holder);
						break;
				}
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}

			switch (type)
			{
				case SEARCH_TYPE:
					// The search row's title depends on the text: a valid email, a valid phone, or
					// otherwise add-by-name; the text itself appears below the title.
					String txt = ((String)o).substring(7);
					if (wm_MailStore.shared_store().is_valid_email(txt))
					{
						holder.search_title.setText(m_context.getResources().getString(R.string.add_by_email_address));
						holder.search_mera_id.setText(txt);
					}
					else if (wm_MailStore.shared_store().is_valid_phone(txt))
					{
						holder.search_title.setText(m_context.getResources().getString(R.string.add_by_phone));
						holder.search_mera_id.setText(txt);
					}
					else
					{
						holder.search_title.setText(m_context.getResources().getString(R.string.add_contact_with_name));
						holder.search_mera_id.setText(txt);
					}
					break;

				case OTHER:
					String uuid = ((wm_IMContact)o).uuid;
					holder.account_email.setText(wm_Contacts.shared_contacts().get_uuid_display_name(uuid));
					holder.account_avator.setImageBitmap(wm_Contacts.shared_contacts().get_uuid_picture(uuid, false));
					holder.phone_type.setVisibility(View.GONE);

					boolean is_checked = m_array.get(position).is_checked();
					if (is_checked)
					{
						// The on animation starts only when the mark was hidden, so rebinding a
						// row that is already checked does not replay it.
						if (holder.account_select.getVisibility() == View.GONE)
						{
							holder.account_select.setVisibility(View.VISIBLE);
							holder.account_select.setImageResource(R.drawable.wm_contact_select_on_animation);
							AnimationDrawable animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
							if (null != animationDrawable)
							{
								animationDrawable.start();
							}
						}
					}
					else
					{
						// The off animation is started and the mark is hidden in the same pass.
						holder.account_select.setImageResource(R.drawable.wm_contact_select_off_animation);
						AnimationDrawable animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
						if (null != animationDrawable)
						{
							animationDrawable.start();
						}
						holder.account_select.setVisibility(View.GONE);
					}
					break;

				case PHONE_TYPE:
					wm_PhoneContact c = (wm_PhoneContact)o;
					// Phone rows show the name with the number and a phone type label, which OTHER
					// rows hide.
					holder.account_email.setText(c.get_display_full_name_phone());
					holder.account_avator.setImageBitmap(c.get_picture(false));
					holder.phone_type.setText(c.type);
					holder.phone_type.setVisibility(View.VISIBLE);

					boolean is_check = m_array.get(position).is_checked();
					if (is_check)
					{
						if (holder.account_select.getVisibility() == View.GONE)
						{
							holder.account_select.setVisibility(View.VISIBLE);
							holder.account_select.setImageResource(R.drawable.wm_contact_select_on_animation);
							AnimationDrawable animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
							if (null != animationDrawable)
							{
								animationDrawable.start();
							}
						}
					}
					else
					{
						holder.account_select.setImageResource(R.drawable.wm_contact_select_off_animation);
						AnimationDrawable animationDrawable = (AnimationDrawable)holder.account_select.getDrawable();
						if (null != animationDrawable)
						{
							animationDrawable.start();
						}
						holder.account_select.setVisibility(View.GONE);
					}
					break;
			}

			return convertView;
		}

		/**
		 * Caches row views: search rows fill only the two search fields, and contact rows fill the
		 * other four.
		 */
		class Holder
		{
			ImageView account_avator, account_select;
			wm_TextView account_email, phone_type;
			wm_TextView search_title;
			wm_TextView search_mera_id;
		}
	}
}
