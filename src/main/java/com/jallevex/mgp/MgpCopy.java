/*
 * Shows a cancelable dialog with a single copy item; picking that item puts the text given to the
 * constructor on the system clipboard.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.ClipboardManager;

import com.jallevex.mgp.member.R;

public class MgpCopy {
    
    public MgpCopy(MgpActivity activity, String copyText) {
        m_activity = activity;
        // A null copyText throws here, so m_copyText is never null afterwards.
        m_copyText = new String(copyText);
    }
    
    public void show() {
        AlertDialog.Builder alert = new AlertDialog.Builder(m_activity);
        alert.setCancelable(true);
        alert.setTitle(R.string.please_select);
        String[] items = {m_activity.getString(R.string.copy)};
        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the picked item's position, and 0 is the only item.
                if (which == 0) {
                    copyText();
                }
            }   
        });
        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }
    
    private void copyText() {
    	ClipboardManager cbm = 
    			(ClipboardManager) m_activity.getSystemService(Activity.CLIPBOARD_SERVICE); 
    	cbm.setText(m_copyText);
    }
    
    private MgpActivity m_activity = null;
    private String m_copyText = null;
}
