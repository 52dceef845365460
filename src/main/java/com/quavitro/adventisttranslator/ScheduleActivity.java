/*
 * Shows a remote schedule page in a WebView behind a progress dialog. Each resume shows the dialog
 * and reloads the page, and the dialog is dismissed when a page finishes loading. Dismissing the
 * dialog before any page has loaded closes the activity, while back steps through the WebView's
 * history before leaving.
 */
package com.quavitro.adventisttranslator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.velredor.tools.dialog.DialogProgress;

public class ScheduleActivity extends AppCompatActivity{
	private DialogProgress progress;
	private WebView wb_browser;
	private boolean isLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		this.wb_browser = findViewById(R.id.wv_browser);
        // Passing true also clears disk files, so each opening fetches the page again.
        this.wb_browser.clearCache(true);
        WebSettings webSettings = this.wb_browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		// Together with the wide viewport, this zooms the page out until its full width fits the
		// screen.
		webSettings.setLoadWithOverviewMode(true);

        this.progress = new DialogProgress(this, R.style.BoxDialogWhite);
        this.progress.setMessage(getString(R.string.connecting));
        this.progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // isLoaded is never reset, so after the first load a dismissal only hides the
                // dialog; before it, cancelling or pausing closes the activity.
                if(!isLoaded) {
                    finish();
                }
            }
        });
        this.progress.create();
        this.wb_browser.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is set before dismiss so the dismiss listener sees the page as loaded.
                isLoaded = true;
                progress.dismiss();
                super.onPageFinished(view, url);
            }
        });
        this.wb_browser.setWebChromeClient(new WebChromeClient());
	}

	@Override
	protected void onResume() {
        this.progress.show();
        this.wb_browser.loadUrl("http://www.schedule.example/translatorsystem/agenda.html");
		super.onResume();
	}

    @Override
    protected void onPause() {
        // This dismissal also runs the listener, so pausing before the first page finishes closes
        // the activity.
        if (this.progress.isShowing()) {
            this.progress.dismiss();
        }
        super.onPause();
    }

    @Override
	public void onBackPressed() {
		if (this.wb_browser.canGoBack()) {
			this.wb_browser.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
