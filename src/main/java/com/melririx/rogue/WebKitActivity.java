package com.melririx.rogue;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melririx.videopoker_ouya_free.R;

import java.net.URI;
import java.net.URISyntaxException;

public class WebKitActivity extends Activity
{
  // Initialized in onCreate
  private OurWebViewClient m_WebViewClient;
  private WebView m_WebView;
  /**
   * Value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a buy
   * request apart.
   */
  public static final int RESULT_BUY_ITEM = 2;

  private class OurWebViewClient extends WebViewClient
  {
    @Override
    public boolean shouldOverrideUrlLoading(WebView pView, String sUrl)
    {
      if (sUrl.startsWith("rogue://"))
      {
        URI pUri;
        String sHost;

        try
        {
          pUri = new URI(sUrl);
          sHost = pUri.getHost();
        }
        catch (URISyntaxException e)
        {
          RogueActivity.Log_e(e, "[OurWebViewClient] Error parsing URL");
          // Returning true stops the WebView from trying to load the unparseable link.
          return true;
        }

        if (sHost.equals("InAppPurchase"))
        {
          UrlQuerySanitizer pQuery = new UrlQuerySanitizer(sUrl);
          String strPaymentMethod = pQuery.getValue("payment_method");
          String strCatalogItemOfferName = pQuery.getValue("catalog_item_offer_name");
          String strUserID = pQuery.getValue("user_id");
          String strCatalogEdition = pQuery.getValue("catalog_edition");

          RogueActivity.Log_d("[OurWebViewClient] payment_method: %s", strPaymentMethod);
          RogueActivity.Log_d("[OurWebViewClient] catalog_item_offer_name: %s", strCatalogItemOfferName);
          RogueActivity.Log_d("[OurWebViewClient] user_id: %s", strUserID);
          RogueActivity.Log_d("[OurWebViewClient] catalog_edition: %s", strCatalogEdition);

          Intent intent = new Intent();
          // The four values are passed on under the extra names the caller reads.
          intent.putExtra("PaymentMethod", strPaymentMethod);
          intent.putExtra("CatalogItemOfferName", strCatalogItemOfferName);
          intent.putExtra("UserID", strUserID);
          intent.putExtra("CatalogEdition", strCatalogEdition);
          setResult(RESULT_BUY_ITEM, intent);
          WebKitActivity.this.finish();
        }
        else if (sHost.equals("ReturnToGame"))
        {
          returnToGame();
        }
      }
      else
        pView.loadUrl(sUrl);

      return true;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The hardware back key leaves the page at once; stepping back through history is only done by
    // backHandler.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      returnToGame();

      return true;
    }
    
    return super.onKeyDown(keyCode, event);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // For Progress dialog
    requestWindowFeature(Window.FEATURE_PROGRESS);

    setContentView(R.layout.webbrowser);

    setProgressBarVisibility(true);

    final WebKitActivity activity = this;

    // Create our WebViewClient
    m_WebViewClient = new OurWebViewClient();

    // Find the WebView and configure
    m_WebView = (WebView)findViewById(R.id.webview);
    m_WebView.getSettings().setJavaScriptEnabled(true);
    m_WebView.getSettings().setBuiltInZoomControls(true);
    m_WebView.getSettings().setUseWideViewPort(true);
    m_WebView.getSettings().setLoadWithOverviewMode(true);

    m_WebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // Activities and WebViews measure progress with different scales.
        // The progress meter will automatically disappear when we reach 100%
        activity.setProgress(progress * 100);
      }
    });

    // Add the build number and config to the user agent string
    String uas = m_WebView.getSettings().getUserAgentString();
    uas = uas.replaceAll("\n", "");
    // A user agent "UA" with config "Cfg" and build "12" becomes "UA Cfg Build 12".
    uas += (" " + RogueActivity.m_sConfigName + " Build " + RogueActivity.m_sBuild);
    m_WebView.getSettings().setUserAgentString(uas);

    // Route URL loading through our client
    m_WebView.setWebViewClient(m_WebViewClient);

    // Kick off the load
    String url = getIntent().getStringExtra("url");

    String sReturnToGameLabel = getIntent().getStringExtra("sReturnToGameLabel");
    String sBackLabel = getIntent().getStringExtra("sBackLabel");

    Button ReturnToGameButton = (Button)findViewById(R.id.ReturnToGameButton);
    ReturnToGameButton.setText(sReturnToGameLabel);

    Button BackButton = (Button)findViewById(R.id.BackButton);
    BackButton.setText(sBackLabel);

    // The client is installed before this load, so links on the first page already go through it.
    m_WebView.loadUrl(url);
  }

  public void returnToGameClickHandler(View view)
  {
    returnToGame();
  }

  public void returnToGame()
  {
    Intent intent = new Intent();

    setResult(RESULT_OK, intent);

    finish();
  }

  public void backHandler(View view)
  {
    // Walks back through the WebView history and returns to the game only when there is none left.
    if (m_WebView.canGoBack())
      m_WebView.goBack();
    else
      returnToGame();
  }
}
