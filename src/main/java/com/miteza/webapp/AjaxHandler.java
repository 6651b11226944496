/*
 * Takes the text of each AJAX response from page script and parses it as a JSON object. Any
 * top-level value whose text is a valid URL is stored as the activity's previous URL.
 */
package com.miteza.webapp;

import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AjaxHandler{

    private final MainActivity mainActivity;

    public AjaxHandler (MainActivity mainActivity) {
        this.mainActivity=mainActivity;
    }

    /**
     * Called from page script through the ajaxComplete hook set in onPageFinished. Each URL-valued
     * key calls setPrevUrl in turn, in key order. Text that is not a JSON object only prints a
     * stack trace.
     */
    @JavascriptInterface
    public void ajaxResponse(String ajaxResult){
        try {
            JSONObject response = new JSONObject(ajaxResult);
            Iterator<String> iter = response.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = response.get(key);
                if (URLUtil.isValidUrl(value.toString())){
                    mainActivity.setPrevUrl(value.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
