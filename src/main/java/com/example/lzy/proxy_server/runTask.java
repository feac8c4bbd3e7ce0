/*
 * Runnable that loads a preset URL into a WebView; setHTML stores both values and returns this, so
 * the task can be set up and posted in one expression.
 */
package com.example.lzy.proxy_server;

import android.webkit.WebView;

/**
 * 在界面线程中让 WebView 载入一个地址 (多为 javascript:)
 */
public class runTask implements Runnable {
    private WebView webView = null;
    private String url = null;

    public runTask setHTML(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
        return this;
    }

    @Override
    public void run() {
        webView.loadUrl(url);
    }
}
