// Stands in for jp.co.imobile.android.AdRequestResult of the i-mobile ad SDK.
package jp.co.imobile.android;

public class AdRequestResult {

    public enum ResultType {
        SUCCEED, SUCCEED_CLICK, FAILED
    }

    private final ResultType result;

    public AdRequestResult(ResultType result) {
        this.result = result;
    }

    public ResultType getResult() {
        return result;
    }
}
