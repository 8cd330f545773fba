/*
 * Shows a single URL in a WebView built in code. loadArtist fills the URL and optional cookie
 * fields from the fragment arguments, and onCreateView uses them to set cookies and load the page.
 * PDF links are handed to an external viewer or to an online viewer. Back presses step through the
 * WebView's history before the base class handles them.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.supapass.android.player.SupaPassPlayerApplication;

import java.util.logging.Level;

public final class WebViewFragment extends SupaPassPlayerBaseFragment {

    private final Logger logger = new Logger(Level.FINE, this);

    private String webViewUrl;
    private String cookiesDomain;
    private Bundle cookiesBundle;
    private WebView webView;

    {
        this.webViewUrl = null;
        this.cookiesDomain = null;
    }

    public WebViewFragment() {
        super();

        // These three keys are the ones loadArtist reads back.
        this.argumentKeys.add("ARG_WEBVIEW_URL");

        this.argumentKeys.add("ARG_WEBVIEW_COOKIES_BUNDLE");
        this.argumentKeys.add("ARG_WEBVIEW_COOKIES_DOMAIN");
    }


    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Setup runs inside one try block. If any step throws, the error is logged and
            // whatever webView holds is returned, which is null if construction itself failed.
            final WebView instantiate = new WebView(getContext());
            webView = instantiate;
            WebView mWebView = webView;

            mWebView.setWebViewClient(new WebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);

            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.setBackgroundColor(getResources().getColor(android.R.color.black));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // Cookies are set only when a domain is given and the bundle has entries. Each key
            // becomes a "key=value" cookie for that domain, so {session: "abc"} for "example.com"
            // sets "session=abc". This happens before loadUrl, so the first request already
            // carries them.
            if (cookiesDomain != null) {
                if (cookiesBundle != null && cookiesBundle.size() > 0) {
                    final CookieManager cookieManager = CookieManager.getInstance();
                    for (String key : cookiesBundle.keySet()) {
                        final String value = cookiesBundle.getString(key);
                        cookieManager.setCookie(cookiesDomain, key + "=" + value);
                    }
                }
            }

            // PDFs go to an external viewer app, falling back to Google's online viewer
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (logger.makeAssertions()) {
                        new StringBuilder("called with url '").append(url).append("'");
                    }

                    // The match is case-sensitive and checks only the end of the string, so
                    // "a.PDF" or "a.pdf?x=1" load normally. Returning true stops the WebView
                    // loading the original URL; false lets it load.
                    if (url.endsWith(".pdf")) {
                        boolean error = false;

                        final Intent openIntent = new Intent(Intent.ACTION_VIEW);
                        openIntent.setDataAndType(Uri.parse(url), "application/pdf");
                        // resolveActivity checks that a PDF viewer app exists, and the catch
                        // covers a start that still fails. Either case sets error, and the page
                        // then opens in the online viewer.
                        if (openIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            try {
                                view.getContext().
                                        startActivity(openIntent);
                            } catch (final ActivityNotFoundException e) {
                                error = true;
                            }
                        } else {
                            error = true;
                        }


                        if (error) {
                            final String google_url = "https://docs.google.com/viewer?url=" + Uri.encode(url);

                            if (logger.makeAssertions()) {
                            }

                            view.loadUrl(google_url);
                        }
                        return true;
                    }
                    return false;
                }
            });


            // webViewUrl is null if the argument was missing or loadArtist has not run.
            mWebView.loadUrl(webViewUrl);


        } catch (final Throwable throwable) {

            if (logger.isInfoEnabled()) {
                logger.info("onCreateView()", "webview initialisation error", throwable);
            }

        }


        return webView;
    }

    /**
     * super runs first, and then the three fields are filled from the arguments registered in the
     * constructor.
     */
    @Override
    protected final void loadArtist() {
        super.loadArtist();

        webViewUrl = getStringArgument("ARG_WEBVIEW_URL");
        cookiesDomain = getStringArgument("ARG_WEBVIEW_COOKIES_DOMAIN");
        cookiesBundle = getBundleArgument("ARG_WEBVIEW_COOKIES_BUNDLE");
    }


    @Override
    public final boolean onBackPressed() {

        if (SupaPassPlayerApplication.logger.makeAssertions()) {
            new StringBuilder("mWebView: ").append(webView);

        }
        // Steps back within the page history while there is any; only when none is left, or no
        // view was created, does the base class handle the press.
        if (webView != null && webView.canGoBack()) {

            if (SupaPassPlayerApplication.logger.makeAssertions()) {
            }
            webView.goBack();
            return true;
        } else {

            if (SupaPassPlayerApplication.logger.makeAssertions()) {
            }
            return super.onBackPressed();
        }
    }

}
