/*
 * Keeps the item list and adapter and, when Constants.config.preload is "1", loads the pages
 * behind up to five items into hidden WebViews so rows can show a preloaded mark. preLoad turns an
 * item index into a window of URLs through getUrl. preLoadUrl loads them one after another in a
 * new hidden WebView and flags each item when its page reaches full progress. A broadcast with
 * action "com.calvivik.pad.CacheReceiver" clears every flag, and onDestroy unregisters it and
 * destroys the WebViews.
 */
package com.calvivik.view.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.util.Constants;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BaseLoginedActivity extends BaseActivity
{

    private static final String TAG = "BaseLoginedActivity";

    protected List<ListItem> listItems = new ArrayList<ListItem>();

    protected ListAdapter listAdapter;

    /** The list item last opened, whose read mark a refresh updates. */
    protected ListItem currItem;

    /**
     * Holds this once _onCreate has run; preLoadUrl passes it to CookieSyncManager.createInstance
     * as the context.
     */
    private BaseLoginedActivity baseLoginedActivity;

    private int indexUrlList = 0;

    /**
     * Each preLoadUrl call adds its WebView here, and all of them stay alive until onDestroy
     * destroys them and clears the list.
     */
    private final List<WebView> preloadWebViews = new ArrayList<WebView>();

    /**
     * Registered in _onCreate only while preloading is on; on the cache broadcast it unflags every
     * item and redraws the list if an adapter is set.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            for (ListItem listItem : listItems)
            {
                listItem.setIsPreLoaded(false);
            }
            if(listAdapter != null)
            {
                listAdapter.notifyDataSetChanged();
            }
        }
    };
    
    @Override
    protected boolean _onCreate(Bundle savedInstanceState)
    {

        super._onCreate(savedInstanceState);

        baseLoginedActivity = this;
        
        // Calling equals on the literal makes a null setting count as off, so no receiver is
        // registered then.
        if("1".equals(Constants.config.preload))
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.calvivik.pad.CacheReceiver");
            registerReceiver(receiver, intentFilter);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as when the flag no longer matches its value at create; the empty catch lets
        // teardown continue.
        try
        {
            if("1".equals(Constants.config.preload))
            {
                unregisterReceiver(receiver);
            }
        }
        catch (Exception e)
        {
        }
        for (WebView preloadWebView : preloadWebViews)
        {
            preloadWebView.destroy();
        }
        preloadWebViews.clear();
        super.onDestroy();
    }

    /**
     * Loads the item at currentIndex and up to four after it. With seven items and currentIndex 4,
     * end is 9 and is cut to 7, so items 4, 5 and 6 are loaded. An index at or past the size gives
     * an empty list, which preLoadUrl ignores.
     */
    public synchronized void preLoad(int currentIndex)
    {
        if(!"1".equals(Constants.config.preload))
        {
            return;
        }
        if (listItems == null || listItems.isEmpty())
        {
            return;
        }
        List<String> urlList = new ArrayList<String>();

        int end = currentIndex + 5;
        if (end > listItems.size())
        {
            end = listItems.size();
        }
        for (int i = currentIndex; i < end; i++)
        {
            urlList.add(getUrl(i));
        }
        preLoadUrl(urlList, currentIndex);
    }

    /**
     * Returns null here; preLoad calls it once per index in its window, and subclasses can
     * override it to return that item's page URL.
     */
    protected String getUrl(int currentIndex)
    {
        return null;
    }
    
    /**
     * Walks the URLs one after another in a single hidden WebView. Each page that reaches 100%
     * marks item firstLocal plus this run's own position as preloaded, then starts the next URL, up to index
     * size - 1.
     */
    public synchronized void preLoadUrl(final List<String> urlList, final int firstLocal)
    {
        if (urlList == null || urlList.isEmpty())
        {
            return;
        }
        // Each call walks its URLs with its own position counter.
        indexUrlList = 0;
        // An array lets the anonymous WebChromeClient, which may capture only effectively final
        // locals, advance the position as pages finish.
        final int[] indexInRun = new int[] {0};
        final int urlListSize = urlList.size();
        try
        {
            final int length = urlListSize - 1;
            final SoftReference<WebView> webview = new SoftReference<WebView>(new WebView(
                    BaseLoginedActivity.this));
            if (webview.get() != null)
            {
                preloadWebViews.add(webview.get());
                webview.get().setVisibility(View.GONE);
                webview.get().getSettings().setJavaScriptEnabled(true);
                webview.get().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // Cached resources are used when present, even expired ones, and the network only
                // otherwise.
                webview.get().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                webview.get().setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public synchronized void onProgressChanged(WebView view, int newProgress)
                    {
                        try
                        {
                            // For example with firstLocal 4, full progress on URL 1 marks item 5
                            // and then loads URL 2. If the list has shrunk below that index, get
                            // throws, the catch only prints it, and no further URL loads.
                            if (newProgress == 100 && listItems != null && !listItems.isEmpty()
                                    && firstLocal + indexInRun[0] >= 0 && listAdapter != null)
                            {
                                listItems.get(firstLocal + indexInRun[0]).setIsPreLoaded(true);
                                listAdapter.notifyDataSetChanged();
                                if(webview.get() != null && indexInRun[0] < length)
                                {
                                    // Raising the counter before the load charges the next full
                                    // progress to the new URL's item.
                                    webview.get().loadUrl(urlList.get(++indexInRun[0]));
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                });
                try
                {
                    String UA = "E-Mobile/" + getVersionName() + " (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83)"
                            + " AppleWebKit/553.1" + "(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
                    webview.get().getSettings().setUserAgentString(UA);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                webview.get().setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                    {
                        // Pages with a certificate error are not loaded.
                        handler.cancel();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
                    {
                        // Requests to any URL containing ".googleapis.com" get an empty response
                        // with no MIME type, encoding or data.
                        if (url.contains(".googleapis.com"))
                            return new WebResourceResponse(null, null, null);
                        else
                            return super.shouldInterceptRequest(view, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Links inside a preloaded page load in the same hidden WebView; returning
                        // true marks the navigation as handled.
                        view.loadUrl(url);
                        return true;
                    }

                });
                // The session cookie is set for the first URL and synced before that URL loads, so
                // the first request carries it.
                CookieSyncManager.createInstance(baseLoginedActivity);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(urlList.get(0), "JSESSIONID=" + Constants.sessionKey);
                CookieSyncManager.getInstance().sync();
                webview.get().loadUrl(urlList.get(0));

            }

        }
        catch (Exception e)
        {
            // Setup failures are only printed; a WebView already added stays in preloadWebViews
            // until onDestroy.
            e.printStackTrace();
        }
    }
    


    /**
     * A list screen updates its last opened item here.
     */
    public void refresh()
    {
    }
}
