/*
 * Loads a subscription page given in the "url" extra and turns its final redirects into an
 * activity result. The WebViewClient checks each navigation. A URL containing
 * message=ORDER_CANCELED ends with RESULT_CANCELED, one containing message=ORDER_COMPLETE ends
 * with RESULT_OK and a "return" code, and anything else is loaded in place. The progress bar is
 * shown at start and during slow loads, and hidden when WebChromeClient reports 100 percent.
 */
package com.zenretor.android.ubwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenretor.android.ubwall.base.ActivityBase;

public class ActivityWebViewSubscription extends ActivityBase
{
	private String token = null;
	
	@Override
	protected int getContentView() {
		return R.layout.activitywebviewsubscription;
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		
	}

	@Override
	protected void onSaveState(Bundle outState) {
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate()
	{
		View txtLeftCmd = findViewById(R.id.txtLeftCmd);
		txtLeftCmd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		
		if(getIntent() != null)
		{
			Bundle b = getIntent().getExtras();
			
			if(b != null)
			{
				final ProgressBar pbLoading = (ProgressBar)findViewById(R.id.pbLoading);
				String url = b.getString("url");
				
				try
				{
					WebView webview = (WebView) findViewById(R.id.webView);
					
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setSupportZoom(true);
					webview.getSettings().setBuiltInZoomControls(true);
					webview.getSettings().setLoadWithOverviewMode(true);
					webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					webview.getSettings().setUseWideViewPort(true);
					
					webview.setWebViewClient(new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(final WebView view, String url)
						{
							// This check runs before ORDER_COMPLETE, so a URL containing both
							// markers counts as cancelled.
							if (url.contains("message=ORDER_CANCELED"))
							{
								if (getParent() == null)
									setResult(Activity.RESULT_CANCELED, null);
								else
									getParent().setResult(Activity.RESULT_CANCELED, null);

								finish();
								return true;
							} else if (url.contains("message=ORDER_COMPLETE"))
							{
								Intent i = new Intent();
								Bundle b = new Bundle();

								UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
								sanitizer.setAllowUnregisteredParamaters(true);
								sanitizer.parseUrl(url);

								// For example, a URL ending in
								// message=ORDER_COMPLETE&errorcode=12&errormessage=Declined gives
								// return 12 and errmessage Declined. With no errorcode the return
								// is 0, and a non-numeric errorcode leaves it at -1.
								String errorCode = sanitizer.getValue("errorcode");
								String errorMessage = sanitizer.getValue("errormessage");

								int errCode = -1;

								if (errorCode != null)
								{

									try
									{
										errCode = Integer.parseInt(errorCode);
									} catch (Exception e)
									{

									}

									b.putInt("return", errCode);
									b.putString("errmessage", errorMessage);
								} else
									b.putInt("return", 0);

								i.putExtras(b);

								if (getParent() == null)
									setResult(Activity.RESULT_OK, i);
								else
									getParent().setResult(Activity.RESULT_OK, i);

								finish();
								return true;
							}

							// The spinner appears only if the page is still below 100 percent
							// after 500 ms, so fast loads do not flash it.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (view.getProgress() < 100)
										pbLoading.setVisibility(View.VISIBLE);
								}
							}, 500);

							// Loading the URL here and returning true keeps every other navigation
							// inside this WebView.
							view.loadUrl(url);

							return true;
						}

						@Override
						public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
						{
							// Any SSL error cancels the load instead of proceeding, so that page
							// never appears.
							handler.cancel();
						}

						@Override
						public void onPageFinished(WebView view, String url)
						{
							super.onPageFinished(view, url);
						}
					});

					pbLoading.setVisibility(View.VISIBLE);

					webview.setWebChromeClient(new WebChromeClient()
					{
						@Override
						public void onProgressChanged(WebView view, int progress)
						{
							// Hides the bar at 100 percent. The delayed task in
							// shouldOverrideUrlLoading shows it again only if progress is below
							// 100 at that moment.
							if (progress == 100)
							{
								try
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											pbLoading.setVisibility(View.GONE);
										}
									});
								} catch (Exception e)
								{

								}
							}
						}
					});

					webview.loadUrl(url);
				} catch (Exception e)
				{

				}
			}
		}
	}
}
