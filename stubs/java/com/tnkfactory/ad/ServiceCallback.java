// Stands in for com.tnkfactory.ad.ServiceCallback of the TNK Factory ad SDK.
package com.tnkfactory.ad;

import android.content.Context;

public abstract class ServiceCallback {
    public abstract void onReturn(Context context, Object result);
}
