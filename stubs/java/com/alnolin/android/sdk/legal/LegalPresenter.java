/*
 * Stand-in for the legal-pages SDK, which no registry serves. Each page is shown for its language
 * in a dialog over the activity, holding a WebView that loads the page's address. Closing the
 * dialog reports the page dismissed; a page that fails to load closes it and reports it failed.
 */
package com.alnolin.android.sdk.legal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolin.android.sdk.legal.interfaces.ICookiePolicy;
import com.alnolin.android.sdk.legal.interfaces.IPrivacyPolicy;
import com.alnolin.android.sdk.legal.interfaces.ITermsOfUse;

public class LegalPresenter
{
    private static final String LOGTAG = "LegalPresenter";

    private interface Outcome
    {
        void report(boolean failed);
    }

    private final Activity mActivity;
    private final Language mLanguage;

    public LegalPresenter(Activity activity, Language language)
    {
        mActivity = activity;
        mLanguage = language;
    }

    public void presentPrivacyPolicy(final IPrivacyPolicy listener)
    {
        present(Language.PRIVACY_POLICY, failed -> {
            if (failed) listener.onPrivacyPolicyFailed(); else listener.onPrivacyPolicyDismissed();
        });
    }

    public void presentTermsOfUseForLEGOApps(final ITermsOfUse listener)
    {
        present(Language.TERMS_OF_USE, failed -> {
            if (failed) listener.onTermsOfUseFailed(); else listener.onTermsOfUseDismissed();
        });
    }

    public void presentCookiePolicy(final ICookiePolicy listener)
    {
        present(Language.COOKIE_POLICY, failed -> {
            if (failed) listener.onCookiePolicyFailed(); else listener.onCookiePolicyDismissed();
        });
    }

    private void present(String page, final Outcome outcome)
    {
        final String url = mLanguage.pageUrl(page);
        final boolean[] failed = {false};
        final Dialog dialog = new Dialog(mActivity);
        WebView web_view = new WebView(mActivity);
        web_view.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                failed[0] = true;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface d)
            {
                Log.d(LOGTAG, page + (failed[0] ? " failed" : " dismissed"));
                outcome.report(failed[0]);
            }
        });
        dialog.setContentView(web_view);
        web_view.loadUrl(url);
        dialog.show();
    }
}
