/*
 * Decides on each resume which single welcome modal, if any, appears over the home screen, and
 * holds it back while a purchase is pending. resolveModal picks one of four outcomes: a first-run
 * intro, a badge intro, a rating reminder or none. While a purchase is pending, the fragment
 * registers as the purchase listener, and showModalFor then runs from onPurchaseResult; onPause
 * unregisters it. Most paths end in handleDismissAction, which navigates a HomeActivity host and
 * drops the dialog reference.
 */
package com.dorlero.farfaria.bookshelf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.BaseFarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.data.internal.PurchaseItem;
import com.dorlero.farfaria.data.internal.PurchaseResult;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.LevelBadges;
import com.dorlero.farfaria.support.RatingPrompt;
import com.dorlero.farfaria.support.RunOnceManager;
import com.dorlero.farfaria.views.TakeoverDialog;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.WelcomeContentView;

public class WelcomeFragment extends BaseBookshelfFragment implements PurchaseResult.PurchaseListener
{
    /**
     * Root of the inflated layout; it is emptied and hidden once a modal is chosen.
     */
    private ViewGroup container;
    /**
     * Only the intro modal path stores a dialog here. Storing it stops showModalFor from opening a
     * second intro while one is up, and onDetach dismisses it.
     */
    private ModalDialog       dialog;

    enum ModalType
    {
        None,
        OneBookPerDayOrEdu,
        FAZIntro,
        EnjoyingFarfariaReminder
    }

    /**
     * Checks in priority order. The first-run intro and then the badge intro apply only to
     * no-subscription or free-trial users, or to beta or subscription builds. The rating reminder
     * applies to everyone. For example, a free-trial user past first run with no badge unlocked
     * and a reminder due gets the reminder.
     */
    private ModalType resolveModal()
    {
        if (getFarFariaApplication() == null)
        {
            return ModalType.None;
        }

        SubscriptionManager.SubscriptionType subscriptionType = getFarFariaApplication().getCrashReporter().getSubscriptionType();
        RunOnceManager runOnceManager = getFarFariaApplication().getServiceManager();
        
        if (subscriptionType == SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION
                || subscriptionType == SubscriptionManager.SubscriptionType.FREE_TRIAL
                || BuildFlags.betaBuild || BuildFlags.subscriptionBuild)
        {
            // The first call with this run-once key puts this modal ahead of the badge intro.
            if (runOnceManager.markFirstRun("02E0006D-0D81-419C-9582-5CA332C6CA03"))
            {
                return ModalType.OneBookPerDayOrEdu;
            }

            if (LevelBadges.isBadgeUnlocked(getFarFariaApplication()))
            {
                return ModalType.FAZIntro;
            }
        }

        // Also reached by paying subscribers, who skip the block above.
        if (RatingPrompt.isReminderDue(getActivity()))
        {
            return ModalType.EnjoyingFarfariaReminder;
        }

        return ModalType.None;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container, false);
        return this.container;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dismisses an open intro so it does not outlive the fragment's attachment.
        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        PurchaseResult result = getBookshelfActivity().getBillingHelper().getStore();
        // Unregisters only if this fragment is still the listener, leaving any other registered
        // listener in place.
        if (result.getPurchaseListener() == this)
        {
            result.setPurchaseListener(null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PurchaseResult result = getBookshelfActivity().getBillingHelper().getStore();

        // While a purchase is pending, the modal waits; onPurchaseResult shows it later.
        if (result.isPending())
        {
            result.setPurchaseListener(this);
        }
        else
        {
            showModalFor(result.getItem());
        }
    }

    /**
     * Calls navigateTo only when the host is a HomeActivity, passing the action as given,
     * including null. It then dismisses and clears the intro dialog so a later showModalFor can
     * run.
     */
    private void handleDismissAction(HomeActivity.HomeSection action)
    {
        BaseFarFariaActivity baseFarFariaActivity = getBookshelfActivity();
        if (baseFarFariaActivity != null && baseFarFariaActivity instanceof HomeActivity)
        {
            ((HomeActivity) getBookshelfActivity()).navigateTo(action);
        }

        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Returns early while detached or while an intro dialog is held. Otherwise it resolves and
     * shows one modal for the given purchase item.
     */
    private void showModalFor(PurchaseItem product)
    {
        if (getActivity() == null)
        {
            return;
        }

        if (getFarFariaApplication() == null)
        {
            return;
        }

        if (dialog != null)
        {
            return;
        }

        ModalType modalType = resolveModal();

        // With nothing to show, the dismissal step still runs, so the host gets navigateTo(null).
        if (modalType == ModalType.None)
        {
            handleDismissAction(null);
            return;
        }

        // The welcome layout is cleared and hidden before any modal appears.
        container.removeAllViews();
        container.setVisibility(View.GONE);

        if (modalType == ModalType.OneBookPerDayOrEdu)
        {
            ModalDialog.Builder builder = new ModalDialog.Builder(getActivity());
            // Finishing the content leads to the SUBSCRIBE section, while cancelling below leads
            // to MAP.
            builder.addContentView(WelcomeContentView.create((HomeActivity) getActivity(), product, new Runnable()
            {
                @Override
                public void run()
                {
                    handleDismissAction(HomeActivity.HomeSection.SUBSCRIBE);
                }
            }));

            builder.setCancelable(false);
            
            /*
                Handle back prior to closing
             */
            builder.setOnCancel(new Runnable()
            {
                @Override
                public void run()
                {
                    handleDismissAction(HomeActivity.HomeSection.MAP);
                }
            });

            // Stored so that the guard in showModalFor and the dismissal in onDetach can find it.
            dialog = builder.build();

            /*
                Analytics
             */
            AnalyticsTracker.instance.trackIntroViewed();
        }
        else if (modalType == ModalType.FAZIntro)
        {
            TakeoverDialog takeoverDialog = new TakeoverDialog(getActivity());
            // Chained dismissals: closing the takeover opens FazGuidePopup, and closing that calls
            // handleDismissAction. If the fragment is detached by then, no popup or navigation
            // follows.
            takeoverDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    if (getActivity() != null)
                    {
                        Dialog dialog = new FazGuidePopup(getActivity());
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface)
                            {
                                handleDismissAction(null);
                            }
                        });
                        dialog.show();
                    }
                }
            });
            takeoverDialog.show();
        }
        else if (modalType == ModalType.EnjoyingFarfariaReminder)
        {
            // The reminder is cleared as soon as the prompt is shown, without waiting for the
            // user's response.
            RatingPrompt.show(getBookshelfActivity());
            RatingPrompt.clearReminder(getActivity());

            /*
                Close
             */
            handleDismissAction(null);
        }
    }
    
    @Override
    public void onPurchaseResult(PurchaseResult result)
    {
        showModalFor(result.getItem());
    }
}
