/*
 * Base class for the app's AppCompat screens. It ties each activity's lifecycle to the shared
 * DataAccess singleton: the activity is registered as an authenticator from onResume to onPause,
 * and each state change is reported. Configuration.LoadConfig runs on create and again on every
 * resume. onCreate(Bundle) sets the subclass layout, restores saved state and then calls the
 * subclass onCreate() hook. It also offers helpers for alert and progress dialogs, an
 * activation-resend flow that works on a background thread and reports back through handler, HTML
 * link rewriting and battery display values.
 */
package com.zenretor.android.ubwall.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenretor.android.ubwall.ActivityWelcome;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.text.DecimalFormat;

/**
 * DataAccess can reach this activity as an authenticator only while it is resumed, because it is
 * added in onResume and removed in onPause and onDestroy.
 */
public abstract class ActionBarActivityBase extends AppCompatActivity implements DataAccess.IAuthenticator{

    /**
     * Built during field initialisation, so it posts to the looper of the thread that creates the
     * activity. Background threads below use it to get back onto that thread before touching views
     * or dialogs.
     */
    protected Handler handler = new Handler();
    /**
     * True from onCreate(Bundle) until onResume clears it. It is therefore true only while the
     * subclass's onCreate(), onRestoreState and the framework's onStart are running, and false
     * whenever the activity is running.
     */
    protected boolean created = false;

    @Override
    protected void onDestroy() {
        DataAccess.getInstance().removeAuthenticator(this);
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        //add this activity to the authenticator list
        DataAccess.getInstance().addAuthenticator(this, this);
        // Registration comes before super.onResume, so the activity is already listed when the
        // framework's resume logic runs.
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.ACTIVE);

        super.onResume();
        // Clearing the flag here marks the end of the first-launch path started in onCreate.
        this.created = false;

        // This also runs on the first resume, so a fresh launch calls LoadConfig twice: once from
        // onCreate and once here.
        Configuration.LoadConfig(this, handler, true);
    }

    @Override
    protected void onPause() {
        DataAccess.getInstance().removeAuthenticator(this);

        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.PAUSED);
        super.onPause();
    }

    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the restore and create hooks, so subclasses can look up their
        // views in either hook.
        setContentView(getContentView());

        Configuration.LoadConfig(this, handler, true);

        created = true;

        // Restore runs before onCreate(), so the subclass hook sees the restored values. On a
        // fresh start the bundle is null and only onCreate() runs.
        if(savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }

        onCreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The toolbar home/up arrow just finishes this activity instead of navigating to a
        // declared parent.
        if (item.getItemId() == android.R.id.home){
            this.finish();
            ret = true;
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    protected abstract void onCreate();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subclass writes into the same bundle after the framework has saved view state.
        // onRestoreState later receives it in onCreate.
        onSaveState(outState);
    }

    protected abstract void onSaveState(Bundle outState);
    protected abstract void onRestoreState(Bundle savedInstanceState);

    /**
     * Maps the result code to a string resource, but a non-null server message replaces that text.
     * NEEDAUTHENTICATION returns with no dialog. ACCOUNTNOTVALIDATED falls through to err_generic
     * but gets a resend button, which resends for the logged-in profile because it passes a null
     * email.
     */
    protected void displayErrorMessage(UbWallResult result) {
        int messageID;
        if (result.getCode() == UbWallResult.UBWALLCODE.MISSINGDATA) {
            messageID = R.string.err_datamissing;
        }
        else if (result.getCode() == UbWallResult.UBWALLCODE.REGISTERUSERERROR) {
            messageID = R.string.err_registeruser;
        }
        else if (result.getCode() == UbWallResult.UBWALLCODE.EMAILUSED) {
            messageID = R.string.err_emailused;
        }
        else if (result.getCode() == UbWallResult.UBWALLCODE.PASSWORDNOMATCH) {
            messageID = R.string.err_passwordnomatch;
        }
        else if (result.getCode() == UbWallResult.UBWALLCODE.NODATANETWORK) {
            messageID = R.string.err_nodatanetwork;
        }
        else if (result.getCode() == UbWallResult.UBWALLCODE.NEEDAUTHENTICATION) {
            return;
        }
        else {
            messageID = R.string.err_generic;
        }

        // Any exception thrown while building or showing the dialog is discarded, and then no
        // dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(result.getMessage() != null)
                builder.setMessage(result.getMessage());
            else
                builder.setMessage(messageID);

            if (result.getCode() == UbWallResult.UBWALLCODE.ACCOUNTNOTVALIDATED)
                builder.setPositiveButton(R.string.generic_resendactivation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                displayResendActivationDialog(null);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            else
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike displayErrorMessage, the fallback text is always err_generic, and the resend button
     * uses the given email instead of the logged-in profile.
     */
    protected void displayAccountNotActivatedErrorMessage(UbWallResult res, final String email) {
        try {
            int messageID = R.string.err_generic;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(res.getMessage() != null)
                builder.setMessage(res.getMessage());
            else
                builder.setMessage(messageID);

            if (res.getCode() == UbWallResult.UBWALLCODE.ACCOUNTNOTVALIDATED)
                builder.setPositiveButton(R.string.generic_resendactivation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                displayResendActivationDialog(email);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            else
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
        } catch (Exception e) {
        }

    }

    public void displayErrorMessage(int resID) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resID);
            builder.setPositiveButton(R.string.generic_ok ,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }  catch (Exception e) {
        }
    }

    public void displayMessage(String mess){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mess);
            builder.setPositiveButton(R.string.generic_ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }  catch (Exception e) {
        }
    }

    /**
     * Callback for sleepAndRunOnUIThread; onWake runs on the handler's thread.
     */
    public interface IRunAfterSleep {
        void onWake();
    }

    protected interface IMessageListener {
        void onOk();
    }

    /**
     * The OK button only cancels the dialog, which fires the cancel listener. So onOk runs on OK,
     * and also when the dialog is dismissed by back or an outside touch.
     */
    public void displayMessage(String mess, final IMessageListener listener){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mess);
            builder.setPositiveButton(R.string.generic_ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (listener != null)
                                listener.onOk();
                        }
                    })
                    .show();
        }  catch (Exception e) {
        }
    }

    /**
     * Shows a blocking progress dialog, then makes the resend call on a new thread so the network
     * work stays off the UI thread. With a null userID it falls back to the current profile's
     * username. If there is no profile, resendActivation is called with null.
     */
    private void displayResendActivationDialog(String userID) {
        final ProgressDialog pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.generic_progress));

        final String userEmail = userID;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                UbWallResult res = new UbWallResult(UbWallResult.UBWALLCODE.ERROR);

                //get the logged in user name if it is not specifically provided
                String email = userEmail;
                if (userEmail == null) {
                    Profile profile = DataAccess.getInstance().getMyProfile();
                    if (profile != null)
                        email = profile.getUsername();
                }

                res = DataAccess.getInstance().resendActivation(email);

                // Final copies let the posted Runnable capture the result and the resolved email.
                final UbWallResult r = res;
                final String userEmail = email;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //hide the progress dialog
                        // The activity may have been destroyed while the call was running, which
                        // leaves the dialog without a window.
                        try {
                            pDialog.dismiss();
                        }
                        catch(Exception ignored) {}

                        // On success the email is formatted into forgotpassword_instructions. Any
                        // other code goes back through displayErrorMessage, so ACCOUNTNOTVALIDATED
                        // offers the resend button again.
                        if (r.getCode() == UbWallResult.UBWALLCODE.SUCCESS){
                            String message = getResources().getString(R.string.forgotpassword_instructions, userEmail);
                            displayMessage(message);
                        }
                        else {
                            displayErrorMessage(r);
                        }}
                });
            }
        });
        t.start();
    }

    /**
     * Waits on a new thread and then posts the callback through handler. An interrupted sleep is
     * ignored, so the callback can run early. It is still posted after the activity finishes.
     */
    public void sleepAndRunOnUIThread(final long timeMS, final IRunAfterSleep listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeMS);
                }
                catch (Exception e) {}

                //send back to the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onWake();
                    }
                });
            }
        });
        t.start();
    }

    protected interface IURLLink {
        void onLinkClicked(String link);
    }

    /**
     * Puts a ClickableSpan over the same range with the same flags and removes the URLSpan. A tap
     * then goes only to the listener with the link's URL, not to the URLSpan's own click handling.
     * A null listener turns the link into dead text.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onLinkClicked(span.getURL());
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html, IURLLink listener)
    {
        // Html.fromHtml turns anchor tags into URLSpans. Each one found across the whole text is
        // swapped by makeLinkClickable before the text is set.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }

    /**
     * Starts ActivityWelcome, with a "signin" extra of 1 when the sign-in page is wanted. It sets
     * RESULT_OK on the parent activity if there is one, otherwise on itself, and then finishes.
     */
    private void gotoStartPage(boolean signinPage)
    {
        Intent i = new Intent(this, ActivityWelcome.class);

        if(signinPage)
        {
            Bundle b = new Bundle();
            b.putInt("signin", 1);
            i.putExtras(b);
        }

        startActivity(i);

        if(getParent() == null)
            setResult(Activity.RESULT_OK, new Intent());
        else
            getParent().setResult(Activity.RESULT_OK, new Intent());

        finish();
    }

    public void onLoginNeeded()
    {
        // Posting through handler runs the navigation on the handler's thread even if the request
        // came from a background thread. The 500 ms delay comes before the switch.
        handler.postDelayed(new Runnable() {
            public void run() {
                gotoStartPage(true);
            }
        }, 500);
    }

    //return the battery level in format "0%"
    protected String getBatteryLevel(int batteryLevel, boolean isCharging)
    {
        // Expects a percentage from 0 to 100. With the "0%" pattern, 45 becomes 0.45 and is shown
        // as "45%". A charging 99 is shown as "100%".
        DecimalFormat df = new DecimalFormat("0%");
        // if the battery level == 99 and it is charging we want it to be displayed as 100%
        String level = df.format(0);
        if(batteryLevel == 100 ||(batteryLevel ==99 && isCharging))
        {
            level = df.format(1);
        }
        else
        {
            float bLevel = (((float)batteryLevel)/100f);
            level = df.format(bLevel);
        }
        return level;
    }

    protected int getBatteryImageResourceID(int batteryLevel, boolean isCharging)
    {
        int res = R.drawable.batterylow;

        // Uses the same 100 rule as getBatteryLevel. For example, 99 charging gives
        // batterycharging100, 99 not charging gives battery080, 85 gives the 080 pair, 20 gives
        // 020, and anything below 20 gives the low pair.
        if(batteryLevel == 100 ||(batteryLevel ==99 && isCharging))
        {
            if(!isCharging)
                res = R.drawable.battery100;
            else
                res = R.drawable.batterycharging100;
        }
        else
        {
            if(batteryLevel >= 80)
            {
                if(!isCharging)
                    res = R.drawable.battery080;
                else
                    res = R.drawable.batterycharging080;
            }
            else if(batteryLevel >= 60)
            {
                if(!isCharging)
                    res = R.drawable.battery060;
                else
                    res = R.drawable.batterycharging060;
            }
            else if(batteryLevel >= 40)
            {
                if(!isCharging)
                    res = R.drawable.battery040;
                else
                    res = R.drawable.batterycharging040;
            }
            else if(batteryLevel >= 20)
            {
                if(!isCharging)
                    res = R.drawable.battery020;
                else
                    res = R.drawable.batterycharging020;
            }
            else
            {
                if(!isCharging)
                    res = R.drawable.batterylow;
                else
                    res = R.drawable.batterycharginglow;
            }
        }
        return res;
    }

    /**
     * The dialog is cancelable and is shown at once. The caller must keep the returned dialog and
     * dismiss it.
     */
    public ProgressDialog displayProgress(String message)
    {
        ProgressDialog pDialog = new ProgressDialog(ActionBarActivityBase.this);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }

    public ProgressDialog displayProgress(int resID)
    {
        ProgressDialog pDialog = new ProgressDialog(ActionBarActivityBase.this);
        pDialog.setMessage(getResources().getString(resID));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }

    /**
     * Back and outside touches cannot close this dialog, so the caller's dismiss is the only way
     * to close it.
     */
    public ProgressDialog displayModalProgress(int resID)
    {
        ProgressDialog pDialog = new ProgressDialog(ActionBarActivityBase.this);
        pDialog.setMessage(getResources().getString(resID));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        return pDialog;
    }
}
