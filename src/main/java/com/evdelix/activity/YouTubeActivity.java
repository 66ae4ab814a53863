/*
 * Shows an alert with an embedded video, a message rendered from HTML and a single action button;
 * the static fields supply the video, the button text, the button's link and the message. The
 * default result is "cancelled". Clicking the button passes an "ok" response to the service, opens
 * the button link in a browser, returns RESULT_OK with a "result" extra of "clicked" and finishes.
 */
package com.evdelix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.evdelix.R;
import com.evdelix.WeQ4UService;
import com.evdelix.util.MLog;

public class YouTubeActivity extends Activity implements View.OnClickListener {

    /**
     * These public static values are read in onCreate and onClick, so values assigned before the
     * activity starts are the ones used.
     */
    public static String videoURL = "https://www.youtube.com/embed/LvisYtUVvLA";
    public static String buttonText = "Help QueueMate";
    public static String buttonURL = "https://queuemate.example/crowdjustice";
    public static String message =
            "<span style=\"color: red;\"><b><i>STOP!</i></b></span><br><br>" +
                    "Help QueueMate fight for justice!<br><br>" +
                    "The future of QueueMate is at stake.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoalert);

        // A bottom padding of 56.25% makes the div's height 9/16 of its width, a 16:9 box; for
        // example, a 320 px width gives 180 px. The absolutely positioned iframe sits inside that
        // box.
        String html = "<html><body style=\"margin: 0px; padding: 0px\">" +
                "<div style=\"position: relative; padding-bottom: 56.25%\">" +
                "<iframe width=\"100%\" height=\"100%\" style=\"position: absolute; width; 100% height; 100%\"  src=\"" + videoURL + "\" frameborder=\"0\" allowfullscreen></iframe>" +
                "</div></body></html>";
        final WebView mWebView = (WebView) findViewById(R.id.mWebView);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load followed links itself instead of handing
                // them to another app.
                return false;
            }
        });

        // JavaScript is enabled so that the embedded player page can run its scripts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadData(html, "text/html", "utf-8");

        Button b = ((Button)findViewById(R.id.alertButton));
        b.setOnClickListener(this);
        b.setText(buttonText);

        ((TextView)findViewById(R.id.videoLabel)).setText(Html.fromHtml(message));

        // Leaving by back or any path other than the button reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED, new Intent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the menu has no items, though it is still allowed to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        MLog.info("Clicked " + v);

        // The response is passed to the service before the browser opens or the activity finishes.
        WeQ4UService.directWrite(CommsActivity.makeMessage("alertAction", "response", "ok"));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(buttonURL));
        startActivity(browserIntent);

        Intent intent = new Intent();
        intent.putExtra("result","clicked");
        // Replaces the default cancelled result so the caller can tell a button click from a
        // dismissal.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static boolean showingVideoAlertForDone() {
        // Always returns true; no condition is checked.
        return true;
    }
}
