/*
 * Shows the signed-in user's profile and lets the user change each field. reload with a non-null
 * param fetches the profile on a worker thread through DataAccess and fills the views. reload with
 * null, and each successful edit, redraw the views from the cached profile field instead. Text
 * fields open a set-value screen through whichever parent activity is present. Country, gender,
 * birth date and picture are changed here with dialogs: each sends one update on a worker thread
 * and posts the outcome through the base class's handler. The cached profile must be loaded before
 * reloadProfile or the birth date dialog runs, since both read it directly.
 */
package com.zenretor.android.ubwall.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenretor.android.ubwall.FragmentActivitySett;
import com.zenretor.android.ubwall.FragmentActivityUbGate;
import com.zenretor.android.ubwall.FragmentActivityUbTrack;
import com.zenretor.android.ubwall.R;
import com.zenretor.android.ubwall.base.FragmentBase;
import com.zenretor.android.ubwall.data.CountryList;
import com.zenretor.android.ubwall.data.DataAccess;
import com.zenretor.android.ubwall.data.Profile;
import com.zenretor.android.ubwall.lib.UbWallResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentProfile extends FragmentBase {
	
	/**
	 * Path of the file the camera app is asked to write. It is set just before the capture intent
	 * starts and read in onActivityResult when the result carries no image URI.
	 */
	private String currentTakenPicturePath = null;
	/**
	 * Cached profile, null until loadProfile succeeds. The edit listeners change it only after the
	 * server reports success, then redraw from it.
	 */
	private Profile profile = null;
	
	private ImageView ivAccount = null;
	private ProgressBar pbLoading = null;
	private ScrollView scContent = null;
	private TextView txtFirstnameVal = null;
	private TextView txtLastnameVal = null;
	private TextView txtEmailVal = null;
	private TextView txtAddressVal = null;
	private TextView txtCountryVal = null;
	private TextView txtMobileVal = null;
	private TextView txtBirthdateVal = null;
	private TextView txtGenderVal = null;
	private TextView txtUsername = null;
	
	//Dialogs
	private AlertDialog dialogCountry = null;
	/**
	 * Both dialog fields hold the last list dialog shown, so the row click listeners can dismiss
	 * it before sending the update.
	 */
	private AlertDialog dialogGender = null;
	
	/**
	 * Localised labels read once in onInitialize. strMale and strFemale also serve as the gender
	 * list items and as the tags compared in genderClickListener.
	 */
	private String strMale = null;
	private String strFemale = null;
	private String strUsernameTitle = null;
	
	/**
	 * The context argument is not used.
	 */
	public static Fragment newInstance(Context context) {
		FragmentProfile frag = new FragmentProfile();
		return(frag);
	} 
	
	@Override
	public int getContentView() {
		return R.layout.fragmentprofile;
	}
	
	/**
	 * Request code 102 is shared by the gallery pick and the camera capture. A gallery pick
	 * returns the chosen image's URI in data. When no URI comes back, the stored capture path is
	 * passed instead, so uploadImage gets one of the two with the other null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = null;
                String currentPath = null;
                try {
                    if (data != null) {
                    	selectedImage = data.getData();
                    }
                    if (selectedImage == null) {
                        currentPath = currentTakenPicturePath;
                    }
                    uploadImage(selectedImage, currentPath);
                } catch (Exception e) {
                }
            }
            // Cleared whatever the result code, including a cancel, so a stale capture path is not
            // reused by a later gallery pick.
            currentTakenPicturePath = null;
        }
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
	protected void onInitialize() {
		strMale = getResources().getString(R.string.generic_male);
		strFemale = getResources().getString(R.string.generic_female);
		strUsernameTitle = getResources().getString(R.string.generic_usernametitle);
		
		// The back command closes this screen through the base class's goBack.
		View leftCommand = v.findViewById(R.id.txtLeftCmd);
		leftCommand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentProfile.this.goBack(false);
			}
		});
		
		pbLoading = (ProgressBar)v.findViewById(R.id.pbLoading);
		scContent = (ScrollView)v.findViewById(R.id.svContent);
		ivAccount = (ImageView)v.findViewById(R.id.ivAccount);
		txtFirstnameVal = (TextView)v.findViewById(R.id.txtFirstnameVal);
		txtLastnameVal = (TextView)v.findViewById(R.id.txtLastnameVal);
		txtEmailVal = (TextView)v.findViewById(R.id.txtEmailVal);
		txtAddressVal = (TextView)v.findViewById(R.id.txtAddressVal);
		txtCountryVal = (TextView)v.findViewById(R.id.txtCountryVal);
		txtMobileVal = (TextView)v.findViewById(R.id.txtMobileVal);
		txtBirthdateVal = (TextView)v.findViewById(R.id.txtBirthdateVal);
		txtGenderVal = (TextView)v.findViewById(R.id.txtGenderVal);
		txtUsername = (TextView)v.findViewById(R.id.txtUsername);
		
		//Now the listeners
		final View rlFirstname = v.findViewById(R.id.rlFirstname);
		// Each of the five text rows builds a SetProfileObject holding the profile reference and
		// the string id naming the field. It then opens the set-value screen through the first
		// parent activity found, checked in the order UbTrack, settings, UbGate; if none is found
		// the tap does nothing.
		rlFirstname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfileObject object = new SetProfileObject();
				object.profile = profile;
				object.res = R.string.generic_firstname;
				if (FragmentProfile.this.getParentActivityUbTrack() != null) {
					FragmentProfile.this.getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivitySettings() != null) {
					FragmentProfile.this.getParentActivitySettings().goToFragmentSetVal(FragmentActivitySett.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivityUbGate() != null) {
					FragmentProfile.this.getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTPROFILE, object);
				}
			}
		});
		final View rlLastname = v.findViewById(R.id.rlLastname);
		// Same routing as the first-name row, keyed by the last-name string id.
		rlLastname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfileObject object = new SetProfileObject();
				object.profile = profile;
				object.res = R.string.generic_lastname;
				if (FragmentProfile.this.getParentActivityUbTrack() != null) {
					FragmentProfile.this.getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivitySettings() != null) {
					FragmentProfile.this.getParentActivitySettings().goToFragmentSetVal(FragmentActivitySett.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivityUbGate() != null) {
					FragmentProfile.this.getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTPROFILE, object);
				}
			}
		});
		final View rlEmail = v.findViewById(R.id.rlEmail);
		// Same routing, keyed by the email string id.
		rlEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfileObject object = new SetProfileObject();
				object.profile = profile;
				object.res = R.string.generic_email;
				if (FragmentProfile.this.getParentActivityUbTrack() != null) {
					FragmentProfile.this.getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivitySettings() != null) {
					FragmentProfile.this.getParentActivitySettings().goToFragmentSetVal(FragmentActivitySett.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivityUbGate() != null) {
					FragmentProfile.this.getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTPROFILE, object);
				}
			}
		});
		final View rlAddress = v.findViewById(R.id.rlAddress);
		// Same routing, keyed by the address string id.
		rlAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfileObject object = new SetProfileObject();
				object.profile = profile;
				object.res = R.string.generic_address;
				if (FragmentProfile.this.getParentActivityUbTrack() != null) {
					FragmentProfile.this.getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivitySettings() != null) {
					FragmentProfile.this.getParentActivitySettings().goToFragmentSetVal(FragmentActivitySett.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivityUbGate() != null) {
					FragmentProfile.this.getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTPROFILE, object);
				}
			}
		});
		final View rlMobile = v.findViewById(R.id.rlMobile);
		// Same routing, keyed by the mobile string id.
		rlMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfileObject object = new SetProfileObject();
				object.profile = profile;
				object.res = R.string.generic_mobile;
				if (FragmentProfile.this.getParentActivityUbTrack() != null) {
					FragmentProfile.this.getParentActivityUbTrack().goToFragmentSetVal(FragmentActivityUbTrack.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivitySettings() != null) {
					FragmentProfile.this.getParentActivitySettings().goToFragmentSetVal(FragmentActivitySett.FRAGMENTPROFILE, object);
				} else if (FragmentProfile.this.getParentActivityUbGate() != null) {
					FragmentProfile.this.getParentActivityUbGate().goToFragmentSetVal(FragmentActivityUbGate.FRAGMENTPROFILE, object);
				}
			}
		});
		final View rlAccountInfo = v.findViewById(R.id.rlAccountInfo);
		// Tapping the account header opens the gallery or camera choice, which leads to
		// onActivityResult and uploadImage.
		rlAccountInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayAddPhotoDialog();
			}
		});
		final View rlCountry = v.findViewById(R.id.rlCountry);
		rlCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayCountriesDialog();
			}
		});
		final View rlGender = v.findViewById(R.id.rlGender);
		rlGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayGenderDialog();
			}
		});
		final View rlDOB = v.findViewById(R.id.rlBirthdate);
		rlDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayDOBDialog();
			}
		});
		// Starts in the loading state; the content stays hidden until loadProfile succeeds.
		pbLoading.setVisibility(View.VISIBLE);
		scContent.setVisibility(View.GONE);
	}

	@Override
	public void onBack() {
		
	}

	/**
	 * A non-null param fetches the profile from the server again. A null param only redraws the
	 * text views from the cached profile, so profile must already be loaded.
	 */
	@Override
	public void reload(Object param) {
		if (param != null) {
			loadProfile();
		} else {
			reloadProfile();
		}
	}

	protected void onFragmentHidden() {
	}

	protected void onFragmentVisible() {
	}

	@Override
	protected void onActivityCreated() {
	}
	
	/**
	 * Shows the spinner, fetches the profile on a new thread, then fills every view in the
	 * runnable posted to handler. On failure the spinner is hidden, the content stays hidden and
	 * only the error is shown.
	 */
	private void loadProfile() {
		final String usernameTitle = strUsernameTitle;
		this.pbLoading.setVisibility(View.VISIBLE);
		this.scContent.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final UbWallResult result = DataAccess.getInstance().getUserProfile();
				FragmentProfile.this.handler.post(new Runnable() {
					@Override
					public void run() {
						FragmentProfile.this.pbLoading.setVisibility(View.GONE);
						if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
							FragmentProfile.this.profile = (Profile)result.getData();
							FragmentProfile.this.txtUsername.setText(usernameTitle + " "  + FragmentProfile.this.profile.getUsername());
							FragmentProfile.this.txtFirstnameVal.setText(FragmentProfile.this.profile.getFirstName());
							FragmentProfile.this.txtLastnameVal.setText(FragmentProfile.this.profile.getLastName());
							FragmentProfile.this.txtEmailVal.setText(FragmentProfile.this.profile.getEmail());
							FragmentProfile.this.txtAddressVal.setText(FragmentProfile.this.profile.getHomeTown());
							FragmentProfile.this.txtCountryVal.setText(FragmentProfile.this.profile.getCountryName());
							// Gender "0" is shown as male and any other value as female;
							// genderClickListener sends "0" or "1" to match.
							if (FragmentProfile.this.profile.getGender().compareTo("0") == 0) {
								FragmentProfile.this.txtGenderVal.setText(FragmentProfile.this.strMale);
							} else {
								FragmentProfile.this.txtGenderVal.setText(FragmentProfile.this.strFemale);
							}
							FragmentProfile.this.txtMobileVal.setText(FragmentProfile.this.profile.getMobileText());
							FragmentProfile.this.txtBirthdateVal.setText(FragmentProfile.this.profile.getBirthdate());
							String imageURL = FragmentProfile.this.profile.getProfilePic();
							// The old picture is cleared to a white background first. With no
							// picture URL it stays blank; otherwise the thumbnail replaces it when
							// getImage calls back.
							FragmentProfile.this.ivAccount.setImageBitmap(null);
							FragmentProfile.this.ivAccount.setBackgroundResource(R.drawable.color_white);
							if (imageURL != null && imageURL.length() > 0) {
								DataAccess.getInstance().getImage(imageURL, null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
									@Override
									public void onBitmapReady(Bitmap b) {
										FragmentProfile.this.ivAccount.setImageBitmap(b);
									}
								});
							}
							FragmentProfile.this.scContent.setVisibility(View.VISIBLE);
						} else {
							FragmentProfile.this.displayErrorMessage(result);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Redraws the text fields from the cached profile without a network call. Unlike loadProfile,
	 * it leaves the username and the picture untouched.
	 */
	private void reloadProfile() {
		
		this.txtFirstnameVal.setText(this.profile.getFirstName());
		this.txtLastnameVal.setText(this.profile.getLastName());
		this.txtEmailVal.setText(this.profile.getEmail());
		this.txtAddressVal.setText(this.profile.getHomeTown());
		this.txtCountryVal.setText(this.profile.getCountryName());
		if (this.profile.getGender().compareTo("0") == 0) {
			this.txtGenderVal.setText(this.strMale);
		} else {
			this.txtGenderVal.setText(this.strFemale);
		}
		this.txtMobileVal.setText(this.profile.getMobileText());
		this.txtBirthdateVal.setText(this.profile.getBirthdate());
	}
	
	/**
	 * Item indexes follow the array: index 0 is always the gallery and index 1 the camera. The
	 * camera is offered only when the device reports a camera feature.
	 */
	private void displayAddPhotoDialog() {
		if (this.getContext() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			String[] items;
			if (this.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				String[] choices = {getResources().getString(R.string.generic_chosefromgallery), getResources().getString(R.string.generic_takepicture)};
				items = choices;
			} else {
				String[] choices = {getResources().getString(R.string.generic_chosefromgallery)};
				items = choices;
			}
			builder.setItems(items, new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {                        
					if (which == 1) {
						String currentImagesPath = DataAccess.getInstance().getUbWallPicturesPath();
						if (currentImagesPath != null) {
							// The file name is the current time in milliseconds plus .jpg, under
							// the pictures folder from DataAccess. If that folder is null, nothing
							// is started.
							File imgFile = new File(currentImagesPath, new Date().getTime() + ".jpg");
							FragmentProfile.this.currentTakenPicturePath = imgFile.getPath();
							if (imgFile != null) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								Uri preInsertedUri = Uri.fromFile(imgFile);
								try {
									// EXTRA_OUTPUT asks the camera app to write the full image to
									// that file. If starting the activity throws, the path is
									// cleared and a generic error is shown.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, preInsertedUri);
									FragmentProfile.this.startActivityForResult(intent, 102);
								} catch (Exception e) {
									FragmentProfile.this.currentTakenPicturePath = null;
									displayErrorMessage(R.string.err_generic);
								}
							}
						}
					} else {
						// Picks from external image media; the result arrives with the same
						// request code 102.
						Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						FragmentProfile.this.startActivityForResult(pickIntent, 102);
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * On a new thread, passes whichever source is non-null to downScaleImage with 400 and 400,
	 * then uploads the path it returns. Once the progress dialog is dismissed, a failure shows the
	 * error and a success refreshes only the picture.
	 */
	private void uploadImage(final Uri selectedImage, final String imagePath) {
    	final ProgressDialog pDialog = showProgressDialog();
		new Thread(new Runnable() {
    		public void run() {
    			final String path = DataAccess.getInstance().downScaleImage(selectedImage, imagePath, 400, 400);
    			final UbWallResult result = DataAccess.getInstance().uploadUserPic(path);
    			FragmentProfile.this.handler.post(new Runnable() {
    				@Override
					public void run() {
    					if (pDialog != null) {
    						pDialog.dismiss();
    					}
    					if (result.getCode() != UbWallResult.UBWALLCODE.SUCCESS) {
    						FragmentProfile.this.displayErrorMessage(result);
    					} else {
    						reloadProfilePic();
    					}
    				}
    			});
    		}
    	}).start();
    }
	
	/**
	 * Clears the picture, then fetches the whole profile again but copies only its picture URL
	 * into the cached profile, so other cached fields stay as they are. Nothing is drawn when
	 * profile is null or the fetch fails, leaving the picture blank.
	 */
	private void reloadProfilePic() {
		this.ivAccount.setImageBitmap(null);
		this.ivAccount.setBackgroundResource(R.drawable.color_white);
		new Thread(new Runnable() {
    		public void run() {
    			final UbWallResult result = DataAccess.getInstance().getUserProfile();
    			FragmentProfile.this.handler.post(new Runnable() {
    				@Override
					public void run() {
    					if (FragmentProfile.this.profile != null) {
    						if (result.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
    							if (result.getData() != null && result.getData() instanceof Profile) {
    								FragmentProfile.this.profile.setProfilePic(((Profile)result.getData()).getProfilePic());
    								DataAccess.getInstance().getImage(FragmentProfile.this.profile.getProfilePic(), null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IBitmapFetcher() {
										@Override
										public void onBitmapReady(Bitmap b) {
											FragmentProfile.this.ivAccount.setImageBitmap(b);
										}
									});
    							}
    						}
    					}
    				}
    			});
    		}
    	}).start();
	}
	
	/**
	 * Lists the countries from CountryList in a cancelable dialog. A row tap reaches
	 * countryClickListener, which uses dialogCountry to close the dialog.
	 */
	private void displayCountriesDialog() {
		if (getContext() != null) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(view).setCancelable(true);
			
			AdapterCountries adapter = new AdapterCountries(getContext(), 0);
			ListView lstGender = (ListView) view.findViewById(R.id.lstItems);
			lstGender.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// show returns the built dialog, which is kept in the field the listener dismisses.
			dialogCountry = builder.show();
			dialogCountry.setCancelable(true);
			dialogCountry.setCanceledOnTouchOutside(true);
			
		}
	}
	
	/**
	 * Offers the male and female labels in the same list layout; the chosen label reaches
	 * genderClickListener as the row's tag.
	 */
	private void displayGenderDialog() {
		if (getContext() != null) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.dialoglist, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(view).setCancelable(true);
			
			ArrayList<String> genders = new ArrayList<String>();
			genders.add(strMale);
			genders.add(strFemale);
			AdapterGender adapter = new AdapterGender(getContext(), 0, genders);
			ListView lstGender = (ListView) view.findViewById(R.id.lstItems);
			lstGender.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			dialogGender = builder.show();
			dialogGender.setCancelable(true);
			dialogGender.setCanceledOnTouchOutside(true);
			
		}
	}
	
	/**
	 * The calendar holds the current time when the dialog is built, and on API 11 and later that
	 * instant becomes the latest selectable date. The picker opens on the cached year, month and
	 * day, so profile must be loaded.
	 */
	private void displayDOBDialog() {
		
		Calendar c = Calendar.getInstance();
		
		if (this.getContext() != null) {
			DatePickerDialog dpd = new DatePickerDialog(this.getContext(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
					// The update runs only while the picker view is shown.
					if (view.isShown()) {
						c.set(year, monthOfYear, dayOfMonth);
						final ProgressDialog pDialog = FragmentProfile.this.showProgressDialog();
						new Thread(new Runnable() {
				    		@Override
							public void run() {
				    			// Day and month are written into the first argument and the year
				    			// is passed as the second. For dayOfMonth 5 and monthOfYear 2, the
				    			// first argument is "dob=5&mob=3&yob", since picker months are
				    			// zero-based and the request adds one.
				    			final UbWallResult res = DataAccess.getInstance().updateProfile("dob=" + dayOfMonth + "&mob=" + (monthOfYear + 1) + "&yob", String.valueOf(year));
				    			FragmentProfile.this.handler.post(new Runnable() {
				    				@Override
									public void run() {
				    					if (pDialog != null) {
				    						pDialog.dismiss();
				    					}
				    					if (FragmentProfile.this.profile != null && res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
					    					FragmentProfile.this.profile.setDob(dayOfMonth);
					    					// The cached month stays zero-based, which is the form
					    					// the picker takes back from getMob when the dialog is
					    					// reopened.
					    					FragmentProfile.this.profile.setMob(monthOfYear);
					    					FragmentProfile.this.profile.setYob(year);
					    					reloadProfile();
					    				} else {
					    					FragmentProfile.this.displayErrorMessage(res);
					    				}
				    				}
				    			});
				    		}
				    	}).start();
					}
				}
			}, this.profile.getYob(), this.profile.getMob(), this.profile.getDob());
			if (Build.VERSION.SDK_INT >= 11) {
				dpd.getDatePicker().setMaxDate(c.getTimeInMillis());
			}
			dpd.show();
		}
	}
	
	/**
	 * Reads the tapped Country from the row tag set in AdapterCountries.getView and sends its id
	 * as the country field. The dialog is closed and a progress dialog shown before the request
	 * starts.
	 */
	private View.OnClickListener countryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (FragmentProfile.this.dialogCountry != null) {
				FragmentProfile.this.dialogCountry.dismiss();
			}
			final CountryList.Country c = (CountryList.Country)v.getTag();
			final ProgressDialog pDialog = showProgressDialog();
			new Thread(new Runnable() {
	    		public void run() {
	    			final UbWallResult res = DataAccess.getInstance().updateProfile("country", c.id);
	    			FragmentProfile.this.handler.post(new Runnable() {
	    				@Override
						public void run() {
	    					if (pDialog != null) {
	    						pDialog.dismiss();
	    					}
	    					if (FragmentProfile.this.profile != null && res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
		    					// The id is cached locally, as sent to the server;
		    					// getCountryName shows the name of that id.
		    					FragmentProfile.this.profile.setCountryID(c.id);
		    					reloadProfile();
		    				} else {
		    					FragmentProfile.this.displayErrorMessage(res);
		    				}
	    				}
	    			});
	    		}
	    	}).start();
		}
	};
	
	private View.OnClickListener genderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (FragmentProfile.this.dialogGender != null) {
				FragmentProfile.this.dialogGender.dismiss();
			}
			// The tag is the label shown on the row: matching strMale sends "0", and any other
			// label sends "1".
			final String g = (String)v.getTag();
			final ProgressDialog pDialog = showProgressDialog(); 
			new Thread(new Runnable() {
	    		public void run() {
	    			String gender = "1";
	    			if (g.compareTo(FragmentProfile.this.strMale) == 0) {
	    				gender = "0";
	    			}
	    			final String gend = gender; 
	    			final UbWallResult res = DataAccess.getInstance().updateProfile("gender", gender);
	    			FragmentProfile.this.handler.post(new Runnable() {
	    				@Override
						public void run() {
	    					if (pDialog != null) {
	    						pDialog.dismiss();
	    					}
	    					// The cached gender changes only when profile is loaded and the server
	    					// reports success; in every other case the error path runs.
	    					if (FragmentProfile.this.profile != null && res.getCode()==UbWallResult.UBWALLCODE.SUCCESS) {
		    					FragmentProfile.this.profile.setGender(gend);
		    					reloadProfile();
		    				} else {
		    					FragmentProfile.this.displayErrorMessage(res);
		    				}
	    				}
	    			});
	    		}
	    	}).start();
		}
	};
	
	/**
	 * The ArrayAdapter base gets no items. getItem and getCount are overridden to read the list
	 * filled by populate, so that list alone decides which rows appear.
	 */
	public class AdapterCountries extends ArrayAdapter<CountryList.Country>{
		
		private LayoutInflater inflater = null;
		private ArrayList<CountryList.Country> list = null;
		
		public AdapterCountries(Context context, int resource) {
			super(context, resource);
			populate();
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public CountryList.Country getItem (int pos){
			return list.get(pos);
		}
		
		@Override
		public int getCount(){
			return list.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;
			CountryList.Country iView = getItem(position);
			// The click listener is attached only when a row is inflated, while the tag is reset
			// on every bind, so a recycled row reports the country it now shows.
			if (convertView == null){
				view = (View)inflater.inflate(R.layout.view_listitemsimple, null);
				view.setOnClickListener(countryClickListener);
			}
			view.setTag(iView);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			txtName.setText(iView.name);
			return(view);
		}
		
		private void populate(){
			CountryList cList = new CountryList(false);
			list = cList.getList();
		}
	}
	
/**
 * Carries the profile reference and the string id of the field to edit to the set-value screen.
 * res stays -1 until a row listener sets it.
 */
public class SetProfileObject {
		
		public Profile profile = null;
		public int res = -1;
		
	}
	
	/**
	 * Follows the AdapterCountries pattern, but the caller hands in the list, and rows lead to
	 * genderClickListener.
	 */
	public class AdapterGender extends ArrayAdapter<String>{
		
		private LayoutInflater inflater = null;
		private ArrayList<String> list = null;
		
		public AdapterGender(Context context, int resource, ArrayList<String> list) {
			super(context, resource);
			this.list = list;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public String getItem (int pos){
			return list.get(pos);
		}
		
		@Override
		public int getCount(){
			return list.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;
			String iView = getItem(position);
			// As in AdapterCountries, only new rows get the listener, and the tag is refreshed on
			// every bind.
			if (convertView == null){
				view = (View)inflater.inflate(R.layout.view_listitemsimple, null);
				view.setOnClickListener(genderClickListener);
			}
			view.setTag(iView);
			view.setBackgroundResource(R.drawable.selector_transparentlightgrey);
			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			txtName.setText(iView);
			return(view);
		}
		
	}
}
