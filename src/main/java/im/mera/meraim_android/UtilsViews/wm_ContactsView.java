/*
 * Shows the signed-in user's IM friends and phone contacts as one list, grouped by first letter,
 * with a search filter and a letter index. load_contacts gathers the contacts and files each one
 * under an uppercase letter, using pinyin for Chinese names, or under "#". It then flattens them
 * into m_allcontacts sorted by that key, with "#" last, while key_set holds the section keys for
 * the index. ContactsAdapter reads m_allcontacts or m_search_list, depending on m_is_search, and
 * inserts an invite-all row at position 0 whenever a phone contact exists, which shifts the model
 * positions by one. Row taps go to the delegate, and the button on each row either starts a chat
 * session or sends an SMS invitation through button_touched.
 */
package im.mera.meraim_android.UtilsViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.promeg.pinyinhelper.Pinyin;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_Application;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_ImageUtils;
import im.mera.meraim_android.ContactsArch.wm_Contact;
import im.mera.meraim_android.ContactsArch.wm_Contacts;
import im.mera.meraim_android.ContactsArch.wm_IMContact;
import im.mera.meraim_android.ContactsArch.wm_IMFriends;
import im.mera.meraim_android.ContactsArch.wm_PhoneContact;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;
import im.mera.meraim_android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view is its own item click listener; reload_data and load register it again each time they
 * run.
 */
public class wm_ContactsView extends ListView implements AdapterView.OnItemClickListener{

    /**
     * Used for inflation and resources; ContactsAdapter casts it to Activity, so the view must be
     * created with an Activity context.
     */
    Context             m_context;
    ContactsAdapter	m_adapter;
	
	/**
	 * Selects which list feeds the adapter, the click handling and the section lookup:
	 * m_search_list when true, m_allcontacts when false. Only search_q sets it.
	 */
	boolean             m_is_search;
	
	/**
	 * Filtered subset of m_allcontacts built by search_q; each model keeps the group index it had
	 * in the full list.
	 */
	ArrayList<wm_contact_model> m_search_list = new ArrayList<>();
    /**
     * Maps a group key (an uppercase letter or "#") to the contacts filed under it; load_contacts
     * rebuilds it each time.
     */
    Map<String, ArrayList<wm_Contact>> m_contacts_dic = new HashMap<>();
	
	/**
	 * Flat row list in display order: lettered groups sorted by key, then the "#" group; inside a
	 * group, contacts keep the order in which they were collected.
	 */
	ArrayList<wm_contact_model> m_allcontacts = new ArrayList<>();
	
	/**
	 * Section keys for the letter index, sorted case-insensitively, with "#" appended last when
	 * that group exists; getItemViewType also reads it to pick the header rows.
	 */
	ArrayList<String>   key_set = new ArrayList<>();
	/**
	 * Phone contacts from the last load; other code reads only whether it is empty, and a
	 * non-empty list adds the invite-all row at position 0.
	 */
	ArrayList<wm_Contact> m_phone_contacts = new ArrayList<>();
	
	/** Callbacks for actions taken in the list. */
    public interface wm_ContactsView_Delegate
    {
    	/**
    	 * Called when a guest taps the invite-all row outside search mode.
    	 */
    	void open_reg ();
    	/**
    	 * Called for the invite-all row when the account is not a guest, and in search mode
    	 * without any guest check.
    	 */
    	void open_invite_all ();
    	/**
    	 * Receives the uuid of a tapped IM friend row.
    	 */
    	void open_im_contact (String _uuid);
    	/**
    	 * Receives the phone number of a tapped phone contact row.
    	 */
    	void open_phone_contact (String _phone);
    }
	
    /**
     * May be null; every call site checks it before use.
     */
    wm_ContactsView_Delegate m_delegate;

    /**
     * The constructors only keep the context; rows appear once load or reload_data is called.
     */
    public wm_ContactsView(Context context) 
    {
        super(context);
        m_context = context;
    }

    public wm_ContactsView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        m_context = context;
    }

    public wm_ContactsView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        m_context = context;
    }
    
    /**
     * Rebuilds the rows only outside search mode, so an active filter is not overwritten; in
     * search mode it just refreshes the adapter from the current m_search_list.
     */
    public void reload_data ()
	{
		if (!m_is_search)
		{
			load();
		}
	    if (m_adapter != null)
        {
	        m_adapter.notifyDataSetChanged();
        }
	    this.setOnItemClickListener(this);
	}
	
    /**
     * Clears the search results and the groups before rebuilding; m_is_search is not changed here.
     */
    public void load ()
    {
    	m_search_list.clear();
	    m_contacts_dic.clear();
		
		load_contacts();
	
		this.setOnItemClickListener(this);
    }
    
    /**
     * load contact list.
     */
    private void load_contacts ()
	{
	   	//All contact data
	   	if (m_allcontacts != null)
		{
	   		m_allcontacts.clear();
		}
	   	
	   	// Refilled below; its size decides whether the invite row exists.
	   	m_phone_contacts.clear();
	   	
		// Collect IM friends and phone contacts.
		ArrayList<wm_Contact> listed_contacts = new ArrayList<>();
		// With no account uuid nothing is collected, so the list ends up empty and no invite row
		// is shown.
		if (!wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid))
        {
            ArrayList<wm_Contact> all_contacts = wm_Contacts.shared_contacts().get_all_contacts();
            for (wm_Contact contact : all_contacts) {
                if (contact instanceof wm_IMContact) {
                    // IM contacts are listed only when they are friends; phone contacts are listed
                    // without that check and also go into m_phone_contacts.
                    if (wm_IMFriends.shared_friends().is_friend(((wm_IMContact) contact).uuid)) {
                        listed_contacts.add(contact);
                    }
                } else if (contact instanceof wm_PhoneContact) {
                    listed_contacts.add(contact);
                    m_phone_contacts.add(contact);
                }
            }
        }
			
		// The groups are built in a fresh map and then copied into a new m_contacts_dic, so the
		// old groups never mix with the new ones.
		Map<String, ArrayList<wm_Contact>> new_dic = new HashMap<>();
		if (listed_contacts.size() > 0)
		{
            for (wm_Contact contacts : listed_contacts) {
                //Check which first character the name matches.
                String str = null;
                if (contacts instanceof wm_IMContact) {
                    String uuid = ((wm_IMContact) contacts).uuid;
                    // IM names come from the contact store by uuid; phone contact names come from
                    // the contact itself.
                    str = wm_Contacts.shared_contacts().get_uuid_display_name(uuid);
                } else if (contacts instanceof wm_PhoneContact) {
                    str = contacts.get_display_name();
                }

                // A missing name puts the contact in the "#" group.
                if (wm_APICaller.is_empty(str)) {
                    ArrayList<wm_Contact> array = new_dic.get("#");
                    if (array != null) {
                        array.add(contacts);
                    } else {
                        ArrayList<wm_Contact> array1 = new ArrayList<>();
                        array1.add(contacts);
                        new_dic.put("#", array1);
                    }
                } else {
                    // The key is the uppercased result for the trimmed name. For example, "alice"
                    // gives "a", which becomes "A"; "7up" gives "#".
                    String c_first = convert_to_pinyin(str.trim()).toUpperCase();
                    // convert_to_pinyin returns "#" for a first character that is neither a Latin
                    // letter nor Chinese, so those names share the "#" group.
                    if (wm_APICaller.is_empty(c_first) || (!wm_APICaller.is_empty(c_first) && c_first.equals("#"))) {
                        ArrayList<wm_Contact> array = new_dic.get("#");
                        if (array != null) {
                            array.add(contacts);
                        } else {
                            ArrayList<wm_Contact> array1 = new ArrayList<>();
                            array1.add(contacts);
                            new_dic.put("#", array1);
                        }
                        continue;
                    }
                    ArrayList<wm_Contact> array = new_dic.get(c_first);
                    if (array != null) {
                        array.add(contacts);
                    }
                    else {
                        ArrayList<wm_Contact> array1 = new ArrayList<>();
                        array1.add(contacts);
                        new_dic.put(c_first, array1);
                    }
                }
            }
		}
		
		m_contacts_dic = new HashMap<>();
		m_contacts_dic.putAll(new_dic);
		
		// key_set collects every key except "#", which is appended after sorting so that it sits
		// last in the index.
		key_set.clear();
		for (String key : m_contacts_dic.keySet())
        {
			ArrayList<wm_Contact> list = m_contacts_dic.get(key);
			
			if (!key_set.contains(key) && !key.equals("#"))
			{
				key_set.add(key);
			}
			
			//All data
			for (int i = 0; i < list.size(); i++)
			{
				wm_Contact contacts = list.get(i);
				if (contacts instanceof wm_IMContact)
				{
					String uuid = ((wm_IMContact) contacts).uuid;
					
					wm_contact_model model = new wm_contact_model();
					model.set_uuid(uuid);
					model.set_first_char(key);
					model.set_index(i);
					model.set_phone(false);
					model.set_phone_number(null);
					
					model.set_bitmap(wm_Contacts.shared_contacts().get_uuid_picture(uuid, false));
					model.set_display_name(wm_Contacts.shared_contacts().get_uuid_display_name(uuid));
					model.set_type(null);
					
					model.set_search_str(((wm_IMContact) contacts).get_search_string());
					
					// Models in the "#" group are skipped here and appended after the sort, so
					// that group ends the list.
					if (!key.equals("#"))
					{
						m_allcontacts.add(model);
					}
				}
				else if (contacts instanceof wm_PhoneContact)
				{
					wm_contact_model model = new wm_contact_model();
					model.set_uuid(null);
					model.set_first_char(key);
					model.set_index(i);
					model.set_phone(true);
					
					model.set_bitmap(((wm_PhoneContact) contacts).list_pic);
					model.set_display_name(((wm_PhoneContact) contacts).get_display_name());
					model.set_type(((wm_PhoneContact) contacts).type);
					
					model.set_search_str(((wm_PhoneContact) contacts).get_search_string());
					model.set_phone_number(((wm_PhoneContact) contacts).phone);
					
					if (!key.equals("#"))
					{
						m_allcontacts.add(model);
					}
				}
			}
        }
		
		//order data from A to Z.
		Collections.sort(m_allcontacts, new Comparator<wm_contact_model>() {
            @Override
            public int compare(wm_contact_model lhs, wm_contact_model rhs) {
                // Compares only the group key. Collections.sort is stable, so rows within a group
                // keep their index order and the index-0 row stays first, which the header logic
                // depends on.
                return lhs.get_first_char().compareToIgnoreCase(rhs.get_first_char());
            }
        });
		
		//order from A to Z for index.
		Collections.sort(key_set, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Case-insensitive order of the letter keys, such as A, B, Z.
                return lhs.compareToIgnoreCase(rhs);
            }
        });
		
		// Models for "#" are added after the sort so they stay at the end, each still carrying its
		// position in the group.
		if (m_contacts_dic.containsKey("#"))
		{
			key_set.add("#");
			ArrayList<wm_Contact> list = m_contacts_dic.get("#");
			for (int i = 0; i < list.size(); i++)
			{
				wm_Contact contacts = list.get(i);
				if (contacts instanceof wm_IMContact)
				{
					String uuid = ((wm_IMContact) contacts).uuid;
					
					wm_contact_model model = new wm_contact_model();
					model.set_uuid(uuid);
					model.set_first_char("#");
					model.set_index(i);
					model.set_phone(false);
					
					model.set_bitmap(wm_Contacts.shared_contacts().get_uuid_picture(uuid, false));
					model.set_display_name(wm_Contacts.shared_contacts().get_uuid_display_name(uuid));
					model.set_search_str(((wm_IMContact) contacts).get_search_string());
					
					model.set_phone_number(null);
					model.set_type(null);
					
					m_allcontacts.add(model);
				}
				else if (contacts instanceof wm_PhoneContact)
				{
					wm_contact_model model = new wm_contact_model();
					model.set_uuid(null);
					model.set_first_char("#");
					model.set_index(i);
					model.set_phone(true);
					
					model.set_bitmap(((wm_PhoneContact) contacts).list_pic);
					model.set_display_name(((wm_PhoneContact) contacts).get_display_name());
					model.set_type(((wm_PhoneContact) contacts).type);
					
					model.set_search_str(((wm_PhoneContact) contacts).get_search_string());
					model.set_phone_number(((wm_PhoneContact) contacts).phone);
					
					m_allcontacts.add(model);
				}
			}
		}
		
		// The adapter is created once and bound to the list; later loads only notify it.
		if (m_adapter == null)
        {
	       m_adapter = new ContactsAdapter(m_context);
		   this.setAdapter(m_adapter);
        }
		else
        {
		   m_adapter.notifyDataSetChanged();
        }
	}
    
    /**
     * get the first character from the name.
     * @param _str The string of contact name.
     * @return first character from the name.
     */
    public String convert_to_pinyin (String _str)
    {
		// Looks only at the first character. It returns null for empty input, the lowercased
		// letter when it is a Latin letter, the first letter of its pinyin when it is Chinese, and
		// "#" otherwise.
		String sort_str;
		if (wm_APICaller.is_empty(_str))
        {
			sort_str = null;
        }
		else
		{
			String regex = "[A-Za-z]+";
	        Pattern pattern = Pattern.compile(regex);
	        Matcher matcher = pattern.matcher(String.valueOf(_str.charAt(0)));
			if (matcher.matches())
			{
				sort_str = String.valueOf(_str.charAt(0)).toLowerCase();
			}
			else
			{
				if (Pinyin.isChinese(_str.charAt(0)))
				{
					// Lowercased first letter of the character's pinyin reading.
					return Pinyin.toPinyin(_str.charAt(0)).toLowerCase().substring(0, 1);
				}
				else
				{
				    return "#";
				}
			}
		}
		return sort_str;
    }

    /**
     * Replaces any earlier delegate; passing null stops the callbacks, because every call site
     * checks for null.
     */
    public void setOnItemDelegate(wm_ContactsView_Delegate _delegate) 
    {
        this.m_delegate = _delegate;
    }
	
	/**
     * Get the first position from first character
     * @param section section character
     * @return first character position
     */
    public int get_position_for_section(int section)
	{
		// The section is compared with a char code, so 'A' matches section 65. Returns -1 when no
		// row starts with that letter. While phone contacts exist, row 0 is the "invite all" row.
		int invite = m_phone_contacts.size() > 0 ? 1 : 0;
		// getCount is the list's row count including the invite row, so subtracting invite limits
		// i to model indices. For example, with phone contacts and rows A, A, B the count is 4,
		// and section 'B' (66) matches i=2 and returns 3.
		for (int i = 0; i < this.getCount() - invite; i++)
		{
			if (!m_is_search)
			{
    			String sortStr = m_allcontacts.get(i).get_first_char();
                char firstChar = sortStr.toUpperCase().charAt(0);
    			if (firstChar == section)
    			{
    				return i + invite;
    			}
			}
			else
			{
				// In search mode the first matching filtered row is returned, so a letter with no
				// results gives -1.
				String sortStr = m_search_list.get(i).get_first_char();
                char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section)
				{
					return i + invite;
				}
			}
		}
		return -1;
	}
	
    /**
     * Get index list
     * @return string array for index list.
     */
	public String[] get_index()
	{
		// Returns null, not an empty array, when there are no keys.
		String[] strings = null;
		if (key_set.size() > 0)
		{
			strings = new String[key_set.size()];
			for (int i = 0; i < key_set.size(); i++)
			{
				// Keys are copied in key_set order, so "#", if present, comes last.
				strings[i] = (String) key_set.toArray()[i];
			}
		}
		return strings;
	}

    /**
     * Implementation of searching operation.
     * @param _q Input string need to be searched.
     */
	public void search_q (final String _q)
	{
	    // The filter runs 200 ms after the call, on the view's UI thread; each call posts its own
	    // run, so quick successive calls each apply in turn and the last one decides the result.
	    postDelayed(new Runnable() {
	      @Override
	      public void run() {
	        
	    	  // An empty query leaves search mode and rebuilds the full list through reload_data.
	    	  if (wm_APICaller.is_empty(_q))
	    	  {
	    		  m_is_search = false;
	    		  
	    		  m_search_list.clear();
	    		  reload_data();
	    	  }
	    	  else
	    	  {
	    		  m_is_search = true;
	    		  
	    		  ArrayList<wm_contact_model> temp_list = new ArrayList<>();
	  			  // Filters a copy of the full rows, so matching never changes m_allcontacts.
	  			  temp_list.addAll(m_allcontacts);
	  			
	  			  ArrayList<wm_contact_model> search_list = new ArrayList<>();
	  			  for (wm_contact_model model : temp_list)
	  			  {
	  				  String search_str = model.get_search_str();
	  				  if (search_str != null)
	  				  {
	  					  // The search string is lowercased but the query is used as given. For
	  					  // example, "ali" matches a search string "Alice", while "Ali" does not.
	  					  if (search_str.toLowerCase().contains(_q))
	  					  {
	  						  // Matches keep their original first_char and index, so a result
	  						  // shows a section header only if its index is 0 in its full group.
	  						  search_list.add(model);
	  					  }
	  				  }
	  			  }
	  			
	  			  m_search_list.clear();
	  			  m_search_list.addAll(search_list);
	  			  // reload_data skips load because m_is_search is already true; the list then
	  			  // scrolls to the top.
	  			  reload_data();
	  			  setSelection(0);
	    	  }
    	  
	      }
	    }, 200);
	}


    /**
     * Item implementation.
     */
    class wm_contact_model 
    {

        private String  display_name;
        private Bitmap  bitmap;
        private String  type;
        /**
         * True for phone contacts; decides between invite and chat in button_touched, and between
         * open_phone_contact and open_im_contact on tap.
         */
        private boolean is_phone;
        /**
         * Group key: an uppercase letter or "#".
         */
        private String  first_char;
        /**
         * Set only for IM contacts; null for phone contacts.
         */
        private String  uuid;
        /**
         * Position within its group; 0 marks the section header row.
         */
        private int     index;
        /**
         * Text that search_q matches against after lowercasing; a row with null never matches.
         */
        private String  search_str;
        /**
         * Set only for phone contacts; null for IM contacts.
         */
        private String  phone_number;
        
        
        public String get_phone_number() {
			return phone_number;
		}

		public void set_phone_number(String phone_number) {
			this.phone_number = phone_number;
		}

		public String get_search_str() {
			return search_str;
		}

		public void set_search_str(String search_str) {
			this.search_str = search_str;
		}

		public String get_display_name() {
			return display_name;
		}

		public void set_display_name(String display_name) {
			this.display_name = display_name;
		}

		public Bitmap get_bitmap() {
			return bitmap;
		}

		public void set_bitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public String get_type() {
			return type;
		}

		public void set_type(String type) {
			this.type = type;
		}

		public boolean get_phone() {
			return is_phone;
		}

		public void set_phone(boolean is_phone) {
			this.is_phone = is_phone;
		}

		public String get_first_char() {
			return first_char;
		}

		public void set_first_char(String first_char) {
			this.first_char = first_char;
		}

		public String get_uuid() {
			return uuid;
		}

		public void set_uuid(String uuid) {
			this.uuid = uuid;
		}

		public int get_index() {
			return index;
		}

		public void set_index(int index) {
			this.index = index;
		}

		
    }

    /**
     * Views of a contact row.
     */
    static class Holder
    {
        /**
         * Views of one item or separator row, looked up once and stored as the row's tag; invite
         * rows carry no holder.
         */
        ImageView       chat_image;
        wm_TextView     item_avatar_text;
        ImageView       item_image;
        wm_TextView     item_invite_text;
        View            item_right_view;
        wm_TextView     item_section;
        wm_TextView     item_text;
        wm_TextView     item_type;
    }

    /**
     * Row implementation.
     */
    class ContactsAdapter extends BaseAdapter {

        /**
         * View type ids must stay below getViewTypeCount, which is 3.
         */
        private static final int    TYPE_ITEM = 0;
        private static final int    TYPE_SEPARATOR = 1;
        private static final int    TYPE_INVITE = 2;
        Context                     m_context;
        LayoutInflater              inflater;

        public ContactsAdapter (Context context)
        {
        	// The context is cast to Activity to get its layout inflater.
        	m_context = context;
            if (context != null) {
                inflater = ((Activity) context).getLayoutInflater();
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // While phone contacts exist, position 0 is the invite row in both modes, and any
            // other position maps to the model at position - 1. A row is a separator when its key
            // is in key_set and it is first in its group; "#" qualifies once load_contacts has
            // appended it.
            boolean is_separator = false;
            boolean is_invite = false;
            if (!m_is_search) 
            {
                if (m_phone_contacts.size() > 0) 
                {
                    if (position == 0) 
                    {
                        is_invite = true;
                    }
                    else
                    {
                        String key = m_allcontacts.get(position - 1).get_first_char();
                        int index = m_allcontacts.get(position - 1).get_index();
                        is_separator = key_set.contains(key) && index == 0;
                    }
                }
                else
                {
                    String key = m_allcontacts.get(position).get_first_char();
                    int index = m_allcontacts.get(position).get_index();
                    is_separator = key_set.contains(key) && index == 0;
                }
            } 
            else
            {
                if (m_phone_contacts.size() > 0) 
                {
                    if (position == 0) 
                    {
                        is_invite = true;
                    }
                    else
                    {
                        String key = m_search_list.get(position - 1).get_first_char();
                        int index = m_search_list.get(position - 1).get_index();
                        is_separator = key_set.contains(key) && index == 0;
                    }
                }
                else 
                {
                    String key = m_search_list.get(position).get_first_char();
                    int index = m_search_list.get(position).get_index();
                    is_separator = key_set.contains(key) && index == 0;
                }
            }
            
            if (is_invite)
            {
            	return TYPE_INVITE;
            }
            return is_separator ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three TYPE_ constants, so that convertView is recycled only between
            // rows of the same type.
            return 3;
        }

        @Override
        public int getCount()
        {
        	// Adds one row for the invite entry while any phone contact exists, so the invite row
        	// shows even when a search has no matches.
        	if (m_is_search)
        	{
        		if (m_search_list != null)
            	{
            		return m_phone_contacts.size() > 0 ? m_search_list.size() + 1 : m_search_list.size();
            	}
        		else
        		{
        			return m_phone_contacts.size() > 0 ? 1 : 0;
        		}
        	}
        	else
        	{
        		if (m_allcontacts != null)
            	{
            		return m_phone_contacts.size() > 0 ? m_allcontacts.size() + 1 : m_allcontacts.size();
            	}
        		else
        		{
        			return m_phone_contacts.size() > 0 ? 1 : 0;
        		}
        	}
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from the lists by position, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            int row_type = getItemViewType(position);

            Holder holder;
            // Item and separator rows share one layout and differ only in whether the section
            // label is visible; because recycled views come back for the same type, the tag cast
            // below gets a Holder.
            if (view == null) 
            {
                holder = new Holder();
                switch (row_type) 
                {
                    case TYPE_ITEM:
                        view = inflater.inflate(R.layout.wm_layout_contacts_item, null);
                        holder.item_image = (ImageView) view.findViewById(R.id.contacts_avator);
                        holder.item_avatar_text = (wm_TextView) view.findViewById(R.id.contacts_avator_title);
                        holder.item_text = (wm_TextView) view.findViewById(R.id.contacts_name);
                        holder.item_section = (wm_TextView) view.findViewById(R.id.section);
                        holder.item_right_view = view.findViewById(R.id.right_layout);
                        holder.item_invite_text = (wm_TextView) view.findViewById(R.id.invite_btn);
                        holder.chat_image = (ImageView) view.findViewById(R.id.chat_image);
                        holder.item_type = (wm_TextView) view.findViewById(R.id.contacts_type);
                        view.setTag(holder);
                        break;
                    case TYPE_INVITE:
                    	// The invite row has no per-row content and keeps no tag.
                    	view = inflater.inflate(R.layout.wm_layout_contacts_invite_all, null);
                        break;
                    case TYPE_SEPARATOR:
                        view = inflater.inflate(R.layout.wm_layout_contacts_item, null);
                        holder.item_image = (ImageView) view.findViewById(R.id.contacts_avator);
                        holder.item_avatar_text = (wm_TextView) view.findViewById(R.id.contacts_avator_title);
                        holder.item_text = (wm_TextView) view.findViewById(R.id.contacts_name);
                        holder.item_section = (wm_TextView) view.findViewById(R.id.section);
                        holder.item_right_view = view.findViewById(R.id.right_layout);
                        holder.item_invite_text = (wm_TextView) view.findViewById(R.id.invite_btn);
                        holder.chat_image = (ImageView) view.findViewById(R.id.chat_image);
                        holder.item_type = (wm_TextView) view.findViewById(R.id.contacts_type);
                        view.setTag(holder);
                        break;
                }
            } 
            else 
            {
                holder = (Holder) view.getTag();
            }
            switch(row_type) {
                case TYPE_ITEM:
                {
                    // The label is hidden here and shown for separators explicitly, since a
                    // recycled row keeps its last visibility.
                    holder.item_section.setVisibility(View.GONE);
                    if (m_phone_contacts.size() > 0) 
                    {
                        // Shift by one to skip the invite row.
                        set_data(holder, position - 1);
                    } 
                    else
                    {
                        set_data(holder, position);
                    }
                }
                break;
                case TYPE_SEPARATOR:
                {
                    holder.item_section.setVisibility(View.VISIBLE);
                    if (m_phone_contacts.size() > 0) 
                    {
                        set_data(holder, position - 1);
                    } 
                    else 
                    {
                        set_data(holder, position);
                    }
                }
                break;
            }

            return view;
        }
    }

    /**
     * Binds the model at a model index, already shifted past the invite row, from the list for the
     * current mode; the search and full branches differ only in their source list.
     */
    public void set_data(Holder holder, int position)
    {
        if(m_is_search)
        {
        	final wm_contact_model model = m_search_list.get(position);
        	
        	String display_name = model.get_display_name();
        	Bitmap bitmap = model.get_bitmap();
        	String type = model.get_type();
        	String first_char = model.get_first_char();
        	
        	// An empty name shows the unknown_contact text.
        	if (wm_APICaller.is_empty(display_name))
        	{
        		holder.item_text.setText(m_context.getResources().getString(R.string.unknown_contact));
        	}
        	else
        	{
        		holder.item_text.setText(display_name);
        	}
        	
        	// Without a picture, the uppercased first letter of the name is shown on a background
        	// that wm_ImageUtils picks from the phone number, which is null for IM contacts.
        	if (bitmap != null)
            {
	    		holder.item_image.setVisibility(View.VISIBLE);
	    		holder.item_avatar_text.setVisibility(View.GONE);
	    		holder.item_image.setImageBitmap(bitmap);
            }
        	else 
        	{
	    		holder.item_image.setVisibility(View.GONE);
	    		holder.item_image.setImageBitmap(null);
	    		holder.item_avatar_text.setVisibility(View.VISIBLE);
	    		if (wm_APICaller.is_empty(display_name))
	    		{
	    			display_name = "";
	    		}
	    		else
	    		{
	    			display_name = display_name.substring(0, 1).toUpperCase();
	    		}
	    		holder.item_avatar_text.setText(display_name);
	    		holder.item_avatar_text.setBackgroundResource(wm_ImageUtils.get_drawable_for_a_name(model.phone_number));
        	}
        	
        	// The section text is set on every row; getView decides whether it is visible.
        	holder.item_section.setText(first_char);
        	// IM rows show the chat icon; phone rows show the invite button, plus their type label
        	// when one is set.
        	if (!model.get_phone())
        	{
	    		holder.item_type.setVisibility(View.GONE);
	    		holder.item_invite_text.setVisibility(View.GONE);
	    		holder.chat_image.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		if (!wm_APICaller.is_empty(type))
        		{
        			holder.item_type.setVisibility(View.VISIBLE);
        			holder.item_type.setText(type);
        		}
        		else
        		{
        			holder.item_type.setVisibility(View.GONE);
        		}
        		holder.chat_image.setVisibility(View.GONE);
        		holder.item_invite_text.setVisibility(View.VISIBLE);
        		holder.item_invite_text.setText(getResources().getString(R.string.invite));
        	}
            // The listener is replaced on every bind, so a recycled row acts on the model it
            // currently shows.
            holder.item_right_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					button_touched (model);
				}
			});
        }
        else 
        {
        	// Same binding as the search branch, reading from m_allcontacts.
        	final wm_contact_model model = m_allcontacts.get(position);
        	
        	String display_name = model.get_display_name();
        	Bitmap bitmap = model.get_bitmap();
        	String type = model.get_type();
        	String first_char = model.get_first_char();
        	
        	if (wm_APICaller.is_empty(display_name))
        	{
        		holder.item_text.setText(m_context.getResources().getString(R.string.unknown_contact));
        	}
        	else
        	{
        		holder.item_text.setText(display_name);
        	}
        	
        	if (bitmap != null)
            {
	    		holder.item_image.setVisibility(View.VISIBLE);
	    		holder.item_avatar_text.setVisibility(View.GONE);
	    		holder.item_image.setImageBitmap(bitmap);
            }
        	else 
        	{
	    		holder.item_image.setVisibility(View.GONE);
	    		holder.item_image.setImageBitmap(null);
	    		holder.item_avatar_text.setVisibility(View.VISIBLE);
	    		if (wm_APICaller.is_empty(display_name))
	    		{
	    			display_name = "";
	    		}
	    		else
	    		{
	    			display_name = display_name.substring(0, 1).toUpperCase();
	    		}
	    		holder.item_avatar_text.setText(display_name);
	    		holder.item_avatar_text.setBackgroundResource(wm_ImageUtils.get_drawable_for_a_name(model.phone_number));
        	}
        	
        	holder.item_section.setText(first_char);
        	if (!model.get_phone())
        	{
	    		holder.item_type.setVisibility(View.GONE);
	    		holder.item_invite_text.setVisibility(View.GONE);
	    		holder.chat_image.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		if (!wm_APICaller.is_empty(type))
        		{
        			holder.item_type.setVisibility(View.VISIBLE);
        			holder.item_type.setText(type);
    			}
    			else
    			{
    				holder.item_type.setVisibility(View.GONE);
    			}
        		holder.chat_image.setVisibility(View.GONE);
        		holder.item_invite_text.setVisibility(View.VISIBLE);
        		holder.item_invite_text.setText(getResources().getString(R.string.invite));
        	}
        	holder.item_right_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					button_touched (model);
				}
			});
            
        }
        
    }

    /**
     * Touched the button will invite friends or chat with them.
     * @param _model   The invite object.
     */
    private void button_touched (wm_contact_model _model)
    {
    	// IM rows open a chat session and phone rows send an SMS invitation. Both show a
    	// non-cancellable progress dialog that is dismissed on the main queue when the callback
    	// returns.
    	final wm_contact_model model = _model;
    	if (!model.is_phone)
    	{
    		String uuid = model.get_uuid();
    		
    		final ProgressDialog mDialog = new ProgressDialog(m_context);
    		mDialog.setCancelable(false);
    	    mDialog.show();
    	    
    		// Results are handled on the main queue before the dialog is touched or any toast is
    		// shown.
    		wm_IMMgr.shared_mgr().new_session_from_uuid(uuid, false, true, new wm_IMMgr.wm_NewSession_CompleteBlock() {
				
				@Override
				public void NewSession_CompleteBlock(final boolean succ, final boolean full, final boolean empty, String session_id,
                                                     boolean new_add, int type, String share_url, String sys_msg, final ArrayList<String> send_sms) {
					wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
						
						@Override
						public void run() {
							mDialog.dismiss();
							if (succ)
							{
								// send_sms lists invited phone numbers. Names are joined from the
								// contact names or the raw numbers, as in "Ann, Bob", but only
								// their presence matters: the toast shows the fixed
								// invitation_group text, and an empty list shows nothing.
								if (send_sms != null)
								{
									String names = null;
									
									for (String phone : send_sms)
									{
										String name;
										wm_PhoneContact c = wm_Contacts.shared_contacts().get_phone_contact(phone);
										
										if (c != null)
										{
											name = c.get_display_name();
										}
										else
										{
											name = phone;
										}
										
										if (names == null)
										{
											names = name;
										}
										else
										{
											names += ", " + name;
										}
									}
									
									if (names != null)
									{
										Toast.makeText(wm_Application.get_context(), getResources().getString(R.string.invitation_group), Toast.LENGTH_LONG).show();
									}
								}
							}
							
							if (!succ)
							{
								String err_msg;
								// full is checked before empty; if neither is set, the general
								// error text is shown.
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
								
								Toast.makeText(wm_Application.get_context(), err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
    	}
    	else
    	{
    		String phone = model.get_phone_number();
    		
    		final ProgressDialog mDialog = new ProgressDialog(m_context);
    		mDialog.setCancelable(false);
    	    mDialog.show();
    		
    		// Sends an invitation SMS to the row's number, tagged "contacts"; the result toast is
    		// shown on the main queue.
    		wm_APICaller.shared_caller().send_sms(phone, "contacts", null, new wm_APICaller.wm_APICaller_CompleteBlock() {
				
				@Override
				public void CompleteBlock(final boolean succ) {
					wm_GCD.dispatch_async(wm_GCD.dispatch_get_main_queue(), new Runnable() {
						
						@Override
						public void run() {
							mDialog.dismiss();
							if (succ)
							{
								Toast.makeText(wm_Application.get_context(), getResources().getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
							}
							else 
							{
								Toast.makeText(wm_Application.get_context(), getResources().getString(R.string.general_err), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
    	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the tapped position the same way the adapter does: while phone contacts exist,
        // position 0 is the invite row and every other position is position - 1 in the active
        // list.
        if (!m_is_search)
		{
			if (m_phone_contacts.size() > 0)
			{
				if (position == 0)
				{
					// Guests are sent to registration instead of the invite-all screen.
					if (wm_IMAccount.shared_account().get_guest())
					{
						if (m_delegate != null) 
			   			{
			   				m_delegate.open_reg();
			   			}
			   		}
					else
					{
						if (m_delegate != null) 
			   			{
			   				m_delegate.open_invite_all();
			   			}
					}
				}
				else
				{
					// The size check guards the get below.
					if (m_allcontacts != null && m_allcontacts.size() > 0)
		   			{
		   				wm_contact_model model = m_allcontacts.get(position - 1);
		   				String uuid = model.get_uuid();
		   				String phone_number = model.get_phone_number();
		   				
		   				// Phone rows pass their number and IM rows their uuid.
		   				if (model.is_phone)
			   			{
			   				if (m_delegate != null) 
				   			{
				   				m_delegate.open_phone_contact(phone_number);
				   			}
			   			}
		   				else
		   				{
			   				if (m_delegate != null) 
				   			{
				   				m_delegate.open_im_contact(uuid);
				   			}
		   				}
		   			}
				}
			}
			else 
   			{
   				if (m_allcontacts != null && m_allcontacts.size() > 0)
	   			{
	   				wm_contact_model model = m_allcontacts.get(position);
	   				String uuid = model.get_uuid();
	   				String phone_number = model.get_phone_number();
	   				
	   				if (model.is_phone)
		   			{
		   				if (m_delegate != null) 
			   			{
			   				m_delegate.open_phone_contact(phone_number);
			   			}
		   			}
	   				else
	   				{
		   				if (m_delegate != null) 
			   			{
			   				m_delegate.open_im_contact(uuid);
			   			}
	   				}
	   			}
   			}
		}
		else
		{
			if (m_phone_contacts.size() > 0)
			{
				// In search mode the invite row opens invite-all without the guest check used
				// outside search.
				if (position == 0)
				{
					if (m_delegate != null) 
		   			{
		   				m_delegate.open_invite_all();
		   			}
				}
				else
				{
					if (m_search_list != null && m_search_list.size() > 0)
		   			{
		   				wm_contact_model model = m_search_list.get(position - 1);
		   				String uuid = model.get_uuid();
		   				String phone_number = model.get_phone_number();
		   				
		   				// Same dispatch as the full list, reading the filtered model at position -
		   				// 1.
		   				if (model.is_phone)
			   			{
			   				if (m_delegate != null) 
				   			{
				   				m_delegate.open_phone_contact(phone_number);
				   			}
			   			}
		   				else
		   				{
			   				if (m_delegate != null) 
				   			{
				   				m_delegate.open_im_contact(uuid);
				   			}
		   				}
		   			}
				}
			}
			else 
   			{
   				if (m_search_list != null && m_search_list.size() > 0)
	   			{
	   				// Without an invite row, the position indexes m_search_list directly.
	   				wm_contact_model model = m_search_list.get(position);
	   				String uuid = model.get_uuid();
	   				String phone_number = model.get_phone_number();
	   				
	   				if (model.is_phone)
		   			{
		   				if (m_delegate != null) 
			   			{
			   				m_delegate.open_phone_contact(phone_number);
			   			}
		   			}
	   				else
	   				{
		   				if (m_delegate != null) 
			   			{
			   				m_delegate.open_im_contact(uuid);
			   			}
	   				}
	   			}
   			}
		}
    }
}
