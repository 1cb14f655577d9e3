package com.evsalia.tabook.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.evsalia.tabook.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

public class WebViewDialog extends DialogFragment {
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The caller must set arguments with a "url" string before the dialog is shown.
        final String url = args.getString("url");

        final View view = getActivity().getLayoutInflater().inflate(R.layout.web_view_dialog_layout, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        final WebView webView = (WebView) view.findViewById(R.id.web_view_dialog_web_view);
        EditText edit = (EditText) view.findViewById(R.id.web_view_dialog_edit_text);
        edit.setFocusable(true);
        edit.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
        webView.requestFocus(View.FOCUS_DOWN);
        // The page sees "taBookAndroid" in place of the platform's default user-agent.
        webView.getSettings().setUserAgentString("taBookAndroid");
        Log.d(getClass().getSimpleName(), webView.getSettings().getUserAgentString());

        // On press and release the WebView takes focus, so fields in the page can receive keyboard
        // input.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the touch for the WebView to handle normally, so
                // scrolling and clicks still work.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    Log.d(getClass().getSimpleName(), "url = NULL " + url);
                    return false;
                }
                Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading = " + url);

                if (url.contains("ciao://view")) {
                    Log.d(getClass().getSimpleName(), "ciao:view entered");
                    dismiss();
                    return true;
                }
                if (url.contains("openbrowser://")) {
                    Log.d(getClass().getSimpleName(), "openbrowser");
                    String trimmedUrl = url.replace("openbrowser://", "");
                    trimmedUrl = trimmedUrl.replace("%3A%2F%2F", "://");
                    // If nothing is left after the prefix, no intent is sent, but the navigation
                    // is still consumed.
                    if (!trimmedUrl.equalsIgnoreCase("")) {
                        Intent browser = new Intent(Intent.ACTION_VIEW);
                        browser.setData(Uri.parse(trimmedUrl));
                        startActivity(browser);
                    }
                    Log.d(getClass().getSimpleName(), "trimmedUrl =" + trimmedUrl);

                    return true;
                }
                if (url.contains("openmail://")) {
                    Log.d(getClass().getSimpleName(), "openmail");
                    dismiss();
                    sendSupportEmail(url);
                    return true;
                }

                // Loading the link here and returning true keeps ordinary links inside the dialog.
                view.loadUrl(url);
                return true;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }


    private void sendSupportEmail(String url) {
        Log.d(getClass().getSimpleName(), "url = " + url);

        url = url.replace("openmail://", "");

        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Brackets and double quotes are removed everywhere in the string, including inside the
        // message.
        url = url.replace("[", "").replace("]", "").replace("\"", "");
        List<String> stringList = Arrays.asList(url.split("\\s*,\\s*"));
        // A link without recipient, two lines and message has nothing to send.
        if (stringList.size() < 4) {
            return;
        }

        Log.d(getClass().getSimpleName(), "string 1 = " + stringList.get(0));
        Log.d(getClass().getSimpleName(), "string 2 = " + stringList.get(1));
        Log.d(getClass().getSimpleName(), "string 3 = " + stringList.get(2));
        Log.d(getClass().getSimpleName(), "string 4 = " + stringList.get(3));

        String message = stringList.get(3);
        // This replaces the two characters backslash and n, not a real newline, with an HTML line
        // break.
        message = message.replace("\\n", "<br>");
        String extra = "<br><hr><br>";
        extra += stringList.get(1) + "<br>";
        extra += stringList.get(2) + "<br>";
        String recipient = stringList.get(0);
        extra += message;
        // The third piece serves both as the subject and as the second line of the body. The body
        // is built as a rule, then pieces two and three, then the message.
        String subject = stringList.get(2);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the br and hr tags into styled text for the body.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(extra));
        startActivity(Intent.createChooser(emailIntent, ""));
    }
}
