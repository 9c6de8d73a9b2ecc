/*
 * The three constructors pass straight to WebView's own, covering creation from code, inflation
 * from XML, and inflation with a default style attribute.
 */
package com.valvolin.trailmark.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the player layouts inflate. It adds nothing to WebView; the layouts name this class
 * so the players can type their field with it.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
