/*
 * Keeps the signed-in account's friend set and block set in memory, each guarded by its own static
 * read-write lock. The friend set is loaded from the mail store when the object is built and again
 * by reload. Sending a message to a non-friend asks the server to make them friends. On success,
 * or when told a friendship already exists, the uuid is added, saved to the store and passed to
 * the delegate. The block set is replaced whole by sync_blocks and edited one uuid at a time by
 * add_block and remove_block.
 */
package im.mera.meraim_android.ContactsArch;

import im.mera.meraim_android.Classes.wm_APICaller;
import im.mera.meraim_android.Classes.wm_GCD;
import im.mera.meraim_android.Classes.wm_MailStore;
import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.IMArch.wm_IMMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class wm_IMFriends {
    private static ReadWriteLock lock = new ReentrantReadWriteLock();
    private static ReadWriteLock block_lock = new ReentrantReadWriteLock();

    private static wm_IMFriends __shared_friends = null;
    /**
     * Creates the instance on first use; the method is synchronized, so concurrent first callers
     * get the same object, and that first caller's thread does the initial store load.
     */
    public static synchronized wm_IMFriends shared_friends() {
        if( __shared_friends == null )
        {
            __shared_friends = new wm_IMFriends();
        }

        return __shared_friends;
    }

    public wm_IMFriends() {
        // Loads on the constructing thread rather than the contacts queue, so the set is already
        // filled when shared_friends returns.
        __reload_without_dispatch();
    }

    private Set<String> m_friends = new HashSet<>();
    /**
     * Replaces m_friends with the stored friend uuids of the current account. With no account
     * uuid, both the friend and block sets are emptied, so nothing from an earlier account stays.
     */
    private void __reload_without_dispatch() {
        lock.writeLock().lock();
        try {
            String im_uuid = wm_IMAccount.shared_account().uuid;
            if (wm_APICaller.is_empty(im_uuid)) {
                m_friends.clear();
                // m_blocks is cleared here under block_lock, as its other users take it.
                block_lock.writeLock().lock();
                m_blocks.clear();
                block_lock.writeLock().unlock();

                return ;
            } else {
                m_friends.clear();

                // A null result leaves the set empty, because it was cleared just above.
                ArrayList<String> friends = wm_MailStore.shared_store().load_all_friends_uuids(im_uuid);
                if( friends != null )
                {
                    m_friends.addAll(friends);
                }
            }

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Queues the reload on the contacts queue and returns at once, so an all_friends call made
     * right after may still return the old set.
     */
    public void reload() {
        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                __reload_without_dispatch();
            }
        });
    }

    /**
     * Does nothing without a signed-in account. A uuid equal to the own account uuid or
     * SYSTEM_UUID never reaches be_friends.
     */
    public void sent_msg_to(final String _uuid) {
        final String im_uuid = wm_IMAccount.shared_account().uuid;
        if( wm_APICaller.is_empty(im_uuid) )
            return ;

        // Reads m_friends under the lock and throws if _uuid is null. Duplicate calls before the
        // server answers each send be_friends.
        if( !is_friend(_uuid) && !_uuid.equals(wm_IMAccount.shared_account().uuid) && !_uuid.equals(wm_IMMgr.SYSTEM_UUID))
        {
            // An unknown contact's profile is requested by uuid with no callback, alongside the
            // be_friends request, not before it.
            if( !wm_Contacts.shared_contacts().is_exists_uuid(_uuid))
            {
                ArrayList<String> r = new ArrayList<>();
                r.add(_uuid);

                wm_APICaller.shared_caller().get_users(r, null);
            }

            wm_APICaller.shared_caller().be_friends(_uuid, new wm_APICaller.wm_APICaller_CompleteBlock() {
                @Override
                public void CompleteBlock(boolean succ) {
                    if( succ ) {
                        // The set update, store write and delegate call run on the contacts queue,
                        // like the other friend writers; a failed request changes nothing.
                        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
                            @Override
                            public void run() {
                                lock.writeLock().lock();
                                try {
                                    if (!m_friends.contains(_uuid)) {
                                        m_friends.add(_uuid);
                                    }
                                } finally {
                                    lock.writeLock().unlock();
                                }

                                // The store write and delegate call come after the write lock is
                                // released.
                                wm_MailStore.shared_store().save_friend_sent(_uuid, wm_IMAccount.shared_account().uuid);

                                if(delegate != null) {
                                    delegate.new_friend(_uuid);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Callbacks run on the contacts queue: old_friend for a friendship reported as already
     * existing, new_friend after a successful be_friends, cancel_friend after a removal.
     */
    public interface wm_IMFriends_Delegate {
        void old_friend(final String _uuid);
        void new_friend(final String _uuid);
        void cancel_friend(final String _uuid);
    }

    /**
     * Single listener read without synchronization; while it is null, events are dropped.
     */
    public wm_IMFriends_Delegate delegate;

    /**
     * Marks _uuid as a friend without asking the server; only the first call for a uuid saves it
     * and reports old_friend, and repeats do nothing.
     */
    public void be_friend_already(final String _uuid)
    {
        final String im_uuid = wm_IMAccount.shared_account().uuid;
        if( wm_APICaller.is_empty(im_uuid) )
            return ;

        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                boolean r = false;
                lock.writeLock().lock();
                try {
                    if( !m_friends.contains(_uuid) ) {
                        r = true;
                        m_friends.add(_uuid);

                        // The store write happens inside the write lock here, unlike in
                        // sent_msg_to.
                        wm_MailStore.shared_store().save_friend_sent(_uuid, wm_IMAccount.shared_account().uuid);
                    }
                } finally {
                    lock.writeLock().unlock();
                }

                if( r ) {
                    if( delegate != null ) {
                        delegate.old_friend(_uuid);
                    }
                }
            }
        });
    }

    /**
     * Saves the not-friend state and reports cancel_friend even when _uuid was not in the set.
     */
    public void remove_friend(final String _uuid) {
        final String im_uuid = wm_IMAccount.shared_account().uuid;
        if( wm_APICaller.is_empty(im_uuid) )
            return ;

        wm_GCD.dispatch_async(wm_Contacts.CONTACTS_QUEUE_NAME, new Runnable() {
            @Override
            public void run() {
                lock.writeLock().lock();
                try {
                    if( m_friends.contains(_uuid) ) {
                        m_friends.remove(_uuid);
                    }
                } finally {
                    lock.writeLock().unlock();
                }

                wm_MailStore.shared_store().save_friend_no_sent(_uuid, wm_IMAccount.shared_account().uuid);

                if(delegate != null) {
                    delegate.cancel_friend(_uuid);
                }
            }
        });
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock and are unaffected by later
     * changes.
     */
    public Set<String> all_friends() {
        lock.readLock().lock();
        Set<String> r;
        try {
            r = new HashSet<>(m_friends);
        } finally {
            lock.readLock().unlock();
        }

        return r;
    }

    public boolean is_friend(String _uuid) {
        // The own account uuid and SYSTEM_UUID count as friends without being stored; a null _uuid
        // skips this shortcut and goes to the set lookup.
        if( _uuid != null && _uuid.equals(wm_IMAccount.shared_account().uuid) || _uuid != null && _uuid.equals(wm_IMMgr.SYSTEM_UUID) )
        {
            return true;
        }

        boolean r = false;
        lock.readLock().lock();
        try {
            r = m_friends.contains(_uuid);
        } finally {
            lock.readLock().unlock();
        }

        return r;
    }

    /**
     * Guarded by block_lock, separately from lock, so block checks do not wait on friend updates.
     */
    private Set<String> m_blocks = new HashSet<>();
    /**
     * A null list clears the blocks. Otherwise the set is replaced by a new one, so duplicates
     * collapse, and profiles are requested for blocked uuids unknown to contacts. Example:
     * ["a","a","b"] with "b" unknown gives {a,b} and one get_users call for ["b"].
     */
    public void sync_blocks(ArrayList<String> _blocks) {
        block_lock.writeLock().lock();
        try {
            if( _blocks == null )
            {
                m_blocks.clear();
                return ;
            }

            m_blocks = new HashSet<>(_blocks);

            ArrayList<String> uuids = new ArrayList<>();
            for (String uuid : m_blocks) {
                if(!wm_Contacts.shared_contacts().is_exists_uuid(uuid))
                {
                    uuids.add(uuid);
                }
            }

            if( uuids.size() > 0 )
            {
                // get_users is called while the write lock is still held.
                wm_APICaller.shared_caller().get_users(uuids, null);
            }

        } finally {
            block_lock.writeLock().unlock();
        }
    }

    public boolean is_blocked(String _uuid) {
        boolean r = false;
        block_lock.readLock().lock();
        r = m_blocks.contains(_uuid);
        block_lock.readLock().unlock();

        return r;
    }

    public void add_block(String _uuid) {
        block_lock.writeLock().lock();
        m_blocks.add(_uuid);
        block_lock.writeLock().unlock();
    }

    public void remove_block(String _uuid) {
        block_lock.writeLock().lock();
        m_blocks.remove(_uuid);
        block_lock.writeLock().unlock();
    }
}
