/*
 * Full-screen dialog showing a guide in a web view with a progress bar and a tab bar, wired
 * together by TabPageController. Both the cancel and OK buttons just dismiss it.
 */
package com.dorlero.farfaria.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.BaseDialog;
import com.dorlero.farfaria.views.rainbar.RainBar;
import com.dorlero.farfaria.views.rainbar.TabPageController;

public class FazGuidePopup extends BaseDialog implements View.OnClickListener {

    public FazGuidePopup(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.popup_faz_guide, null);

        WebView webview = (WebView) rootView.findViewById(R.id.faz_webview);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.faz_progress_bar);
        RainBar bar = (RainBar) rootView.findViewById(R.id.rainbar);

        rootView.findViewById(R.id.button_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.faz_button_ok).setOnClickListener(this);

        // The controller is not stored here; its constructor receives the tab bar, web view and
        // progress bar.
        new TabPageController(bar, webview, progressBar);

        setContentView(rootView);
        // Set after setContentView so the dialog window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override public void onClick(View view) {
        // Cancel and OK both land here, so either one closes the dialog.
        dismiss();
    }
}
