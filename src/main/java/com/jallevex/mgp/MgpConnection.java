/*
 * Reads the device APN table and switches the preferred APN for the engine's network. The
 * constructor registers as an observer of the preferred-APN row and loads usable entries into
 * m_list, sorted by APN kind. setApn writes a new preferred APN and marks a switch pending; when
 * another party's change is reported, onChange clears the flag and calls the engine network's
 * launch. The proxy lookups either read the system mobile proxy into cached fields or read the
 * proxy stored with a named entry.
 */
package com.jallevex.mgp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public final class MgpConnection extends ContentObserver {
    
    /**
     * The APN_LIST name only clears the pending flag. Otherwise the named entry's APN resolves to
     * the first entry in m_list with that APN, and the preferred row is rewritten only if that id
     * differs from the current one; pending is set only when exactly one row was updated.
     */
    public void setApn(String name) {
        if (name.equals(APN_LIST)) {
            m_pending = false;
        } else {
            m_pending = false;
            Item item = getItem(name);
            if (item != null) {
                item = getApn(item.apn);
                if (item.id != getCurrent()) {
                    ContentResolver resolver = m_activity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("apn_id", item.id);
                    if (resolver.update(PREFERRED, values, null, null) == 1) {
                        m_pending = true;
                    } else {
                        Log.w("Mgp", "MgpConnection.setApn: update");
                    }
                }
            } else {
                Log.w("Mgp", "MgpConnection.setApn: null");
            }
        }
    }
    
    public boolean isPending() {
        return m_pending;
    }
    
    private int getCurrent() {
        ContentResolver resolver = m_activity.getContentResolver();
        Cursor cursor = resolver.query(PREFERRED, new String[]{"_id"}, null, null, null);
        cursor.moveToFirst();
        // Returns -1 when the preferred-APN query yields no row.
        int current = !cursor.isAfterLast() ? cursor.getInt(0) : -1;
        cursor.close();
        return current;
    }
    
    @Override
    public void onChange(boolean selfChange) {
        // Only changes not caused by this observer end the pending switch and relaunch the
        // engine's network.
        if (!selfChange) {
            m_pending = false;
            m_activity.m_engine.m_network.launch();
        }
        super.onChange(selfChange);
    }
    
    /**
     * Checks only on an active mobile connection. It also caches host and port for the no-argument
     * getIp and getPort, so it must be called first; it returns false with no active network or no
     * default proxy.
     */
    public boolean isProxy() {
        ConnectivityManager manager = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            m_proxy_ip = Proxy.getDefaultHost();
            m_proxy_port = Proxy.getDefaultPort();
            if (m_proxy_ip != null && m_proxy_port != -1) {
                return true;
            }
        }
        return false;
    }
    
    public String getIp() {
        return m_proxy_ip;
    }
    
    public int getPort() {
        return m_proxy_port;
    }
    
    /**
     * True when the named entry carries a proxy; queryList set proxy to null for entries without
     * one.
     */
    public boolean isProxy(String name) {
        Item item = getItem(name);
        if (item != null) {
            if (item.proxy != null) {
                return true;
            }
        } else {
            Log.w("Mgp", "MgpConnection.isProxy: null");
        }
        return false;
    }
    
    public String getIp(String name) {
        Item item = getItem(name);
        if (item != null) {
            if (item.proxy != null) {
                return item.proxy;
            } else {
                Log.w("Mgp", "MgpConnection.getIp: proxy null");
            }
        } else {
            Log.w("Mgp", "MgpConnection.getIp: item null");
        }
        return null;
    }
    
    public int getPort(String name) {
        Item item = getItem(name);
        if (item != null) {
            if (item.port != null) {
                // The port is stored as text, and a value that is not a decimal number makes
                // parseInt throw NumberFormatException.
                return Integer.parseInt(item.port);
            } else {
                Log.w("Mgp", "MgpConnection.getPort: port null");
            }
        } else {
            Log.w("Mgp", "MgpConnection.getPort: item null");
        }
        return 0;
    }
    
    /**
     * Linear scan returning the first entry with exactly this name, or null.
     */
    private Item getItem(String name) {
        int size = m_list.size();
        if (size > 0) {
            for (int index = 0; index < size; index++) {
                Item item = m_list.get(index);
                if (item.name.equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }
    
    private Item getApn(String apn) {
        int size = m_list.size();
        if (size > 0) {
            for (int index = 0; index < size; index++) {
                Item item = m_list.get(index);
                if (item.apn.equals(apn)) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Inserts before the first entry of higher order, keeping the list sorted and equal orders in
     * arrival order; with orders [0, 1, 2], a new order-1 entry lands at index 2.
     */
    private void add(Item item) {
        int size = m_list.size();
        for (int index = 0; index < size; index++) {
            Item current = m_list.get(index);
            if (current.order() > item.order()) {
                m_list.add(index, item);
                return ;
            }
        }
        m_list.add(item);
    }
    
    public MgpConnection(MgpActivity activity) {
        // A null handler means onChange is called without being posted to a handler.
        super(null);
        m_activity = activity;
        registerObserver();
        queryList();
    }
    
    private void registerObserver() {
        ContentResolver resolver = m_activity.getContentResolver();
        resolver.registerContentObserver(PREFERRED, false, this);
    }
    
    private void queryList() {
        // This column order drives the index++ reads below, so the two must stay aligned.
        String[] projection = {"_id", "name", "apn", "proxy", "port", "current"};
        ContentResolver resolver = m_activity.getContentResolver();
        Cursor cursor = resolver.query(TABLE, projection, null, null, null);
        if (cursor != null) {
        while (cursor.moveToNext()) {
            Item item = new Item();
            int index = 0;
            item.id = cursor.getInt(cursor.getColumnIndex(projection[index++]));
            item.name = cursor.getString(cursor.getColumnIndex(projection[index++]));
            item.apn = cursor.getString(cursor.getColumnIndex(projection[index++]));
            item.proxy = cursor.getString(cursor.getColumnIndex(projection[index++]));
            item.port = cursor.getString(cursor.getColumnIndex(projection[index++]));
            int current = cursor.getInt(cursor.getColumnIndex(projection[index++]));
            // Only rows flagged current are kept. An empty proxy becomes null with the port
            // cleared, and a row with a proxy but no port is dropped.
            if (current == 1) {
                if (item.proxy == null || item.proxy.length() == 0) {
                    item.proxy = null;
                    item.port = null;
                    add(item);
                } else {
                    if (item.port != null && item.port.length() != 0) {
                        add(item);
                    }
                }
            }
        }
        cursor.close();
        }
    }
    
    public String getList() {
        return APN_LIST;
    }
    
    private static class Item {
        
        public int order() {
            assert apn != null;
            // Order 0 for the listed wap APNs, 1 for the listed net APNs, 2 for any other; add
            // sorts by this.
            if (apn.equals("cmwap") || apn.equals("uniwap") || apn.equals("3gwap") || apn.equals("ctwap")) {
                return 0;
            } else if(apn.equals("cmnet") || apn.equals("uninet") || apn.equals("3gnet") || apn.equals("ctnet")) {
                return 1;   
            } else {
                return 2;
            }
        }
        
        private int id;
        private String name;
        private String apn;
        private String proxy;
        private String port;
        
    }
    
    private MgpActivity m_activity = null;
    private final ArrayList<Item> m_list = new ArrayList<Item>();
    private static final Uri TABLE = Uri.parse("content://telephony/carriers");
    private static final Uri PREFERRED = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Name returned by getList; passing it to setApn only clears the pending flag.
     */
    private static final String APN_LIST = "NULL";
    /**
     * Written by setApn and onChange, read through isPending; volatile so a write is seen across
     * threads.
     */
    private volatile boolean m_pending = false;
    private String m_proxy_ip = null;
    private int m_proxy_port = -1;
    
}
