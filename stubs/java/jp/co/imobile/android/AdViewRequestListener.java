// Stands in for jp.co.imobile.android.AdViewRequestListener of the i-mobile ad SDK.
package jp.co.imobile.android;

public interface AdViewRequestListener {
    void onCompleted(AdRequestResult result, AdView view);
    void onFailed(AdRequestResult result, AdView view);
}
