/*
 * Callback that BudUtil invokes with a download URL when the server reports a higher app version.
 */
package com.valmerel.icdm2019d.GCM;

public interface CallVerCheck {
    void callVerCheck(String url);
}
