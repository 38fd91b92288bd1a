/*
 * Stand-in for the legal-pages SDK, which no registry serves: the languages its pages come in.
 * The addresses of the three pages for a language are made here, and nowhere else.
 */
package com.alnolin.android.sdk.legal;

public enum Language
{
    LEGO_enUS("en-us");

    static final String PRIVACY_POLICY = "privacy-policy";
    static final String TERMS_OF_USE = "terms-of-use";
    static final String COOKIE_POLICY = "cookie-policy";

    private final String mCode;

    Language(String code)
    {
        mCode = code;
    }

    /** The address of one of the three pages in this language. */
    String pageUrl(String page)
    {
        return "https://legal.example.com/" + mCode + "/" + page;
    }
}
