/*
 * Stand-in for the legal-pages SDK, which no registry serves: how LegalPresenter reports back
 * on the page it presented.
 */
package com.alnolin.android.sdk.legal.interfaces;

public interface ICookiePolicy
{
    void onCookiePolicyFailed();

    void onCookiePolicyDismissed();
}
