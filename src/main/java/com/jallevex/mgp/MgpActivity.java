/*
 * Hosts the engine on one screen. onCreate builds the view and the engine, and the view's
 * readiness callback onViewReady loads resources and starts the engine once. Lifecycle callbacks
 * pause and resume the engine's timer and close the engine on destroy. Hardware keys are
 * translated into the engine's own key codes. Requests for photos, barcodes, text and contacts go
 * out as activity launches, and onActivityResult routes their results back into the engine, which
 * is also stored on MgpApplication so code outside the activity can reach it.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

public final class MgpActivity extends Activity {
    
    public MgpView m_view;
    public MgpEngine m_engine;
    /**
     * Guards onViewReady so resource loading and engine start happen once per activity instance,
     * while a new canvas is still requested on every call.
     */
    private boolean m_started = false;
    /**
     * Photo helper for the request in flight; onActivityResult clears it after handing over the
     * result.
     */
    private MgpPhoto m_photo = null;
    private MgpApplication m_app = null;
    
    /**
     * Codes handed to the engine's onKey; onKeyDown translates Android key codes into these
     * values.
     */
    private static final int KEY_OK = 0;
    private static final int KEY_LSK = 1;
    private static final int KEY_RSK = 2;
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 4;
    private static final int KEY_UP = 5;
    private static final int KEY_DOWN = 6;
    private static final int KEY_BACK = 7;
    private static final int KEY_PAGE_UP = 8;
    private static final int KEY_PAGE_DOWN = 9;
    private static final int KEY_TOP = 10;
    private static final int KEY_BOTTOM = 11;
    
    /**
     * Request codes that onActivityResult dispatches on.
     */
    public static final int PHOTO_REQUEST = 0;
    public static final int BARCODE_REQUEST = 1;
    public static final int INPUT_REQUEST = 2;
    public static final int ADDBOOK_REQUEST = 3;
    
    static {
        // Loads the native library when the class is first initialized, before onCreate of any
        // instance runs.
        System.loadLibrary("mgp");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigns m_view and installs it as content in one step; the no-title request above must
        // come before setContentView.
        setContentView(m_view = new MgpView(this));
        m_app = (MgpApplication)getApplication();
        // The engine is created and opened here but started only later in onViewReady, once the
        // view exists.
        m_app.m_engine = new MgpEngine(this);
        m_app.m_engine.open();
        m_engine = m_app.m_engine;
    }
    
    @Override
    protected void onPause() {
        // Stops the engine's timer while the activity is in the background; onResume restarts it.
        m_app.m_engine.m_facility.stopTimer();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        m_engine.m_facility.resumeTimer();
        // Reports network status 3 to the engine on every resume, including the first one after
        // onCreate.
        m_engine.onNetworkStatus(3);
        super.onResume();
    }
    
    public void onViewReady() {
        // Runs on every call; only the block below is limited to the first call.
        m_engine.m_graphics.newCanvas();
        if (!m_started) {
            m_engine.loadResource();
            m_engine.initialize();
            m_engine.start();
            m_started = true;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes the engine opened in onCreate.
        m_engine.close();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // m_slip is told about every key press, mapped or not, before the key is translated.
        m_engine.m_slip.onKey();
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_ENTER:
            m_engine.onKey(KEY_OK);
            break;
        // Volume keys change the music stream directly and show the system volume UI; the engine
        // is not told.
        case KeyEvent.KEYCODE_VOLUME_UP:
        {
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
            break;
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        {
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
            break;
        }
        case KeyEvent.KEYCODE_DPAD_DOWN:
            m_engine.onKey(KEY_DOWN);
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            m_engine.onKey(KEY_UP);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            m_engine.onKey(KEY_LEFT);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            m_engine.onKey(KEY_RIGHT);
            break;
        case KeyEvent.KEYCODE_BACK:
            m_engine.onKey(KEY_BACK);
            break;
        case KeyEvent.KEYCODE_SOFT_LEFT:
            m_engine.onKey(KEY_LSK);
            break;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
            m_engine.onKey(KEY_RSK);
            break;
        // Number keys 4, 6, 2 and 8 act as top, bottom, page up and page down.
        case KeyEvent.KEYCODE_4:
            m_engine.onKey(KEY_TOP);
            break;
        case KeyEvent.KEYCODE_6:
            m_engine.onKey(KEY_BOTTOM);
            break;
        case KeyEvent.KEYCODE_2:
            m_engine.onKey(KEY_PAGE_UP);
            break;
        case KeyEvent.KEYCODE_8:
            m_engine.onKey(KEY_PAGE_DOWN);
            break;
        default:
            break;
        }
        // Every key is reported as handled, so no default handling runs, not even Back finishing
        // the activity or keys left unmapped.
        return true;
    }
    
    /**
     * Each call replaces m_photo, so only the latest request receives the result. maxSize
     * becomes the photo's max size.
     */
    public void openPhoto(int maxSize) {
        m_photo = new MgpPhoto(this);
        m_photo.setMaxSize(maxSize);
        m_photo.openPhoto();
    }
    
    /**
     * Same as openPhoto but takes a new picture with the camera; it also replaces any pending
     * m_photo.
     */
    public void openCamera(int maxSize) {
        m_photo = new MgpPhoto(this);
        m_photo.setMaxSize(maxSize);
        m_photo.openCamera();
    }
    
    public void startEmbeddedWeb(String url) {
        Intent intent = new Intent(this, MgpWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The address travels as the "url" extra, and the FLAG_ACTIVITY_NEW_TASK flag is set on
        // the launch.
        intent.putExtra("url", url);
        startActivity(intent);
    }
    
    public void scanBarcode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // The scan result comes back to onActivityResult under BARCODE_REQUEST.
        startActivityForResult(intent, BARCODE_REQUEST);
    }
    
    public void openAddressbook() {
        // Lets the user pick a contact; the chosen contact's URI comes back under ADDBOOK_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, ADDBOOK_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_REQUEST) {
            // The result goes to the m_photo that launched it, which is then dropped so a stale
            // helper cannot take a later result.
            assert m_photo != null;
            if (m_photo != null) {
                m_photo.onResult(requestCode, resultCode, data);
                m_photo = null;
            } else {
                // With no pending photo helper, only a toast is shown.
                Toast.makeText(this, "\u51fa\u9519\u8bef\u5566\uff01", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == BARCODE_REQUEST) {
            // Only result code 0 with data forwards the scanned text, as bytes in the platform
            // default charset; anything else gives the engine null.
            if (resultCode == 0 && data != null) {
                String res = data.getStringExtra("result");
                m_engine.onFile(res.getBytes());
            } else {
                m_engine.onFile(null);
            }
        } else if (requestCode == INPUT_REQUEST) {
            // Same rule for typed text: code 0 with data forwards the "text" extra, anything else
            // forwards null.
            if (resultCode == 0 && data != null) {
               m_engine.onText(data.getStringExtra("text"));
            } else {
               m_engine.onText(null);
            }
        } else if (requestCode == ADDBOOK_REQUEST) {
            // For a picked contact, the name and mobile number are stored under fixed engine keys
            // before the engine callback is invoked, so the callback can read both.
            if(resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = managedQuery(contactData, null, null, null, null);
                // The cursor's first row is the picked contact.
                c.moveToFirst();
                String name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                String mobile = getContactMobile(c);                
                m_engine.setString("__key_addressbook_name", name);
                m_engine.setString("__key_addressbook_mobile_mail", mobile);
                m_engine.invoke("__function_on_addressbook");
            }
        }
    }
    
    /**
     * Returns the contact's mobile number, or an empty string when the contact has no phone or no
     * mobile-type number. Every phone row for the contact id is scanned and each mobile row
     * overwrites the last, so for a contact with two mobile numbers the later row's number is
     * returned.
     */
    private String getContactMobile(Cursor cursor) {
        int phoneNumColumnIndex = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER); 
        int phoneNum = cursor.getInt(phoneNumColumnIndex);
        String mobile = "";
        if(phoneNum > 0) {
            int idColumn = cursor.getColumnIndex(Contacts._ID);
            String contactid = cursor.getString(idColumn);
            // Phone rows are selected by contact id through a bound selection argument.
            Cursor phone = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, 
                                                      null, 
                                                      Phone.CONTACT_ID + " = ?", 
                                                      new String[]{contactid}, 
                                                      null); 
            if(phone.moveToFirst()) {
                for(; !phone.isAfterLast(); phone.moveToNext()) {
                    int index = phone.getColumnIndex(Phone.NUMBER); 
                    int typeindex = phone.getColumnIndex(Phone.TYPE); 
                    int type = phone.getInt(typeindex); 
                    if(type == Phone.TYPE_MOBILE){
                        mobile = phone.getString(index);
                    }
                }
            }
            // Only the phone cursor is closed here; the contact cursor passed in came from
            // managedQuery.
            if(!phone.isClosed()){ 
                phone.close(); 
            }
        }
        return mobile;
    }
    
}
