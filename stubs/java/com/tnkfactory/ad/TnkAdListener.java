// Stands in for com.tnkfactory.ad.TnkAdListener of the TNK Factory ad SDK.
package com.tnkfactory.ad;

public interface TnkAdListener {
    void onClose(int type);
    void onShow();
    void onFailure();
}
