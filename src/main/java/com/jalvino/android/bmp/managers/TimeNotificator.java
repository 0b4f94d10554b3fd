/*
 * At app launch, compares stored day counters against thresholds and may show a rate-the-app
 * dialog, open the pro upgrade screen and open the newsletter email screen, in that order.
 * appLaunched must run first, because it fills the static context and preference that every other
 * method reads, including the public showSubscribeDialog. The rate dialog's three buttons share
 * one click listener, which updates the preference according to the button's id and then dismisses
 * the shared static dialog.
 */
package com.jalvino.android.bmp.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvino.android.bmp.JalviNo;
import com.jalvino.android.bmp.activities.AboutPaidActivity;
import com.jalvino.android.bmp.activities.EmailCollectingActivity;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.bmap.pro.R;

public class TimeNotificator {

    // region Variables

    private static final int RATE_BTN_RATE = 1;
    private static final int RATE_BTN_LATE = 2;
    private static final int RATE_BTN_CANCEL = 3;
    private static Context _context;
    private static SharedDataManager _preference;
    /**
     * Held statically so the click listener can dismiss the dialog it belongs to, and so
     * runShowingRateDialog can tell whether one is already open.
     */
    private static Dialog _dialog;

    // endregion

    // region Processing

    public static void appLaunched(Context context) {
        _context = context;
        _preference = AppManager.instance.getPreference();

        runShowingRateDialog();
        runShowingAboutPro();
        runShowingSubscribeNews();
    }

    private static void runShowingRateDialog() {
        Logger.d("TimeNotificator.runShowingRateDialog()", !_preference.getDontShowRateDialog(), _preference.getUsedDay(),
                _preference.getRateDay());
        if (!_preference.getDontShowRateDialog()) {
            // Shown once the used-day count reaches the rate day. For example, used day 5 against
            // rate day 5 shows it, while used day 4 does not.
            if (_preference.getUsedDay() >= _preference.getRateDay()) {
                // A dialog still showing is kept, so a launch never stacks a second copy over an
                // open one; otherwise it is built again on the current activity.
                if (_dialog == null || !_dialog.isShowing()) {
                    _dialog = createRateDialog();
                }
                // createRateDialog returns null when there is no current activity, so this check
                // skips the show and a later launch tries again.
                if (_dialog != null && !_dialog.isShowing()) {
                    _dialog.show();
                }
            }
        }
    }

    private static Dialog createRateDialog() {
        Dialog dialog;
        Activity activity = JalviNo.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        // A child activity hosted in a parent is swapped for that parent, and the dialog is
        // attached to this activity rather than to _context.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        dialog = new Dialog(activity);
        // Not cancelable, so the user must pick one of the three buttons; every click on one of
        // them dismisses the dialog.
        dialog.setCancelable(false);
        dialog.setTitle(" " + _context.getResources().getString(R.string.rate_app_title));

        final int PADDING = 20;
        LinearLayout ll = new LinearLayout(_context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(PADDING, 0, PADDING, PADDING);

        OnRateDialogClicker onClicker = new OnRateDialogClicker();
        TextView tv = new TextView(_context);
        tv.setText(_context.getResources().getString(R.string.rate_app_message));
        tv.setPadding(5, 0, 0, 10);
        tv.setTextSize(16);
        ll.addView(tv);

        TextView stars = new TextView(_context);
        stars.setText(_context.getResources().getString(R.string.STARS));
        stars.setPadding(5, 0, 0, PADDING);
        stars.setTextSize(22);
        ll.addView(stars);

        Button b = new Button(_context);
        b.setText(_context.getResources().getString(R.string.rate_app_rate));
        // Explicit ids let OnRateDialogClicker.onClick tell the three buttons apart, since all of
        // them share one listener.
        b.setId(RATE_BTN_RATE);
        b.setOnClickListener(onClicker);
        ll.addView(b);

        b = new Button(_context);
        b.setText(_context.getResources().getString(R.string.rate_app_later));
        b.setId(RATE_BTN_LATE);
        b.setOnClickListener(onClicker);

        LinearLayout ll2 = new LinearLayout(_context);
        ll2.setOrientation(LinearLayout.VERTICAL);
        // The later button sits in its own layout, whose top and bottom padding sets it apart from
        // the other two buttons.
        ll2.setPadding(0, 10, 0, 40);
        ll2.addView(b);

        ll.addView(ll2);

        b = new Button(_context);
        b.setText(_context.getResources().getString(R.string.rate_app_no));
        b.setId(RATE_BTN_CANCEL);
        b.setOnClickListener(onClicker);
        ll.addView(b);

        dialog.setContentView(ll);
        return dialog;
    }

    private static void runShowingAboutPro() {
        Logger.d("TimeNotificator.runShowingAboutPro()", !Config.APP_IS_PRO(), !Config.hasPROVersion(),
                _preference.getUsedDay(), _preference.getAboutProDay());
        boolean isFree = !Config.APP_IS_PRO();
        boolean hasNoPro = !Config.hasPROVersion();

        // Only a free build with no pro version detected starts the upgrade screen.
        if (isFree && hasNoPro) {
            if (_preference.getUsedDay() >= _preference.getAboutProDay()) {
                Intent intent = new Intent(_context, AboutPaidActivity.class);
                // NEW_TASK is needed because _context may not be an activity, and starting an
                // activity from a non-activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _context.startActivity(intent);
                // Called right after the screen starts, so the next launch's check compares
                // against whatever day this call stores.
                _preference.updateAboutProDay();
            }
        }
    }

    private static void runShowingSubscribeNews() {
        Logger.d("TimeNotificator.runShowingSubscribeNews()", !_preference.isSubscribedNews(), _preference.getUsedDay(),
                _preference.getSubscribeDay(), !_preference.isShowedSubscribeNews());
        boolean dayCondition = _preference.getUsedDay() >= _preference.getSubscribeDay();
        boolean subscribedCondition = !_preference.isSubscribedNews();
        boolean showedSubscribeCondition = !_preference.isShowedSubscribeNews();

        // Acts only while the subscribe prompt is not marked as shown and the subscribe day is
        // reached. An unsubscribed user then gets the email screen, while a subscribed one
        // triggers a server status request instead.
        if (showedSubscribeCondition) {
            if (dayCondition) {
                if (subscribedCondition) {
                    showSubscribeDialog();
                } else {
                    AppManager.instance.requestSubscribeNewsServerStatus();
                }
            }
        }
    }

    // endregion

    // region Actions

    public static void showSubscribeDialog() {
        // Relies on the _context stored by an earlier appLaunched call.
        Intent intent = new Intent(_context, EmailCollectingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    // endregion

    // region Private classes

    private static class OnRateDialogClicker implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // RATE and CANCEL both stop future rate prompts, and RATE also opens the market. LATE
            // keeps prompting but calls updateRateDay. Any other id goes straight to the dismiss.
            switch (v.getId()) {
                case RATE_BTN_RATE:
                    _preference.setDontShowRateDialog(true);
                    AppManager.instance.goToMarket(false);
                    break;
                case RATE_BTN_LATE:
                    _preference.updateRateDay();
                    break;
                case RATE_BTN_CANCEL:
                    _preference.setDontShowRateDialog(true);
                    break;
            }
            _dialog.dismiss();
        }
    }

    // endregion
}
