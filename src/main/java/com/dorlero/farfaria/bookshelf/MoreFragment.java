/*
 * Builds the More menu screen: each menu row is wired to this fragment's onClick, rows that the
 * current build flags rule out are hidden, and the footer version text is filled in.
 * MenuFragment.setUpLayout then adds the back button and keyboard dismissal. Clicks dispatch on
 * the view id to analytics plus a URL, the feedback email, a share chooser, a promo code dialog, a
 * rating prompt, or an overlay fragment pushed on HomeActivity.
 */
package com.dorlero.farfaria.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.PromoCodeManager;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.AnalyticsTracker.ShareType;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.RatingPrompt;

public class MoreFragment extends MenuFragment implements View.OnClickListener {
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more, viewGroup, false);

    // Each row wired here needs a matching case in onClick, or a tap falls through to the default
    // toast.
    setClickListenerById(rootView, R.id.menu_row_feedback);
    setClickListenerById(rootView, R.id.menu_row_reading_levels);
    setClickListenerById(rootView, R.id.menu_row_enter_promo_code);
    setClickListenerById(rootView, R.id.menu_row_login);
    setClickListenerById(rootView, R.id.menu_row_farfaria_blog);
    setClickListenerById(rootView, R.id.menu_row_legal_and_privacy);
    setClickListenerById(rootView, R.id.menu_row_share);
    setClickListenerById(rootView, R.id.menu_row_enjoying_farfaria);

    // Hide rows / separators for sharing if not a release build
    if (!BuildFlags.isReleaseBuild()) {
      // Row and separator are hidden together, so no orphan divider remains.
      hide(rootView.findViewById(R.id.menu_row_share));
      hide(rootView.findViewById(R.id.menu_separator_share));
    }

    // Hide the Enter Promo Code row if we're not allowed to show ads.
    if (!BuildFlags.adsEnabled()) {
      hide(rootView.findViewById(R.id.menu_row_enter_promo_code));
      hide(rootView.findViewById(R.id.menu_separator_enter_promo_code));
    }

    if (!BuildFlags.isGooglePlay()) {
      hide(rootView.findViewById(R.id.menu_row_enjoying_farfaria));
    }

    // Hide settings header for locked build
    if (BuildFlags.lockedBuild) {
      hide(rootView.findViewById(R.id.menu_section_header_settings));
    }

    // Hide non-edu options on beta build
    if (BuildFlags.betaBuild) {
      hide(rootView.findViewById(R.id.menu_non_edu_options));
    }

    // Put the version number in
    TextView versionText = (TextView) rootView.findViewById(R.id.menu_footer_version_string);
    // The layout text is a template: [VER] is replaced with the version name, and a template
    // without the marker is set back unchanged.
    CharSequence versionTemplate = versionText.getText();
    if (versionTemplate != null) {
      versionText.setText(versionTemplate.toString().replace("[VER]", getFarFariaApplication().getEmailHelper().getVersionName()));
    }

    // Required, because MenuFragment.onResume throws unless setUpLayout has set its viewCreated
    // flag.
    super.setUpLayout(rootView);

    return rootView;
  }

  private void shareApp() {
    // The share is recorded as started before the chooser opens, so a cancelled chooser still
    // counts.
    AnalyticsTracker.instance.trackShareStarted(ShareType.APP, null, 0);

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, "StoryNest has turned my kid into a bookworm! Get unlimited reading with StoryNest today. https://www.storynest.example");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Have you tried StoryNest?");
    // Wrapping the intent in a chooser shows the picker every time rather than reusing a default
    // sending app.
    startActivity(Intent.createChooser(sendIntent, "Share StoryNest using"));
  }

  @Override public void onClick(View view) {
    BaseFarFariaActivity activity = getBookshelfActivity();
    // With no bookshelf activity, the click is ignored entirely, including the fallback toast.
    if (activity == null) return;

    switch (view.getId()) {
      case R.id.menu_row_farfaria_blog:
        AnalyticsTracker.instance.trackPmBlogViewed();
        openUrl("http://blog.storynest.example/");
        break;

      case R.id.menu_row_legal_and_privacy:
        AnalyticsTracker.instance.trackPmPrivacyViewed();
        openUrl("http://www.storynest.example/privacy.html");
        break;

      case R.id.menu_row_feedback:
        getFarFariaApplication().getEmailHelper().sendFeedbackEmail(getActivity(), getString(R.string.feedback_email_subject));
        break;

      case R.id.menu_row_reading_levels:
        AnalyticsTracker.instance.trackPmReadingLevelsViewed();
        // Reading levels and login open as overlays pushed on HomeActivity, which
        // MenuFragment.onAttach requires as the host.
        getHomeActivity().pushOverlay(new MoreReadingLevelsFragment());
        break;

      case R.id.menu_row_share:
        shareApp();
        break;

      case R.id.menu_row_login:
        getHomeActivity().pushOverlay(new MoreLoginFragment());
        break;

      case R.id.menu_banner_title:
        // Clicks on the banner title are ignored
        break;

      case R.id.menu_row_enter_promo_code:
        // The promo dialog is built against the bookshelf activity fetched above.
        PromoCodeManager manager = new PromoCodeManager(activity);
        manager.showCodeDialog();
        break;

      case R.id.menu_row_enjoying_farfaria:
        AnalyticsTracker.instance.trackPmEnjoyingViewed();
        RatingPrompt.show(getBookshelfActivity());
        break;

      default:
        // Any clicked id without a case, such as a wired row with no handler, shows a short toast.
        Toast.makeText(getActivity(), "No action for this button.", Toast.LENGTH_SHORT).show();
    }
  }
}
