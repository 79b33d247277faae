/*
 * Dialog fragment built in code: a WebView showing the sponsor page fills the space above a close
 * button. The page's base URL comes from the "eventUrl" argument when one was given, otherwise
 * from BudUtil.getEventURL.
 */
package com.valmerel.icdm2019d;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valmerel.icdm2019d.util.BudUtil;

// The event's sponsor page, with a close button
public class DialogAdActivity extends DialogFragment {

    public static DialogAdActivity newInstance() {
        return new DialogAdActivity();
    }

    // for an app with its own BudUtil: its event URL
    public static DialogAdActivity newInstance(String eventUrl) {
        DialogAdActivity dialog = new DialogAdActivity();
        Bundle arguments = new Bundle();
        arguments.putString("eventUrl", eventUrl);
        // The framework keeps a fragment's arguments when it recreates the fragment, so the URL
        // survives configuration changes.
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView sponsor = new WebView(getActivity());
        sponsor.setWebViewClient(new WebViewClient());
        // "sponsor" is appended with no separator, so the base must end in "/"; for example,
        // "base/" gives "base/sponsor".
        sponsor.loadUrl((getArguments() == null ? BudUtil.getEventURL(getActivity()) : getArguments().getString("eventUrl")) + "sponsor");
        Button close = new Button(getActivity());
        close.setText(R.string.close);
        close.setOnClickListener(v -> dismiss());
        // A height of 0 with weight 1 gives the WebView all the height the button leaves free.
        layout.addView(sponsor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(close);
        return layout;
    }
}
