/*
 * Lets the user search for other users by name or email and share the current device with one of
 * them, or invite an email address that matched no one. Each keystroke in the search box feeds
 * lookupUser, which queues a short delay and then a background lookup through the WorkerFunnel;
 * results fill the list through AdapterUsers. A tap on a row goes through profileClickListener to
 * either the share path (confirmation dialog, then a server call on a new thread) or the invite
 * path (confirmation dialog, then sendInvite on a new thread). Background results always come back
 * to the UI through handler.post before any view is touched. The Device passed to reload is shared
 * state read by both paths.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Device;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.UbWallResult;
import com.zenretor.android.ubwall.lib.Worker;
import com.zenretor.android.ubwall.lib.WorkerFunnel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentLookupUser extends FragmentBase {
    /**
     * Set only by reload, and read by the click, share and invite paths, so reload must run before
     * any row can be tapped.
     */
    private Device device = null;

    private EditText edtSearch = null;
    private ListView lstUsers = null;
    private ProgressBar pbLoading = null;

    /**
     * Holds the delay and lookup workers for the latest query; lookupUser clears it on every
     * keystroke before queuing new work.
     */
    private WorkerFunnel funnel  = new WorkerFunnel(1);

    /**
     * Reads the Profile stored as the row's tag by AdapterUsers.getView; the invite row (ID -10)
     * keeps the typed email in its first name, so that value is what the invite dialog shows and
     * sends.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Profile p = (Profile) v.getTag();
            if (p.getUserID() == -10) {
                displayInviteEmailConfirmationDialog(p.getFirstName(),device);
            }else {
                shareWith(p);
            }
        }
    };

    public static Fragment newInstance(Context context) {
        FragmentLookupUser f = new FragmentLookupUser();

        return f;
    }

    @Override
    protected void onFragmentHidden() {
    }

    @Override
    protected void onFragmentVisible() {
    }

    @Override
    public int getContentView() {
        return R.layout.fragmentlookupuser;
    }

    @Override
    protected void onInitialize() {
        // v is the inflated content view from FragmentBase, built from the layout returned by
        // getContentView.
        edtSearch = (EditText) v.findViewById(R.id.edtSearch);
        lstUsers = (ListView) v.findViewById(R.id.lstUsers);
        pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

        View leftCommand = v.findViewById(R.id.txtLeftCmd);
        leftCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving, since reload opens it for the search box.
                Configuration.hideSoftKeyboard(Configuration.getAppContext(),edtSearch);
                goBack(false);
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every text change, including the reset to an empty string in reload,
                // which hides the spinner and list.
                lookupUser(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onBack() {
    }

    /**
     * Expects a Device as param; the cast fails for any other type.
     */
    @Override
    public void reload(Object param) {
        device = (Device) param;

        // Clearing the text fires onTextChanged, which clears any pending lookup from the previous
        // session.
        edtSearch.setText("");
        pbLoading.setVisibility(View.GONE);
        lstUsers.setVisibility(View.GONE);
        Configuration.showSoftKeyboard(Configuration.getAppContext(),edtSearch);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onInitializeListeners(Activity parentActivity) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onActivityCreated() {
    }

    /**
     * Adds the profile to the device locally first, so the ID list sent to the server already
     * includes the new user; every cancel or failure path removes it again to undo that change.
     */
    private void shareWith(Profile profile) {
        Configuration.hideSoftKeyboard(Configuration.getAppContext(), edtSearch);

        // The dialog is dismissed on each exit path: after the server reply, on a No answer, or
        // right away when addUser returns false.
        final ProgressDialog pDialog = showProgressDialog();

        // add the new user to the list.
        if (device.addUser(profile)) {
            // retrieve a list of new user
            final ArrayList<Long> userIDs = new ArrayList<Long>();
            // Collects every user of the device, not just the new one, so the server receives the
            // full shared list.
            for (Profile p : device.getUsers()) {
                userIDs.add(p.getUserID());
            }

            // request confirmation by the user
            displayDeviceSharingConfirmation(profile, new IDeviceSharingConfirmation() {
                @Override
                public void onOK() {
                    // The network call runs off the main thread; its result is posted back to the
                    // handler before the dialog or views are touched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // share the devices with the list of user.
                            UbWallResult result = new UbWallResult(UbWallResult.UBWALLCODE.SUCCESS);
                            // only devices with a valid id are shared on the server
                            if (device.getId() >= 0) {
                                // A negative device ID skips the server call, and the result stays
                                // SUCCESS. For example, an ID of -1 goes straight to goBack(true)
                                // with the user added only locally.
                                result = DataAccess.getInstance().shareUbWallDevice(
                                        device.getId(), device.getDeviceClass().ordinal(), userIDs);
                            }

                            // Copied into a final local so the posted Runnable can capture it.
                            final UbWallResult res = result;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }
                                    if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                        FragmentLookupUser.this.goBack(true);
                                    }else {
                                        // Rolls back the local addUser so the device's list
                                        // matches the server after a failed share.
                                        device.removeUser(profile);
                                        displayErrorMessage(res);
                                    }
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onNO() {
                    // Also reached through the dialog's cancel listener, so dismissing the dialog
                    // without answering rolls back the add as well.
                    device.removeUser(profile);
                    pDialog.dismiss();
                }
            });
        }else {
            // if we do not add to this list, it means we shared with it. So continue
            if (pDialog != null) {
                pDialog.dismiss();
            }
            goBack(false);
        }


    }

    /**
     * The email comes from the invite row's first name; the device name is passed so the server
     * can mention it in the invite.
     */
    private void inviteUser(String email, String deviceName) {
        Configuration.hideSoftKeyboard(Configuration.getAppContext(),edtSearch);

        final ProgressDialog pDialog = showProgressDialog();

        final String _email = email;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread; only the result object crosses back to the UI
                // thread.
                UbWallResult result = DataAccess.getInstance().sendInvite(email, deviceName);
                final UbWallResult res = result;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        if (res.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                            // The fragment may no longer be attached when the reply arrives; the
                            // toast is skipped then, but goBack still runs.
                            if (getContext() != null) {
                                String strMessage = getResources().getString(
                                        R.string.sharing_emailinvited);
                                Toast.makeText(getContext(), String.format(strMessage,_email),Toast.LENGTH_LONG).show();
                            }
                            goBack(true);
                        }else {
                            displayErrorMessage(res);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Lets the share path react to the user's answer without knowing about the dialog.
     */
    private interface IDeviceSharingConfirmation {
        public void onOK();
        public void onNO();
    }



    /**
     * Shows nothing when the fragment has no context; the caller's progress dialog then stays
     * open, because only the listener dismisses it.
     */
    private void displayDeviceSharingConfirmation(Profile p, final IDeviceSharingConfirmation listener) {
        // display a confirmation
        if (getContext() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Buttons other than Yes and No are ignored; cancelling is handled separately
                    // by the cancel listener.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            if (listener != null) {
                                listener.onOK();
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            if (listener != null) {
                                listener.onNO();
                            }
                            break;
                    }
                }
            };

            // The full name fills the placeholder in the confirmation string.
            String message = getResources().getString(R.string.sharing_reallyshare, p.getFirstName() + " " + p.getLastName());

            builder.setMessage(message)
                    .setPositiveButton(R.string.generic_yes, dialogClickListener)
                    .setNegativeButton(R.string.generic_no, dialogClickListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Treats back-press or an outside tap the same as No, so the rollback
                            // in onNO runs.
                            if (listener != null) {
                                listener.onNO();
                            }
                        }
                    }).show();
        }
    }

    /**
     * An empty or null query hides the spinner and list instead of searching; any other query is
     * delayed and then looked up in the background.
     */
    private void lookupUser(final String query) {
        // Done before the empty check, so erasing the text also drops work queued for the previous
        // query.
        funnel.clearWorkers();
        if (query != null && query.length() != 0) {
            // we wait about 2 seconds before a lookup is made
            // if the user is still typing, we ignore the previous query
            // making it possible to search as he types.


            // Display the loading icon
            funnel.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    // doWork runs off the main thread, so the spinner is shown through the
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setVisibility(View.VISIBLE);
                            lstUsers.setVisibility(View.GONE);
                        }
                    });

                    try {
                        // Gives a 2000 ms pause between showing the spinner and running the lookup
                        // worker.
                        Thread.sleep(2000);
                    }catch (Exception ex) {
                        // do nothing
                    }

                    return null;
                }
            }));
            // Lookup the users in background
            funnel.addWorker(new Worker(new Worker.IThreadFunction() {
                @Override
                public Object doWork() {
                    // The second argument is passed as 0 to every lookup.
                    UbWallResult res = DataAccess.getInstance().lookupUsers(query, 0);
                    return res;
                }
            }, new Worker.ICallBack() {
                @Override
                public void onWorkDone(Object retVal) {
                    // Assumes the lookup worker returns a UbWallResult whose data, on success, is
                    // an ArrayList of Profile.
                    final UbWallResult result = (UbWallResult) retVal;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setVisibility(View.GONE);
                            if (result.getCode() == UbWallResult.UBWALLCODE.SUCCESS) {
                                ArrayList<Profile> profiles = (ArrayList<Profile>) result.getData();

                                // The email pattern comes from string resources and has to match
                                // the whole query, not just part of it.
                                String regex = FragmentLookupUser.this.getResources().getString(R.string.regex_email);

                                // Two sentinel rows may replace an empty result. For example, if
                                // the query matches the email pattern, one row with ID -10 offers
                                // an invite; otherwise the second check finds the list still empty
                                // and adds one row with ID -100 for "not found".
                                if (profiles.size() ==0) {
                                    // if no user was found.
                                    Pattern patt= Pattern.compile(regex);
                                    Matcher matcher = patt.matcher(query);
                                    if (matcher.matches()) {
                                        Profile profile = new Profile();
                                        profile.setFirstName(query);
                                        profile.setUserID(-10);

                                        profiles.add(profile);
                                    }
                                }

                                // the user has not been found. Display the standard message
                                if (profiles.size() ==0) {
                                    // Only the ID is set; getView reads nothing else for this row.
                                    Profile profile = new Profile();
                                    profile.setUserID(-100);

                                    profiles.add(profile);
                                }

                                // A failed lookup only hides the spinner, so the list stays hidden
                                // and no error is shown.
                                if (getContext() != null) {
                                    AdapterUsers adapter = new AdapterUsers(getContext(), R.layout.view_listitemuser, profiles);
                                    lstUsers.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    lstUsers.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }));
        }else {
            // Runs on the main thread directly, since text-change callbacks are delivered there.
            pbLoading.setVisibility(View.GONE);
            lstUsers.setVisibility(View.GONE);
        }
    }

    /**
     * Renders Profiles and marks rows by their sentinel IDs: -10 is the invite row, -100 is the
     * not-found row, and anything else is a real user.
     */
    private class AdapterUsers extends ArrayAdapter<Profile> {
        private LayoutInflater inflater = null;
        private ArrayList<Profile> itemList = null;
        private int resourceID = -1;

        public AdapterUsers(Context context, int resourceID, ArrayList<Profile> items) {
            super(context, resourceID, items);
            this.resourceID = resourceID;
            this.itemList = items;
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Profile getItem(int pos) {
            Profile p = null;
            // Returns null for an index past the end instead of throwing.
            if (itemList != null && itemList.size() > pos) {
                p = itemList.get(pos);
            }
            return p;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so the tag, listener and text are all reset on every
            // call.
            View view = convertView;
            Profile p = getItem(position);

            // Inflated with no parent, so the row is not attached here; the ListView adds it.
            if (convertView == null) {
                view = inflater.inflate(resourceID, null);
            }

            // The tag is how profileClickListener finds out which profile was tapped.
            view.setTag(p);

            // The not-found row has no listener, so tapping it does nothing; a recycled view would
            // otherwise keep an earlier row's listener.
            if (p.getUserID() ==-100) {
                view.setOnClickListener(null);
            }else {
                // update the click listener to add or remove a user
                view.setOnClickListener(profileClickListener);
            }

            // The invite row shows the invite label followed by the typed email, which is held in
            // the first name.
            if (p.getUserID() == -10) {
                ((TextView) view.findViewById(R.id.txtName)).setText(
                        FragmentLookupUser.this.getResources().getString(R.string.sharing_invite) + " " + p.getFirstName());
            }else if (p.getUserID() ==-100) {

                ((TextView) view.findViewById(R.id.txtName)).setText(
                        FragmentLookupUser.this.getResources().getString(R.string.sharing_usernotfound));
            }else {
                ((TextView) view.findViewById(R.id.txtName)).setText(p.getFirstName() + " " + p.getLastName());
            }

            return view;
        }


    }


    /**
     * Copies the arguments into finals for the button callback, which sends the invite using the
     * device's name.
     */
    private void displayInviteEmailConfirmationDialog(String email, Device device) {
        final String finalEmail = email;
        final Device finalDevice = device;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The email fills the placeholder in the confirmation text.
        String text = String.format(getResources().getString(R.string.sharing_inviteemailconfirmation), email);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The dialog is closed before inviteUser shows its own progress dialog.
                inviteUser(finalEmail, finalDevice.getName());
            }
        });
        builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }
}
