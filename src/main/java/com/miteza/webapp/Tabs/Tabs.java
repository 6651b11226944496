/*
 * Adds the tab bar stylesheet by loading a javascript: URL into the shared WebView, and that
 * script appends a link element to document.head. It therefore has to run after the page has a
 * head, and again for every new page, since a new document drops the earlier link.
 */
package com.miteza.webapp.Tabs;

import com.miteza.webapp.MainActivity;
import com.miteza.webapp.R;

public class Tabs {

    private final MainActivity mainActivity;

    public Tabs(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // Adds the tab bar's stylesheet (tab_url) to the current page; a blank value or "0" turns it off
    public void injectCSS() {
        String tabUrl = mainActivity.getResources().getString(R.string.tab_url);
        // trim is applied only to the blank test. Example: "" and "   " return, "0" returns, but "
        // 0" passes both tests and is loaded as the stylesheet address.
        if (tabUrl.trim().equals("") || tabUrl.equals("0")) {
            return;
        }
        mainActivity.theWebPage.loadUrl("javascript:(function() { document.head.innerHTML += "
                + "'<link rel=\"stylesheet\" href=\"" + tabUrl + "\" type=\"text/css\"/>'; })()");
    }
}
