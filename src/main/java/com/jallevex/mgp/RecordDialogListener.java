package com.jallevex.mgp;

/**
 * Package-private, so only types in com.jallevex.mgp can implement or reference it.
 */
interface RecordDialogListener {
    void onSend(boolean finished);
}
