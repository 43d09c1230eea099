/*
 * Base class for screens built on the platform Activity. It registers the activity with the shared
 * DataAccess singleton as an authenticator from onResume to onPause, and reports each lifecycle
 * state to it. onCreate(Bundle) sets the subclass layout, calls Configuration.LoadConfig, restores
 * saved state and then calls the subclass onCreate() hook. The same dialog helpers as
 * ActionBarActivityBase cover results and messages, and there is a background activation resend,
 * HTML link rewriting and delayed navigation to the welcome screen when login is needed.
 */
package com.zenretor.android.ubwall.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.zenretor.android.ubwall.ActivityWelcome;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.data.providers.ApplicationStateProvider;
import com.zenretor.android.ubwall.lib.UbWallResult;

/**
 * DataAccess can reach this activity as an authenticator only while it is resumed, because it is
 * added in onResume and removed in onPause and onDestroy.
 */
public abstract class ActivityBase extends Activity implements DataAccess.IAuthenticator{

    /**
     * Created on the thread that builds the activity. The resend worker thread and onLoginNeeded
     * post through it to reach that thread.
     */
    protected Handler handler = new Handler();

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
        // Registration and the ACTIVE report come before super.onResume. Unlike
        // ActionBarActivityBase, configuration is not reloaded here, only in onCreate.
        DataAccess.getInstance().updateActivityState(this, ApplicationStateProvider.ACTIVITYSTATE.ACTIVE);

        super.onResume();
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
        // The layout is set first, so the restore and create hooks can find their views.
        setContentView(getContentView());

        Configuration.LoadConfig(this, handler, true);

        // Restore runs only when the framework supplies a bundle, and always before onCreate(), so
        // the hook sees restored state.
        if(savedInstanceState != null)
            onRestoreState(savedInstanceState);

        onCreate();
    }

    protected abstract void onCreate();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subclass adds its own values after the framework has saved view state. They come
        // back through onRestoreState.
        onSaveState(outState);
    }

    protected abstract void onSaveState(Bundle outState);
    protected abstract void onRestoreState(Bundle savedInstanceState);

    /**
     * Picks a string for the known codes, but a non-null server message replaces it.
     * NEEDAUTHENTICATION shows nothing. ACCOUNTNOTVALIDATED gets err_generic and a resend button
     * that uses the logged-in profile's username.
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
     * The fallback text is always err_generic. The resend button passes the given email through
     * instead of looking up the profile.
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
    public interface IMessageListener {
        void onOk();
    }

    /**
     * OK calls cancel, which fires the cancel listener. onOk therefore runs on OK and also on back
     * or an outside dismissal.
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
     * The resend call runs on a new thread behind a progress dialog. A null userID falls back to
     * the profile's username, and if there is no profile, null is passed on to resendActivation.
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

                        // On success the email is formatted into forgotpassword_instructions.
                        // Other codes go back to displayErrorMessage, which may offer the resend
                        // button again.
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

    public interface IURLLink {
        void onLinkClicked(String link);
    }

    /**
     * Replaces the URLSpan with a ClickableSpan over the same range and flags, so a tap reaches
     * only the listener with the URL. A null listener makes the link do nothing.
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
        // Every URLSpan that Html.fromHtml produces across the full text is swapped before the
        // text goes into the view.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }


    /**
     * The "signin" extra of 1 is added only when signinPage is true. RESULT_OK goes to the parent
     * activity when one exists, and then this activity finishes.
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
        // Posting through handler moves the navigation onto the handler's thread after a 500 ms
        // delay, whatever thread the request came from.
        handler.postDelayed(new Runnable() {
            public void run() {
                gotoStartPage(true);
            }
        }, 500);
    }
}
