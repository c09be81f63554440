/*
 * Reuses PrivacyPloicyActivity's page display, overriding only the two hooks that supply this
 * page's path and title.
 */
package com.privavia.matecon;

/**
 * Shows the server's terms of use page, the same way PrivacyPloicyActivity shows its page.
 */
public class TermsOfUseActivity extends PrivacyPloicyActivity {

    @Override
    protected String pageName() {
        return "/terms-of-use.html";
    }

    @Override
    protected String pageTitle() {
        return "Terms of Use";
    }
}
