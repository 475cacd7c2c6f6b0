/*
 * Builds and shows the app's confirmation, input and information dialogs for device passwords, app
 * passwords, restore, the device name and the pairing PIN. Each public method creates an
 * AlertDialog.Builder on the given activity, fills in title, message and an optional view built in
 * code, then calls show(), which returns at once; the real work happens later in the button
 * listeners. Those listeners read widgets captured as final locals and hand the values to
 * ConfigurationHelper, in most cases only after ConfigurationHelper.isUnlocked() is true and
 * otherwise with a "locked" toast. Some dialogs open others, such as the restore notice leading to
 * the reset tutorial. The class holds no state of its own.
 */
package com.raldefen.apps.inputstickutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.raldefen.api.Util;
import com.raldefen.apps.inputstickutility.database.DeviceData;
import com.raldefen.apps.inputstickutility.database.DeviceDatabase;
import com.raldefen.apps.inputstickutility.service.RaldeFenService;

/**
 * Stateless holder of static dialog helpers; every method needs a live Activity because the
 * builder, string lookups and toasts all use it as their context.
 */
public class SecurityDialogs {
	

	/**
	 * Resolves both resource ids to strings through the activity and delegates to the String
	 * overload, so all simple dialogs share one layout.
	 */
	public static void displaySimpleDialog(final Activity activity, final int titleResId, final int msgResId,
			final DialogInterface.OnClickListener listener) {
		displaySimpleDialog(activity, activity.getString(titleResId), activity.getString(msgResId), listener);
	}

	/**
	 * Variant for a message already built at runtime, such as the text returned by
	 * solvePasswordProblem.
	 */
	public static void displaySimpleDialog(final Activity activity, final int titleResId, final String msg,
			final DialogInterface.OnClickListener listener) {
		displaySimpleDialog(activity, activity.getString(titleResId), msg, listener);
	}


	/**
	 * Shows the dialog with a single neutral OK button; the listener may be null, in which case
	 * the button only dismisses the dialog.
	 */
	private static void displaySimpleDialog(Activity activity, String title, String msg,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setNeutralButton(R.string.ok, listener);
		alert.show();
	}


	/**
	 * Resolves the resource ids and delegates, keeping the yes/no button wiring in one place.
	 */
	public static void displayYesNoDialog(Activity activity, int titleResId, int msgResId, 
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		displayYesNoDialog(activity, activity.getString(titleResId), activity.getString(msgResId), positive, negative);
	}

	/**
	 * Yes maps to the positive listener and No to the negative one; either may be null to simply
	 * dismiss.
	 */
	private static void displayYesNoDialog(Activity activity, String title, String msg,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setPositiveButton(R.string.yes, positive);
		alert.setNegativeButton(R.string.no, negative);
		alert.show();
	}


	/**
	 * Passes code 0, which the private overload treats as "no code" and so appends nothing to the
	 * message.
	 */
	public static void displaySimpleErrorDialog(Activity activity, int msgResId) {
		displaySimpleErrorDialog(activity, activity.getString(msgResId), (byte)0x00);
	}

	public static void displaySimpleErrorDialog(Activity activity, int msgResId, byte code) {
		displaySimpleErrorDialog(activity, activity.getString(msgResId), code);
	}

	/**
	 * Shared error dialog with a fixed title and an OK button that only dismisses.
	 */
	private static void displaySimpleErrorDialog(Activity activity, String msg, byte code) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.error);


		// The hex code is appended only for a positive byte; since Java bytes are signed, 0x00 and
		// every value from 0x80 upward leave the message unchanged, while for example 0x05 appends
		// "(" plus its hex form plus ")".
		if (code > 0) {
			alert.setMessage(msg + "(" + Util.byteToHexString(code) + ")");
		} else {
			alert.setMessage(msg);
		}
		alert.setNeutralButton(R.string.ok, null);
		alert.show();
	}



	//##################################################################################################################
	// Database Edit & Delete
	//##################################################################################################################
	public static void editSettings(final Activity activity) {
		// Asks whether to edit the device entry; both answers end the current activity, so the
		// caller is never shown again after this dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_title_edit);
		alert.setMessage(R.string.database_text_edit_info);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(activity, ManageDeviceActivity.class);
				// The id extra is the device count minus one, so with three stored devices it is
				// 2, and with an empty database it is -1.
				intent.putExtra("id", DeviceDatabase.getDevicesCount(activity) - 1);
				activity.startActivity(intent);
				// Finishing after startActivity keeps the current screen off the back stack.
				activity.finish();
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.finish();
			}
		});
		alert.show();
	}


	/**
	 * The caller supplies both listeners, so the actual deletion lives outside this class;
	 * passwordWarning only changes the text.
	 */
	public static void deleteDevice(final Activity activity, boolean passwordWarning, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_delete);
		String msg = activity.getString(R.string.database_text_delete_info);
		// The extra warning goes on its own line after the base message.
		if (passwordWarning) {
			msg += "\n";
			msg += activity.getString(R.string.database_text_delete_warning);
		}
		alert.setMessage(msg);
		alert.setPositiveButton(R.string.yes, positive);
		alert.setNegativeButton(R.string.no, negative);
		alert.show();
	}





	//##################################################################################################################
	// Restore
	//##################################################################################################################
	public static void cancelRestore(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.restore_title_cancel);
		alert.setMessage(R.string.restore_text_cancel_info);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ConfigurationHelper.cancelRestore();
				activity.finish();
			}
		});
		// A null listener makes No just dismiss, leaving the restore in progress.
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}


	/**
	 * Only OK triggers ConfigurationHelper.startRestore(); Cancel dismisses without a call.
	 */
	public static void startRestore(final Activity activity) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.restore_title_start);
		alert.setMessage(R.string.restore_text_start_info);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ConfigurationHelper.startRestore();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);

		alert.show();

	}

	/**
	 * On OK, starts RaldeFenService with the force-disconnect action; the service handles it
	 * asynchronously through its intent.
	 */
	public static void forceDisconnectDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.force_disconnect_title);
		alert.setMessage(R.string.force_disconnect_text);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.startService(new Intent(activity, RaldeFenService.class).setAction(RaldeFenService.ACTION_SERVICE_FORCE_DISCONNECT));
			}
		});
		alert.setNegativeButton(R.string.cancel, null);

		alert.show();
	}

	/**
	 * Info notice about the simple restore; Show opens the reset tutorial, while Continue only
	 * dismisses.
	 */
	public static void displayRestoreSimpleNotification(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.info);
		alert.setMessage(R.string.restore_text_try_simple);
		alert.setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				displayResetDefaultsTutorial(activity);
			}
		});
		alert.setNegativeButton(R.string.cont, null);
		alert.show();
	}



	/**
	 * Lets the user pick between the simple and the secure restore option; allowSimpleRestore sets
	 * which one is selected first.
	 */
	public static void displayRestoreOptionsDialog(final PasswordActivity activity, boolean allowSimpleRestore) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);


		alert.setTitle(R.string.password_button_restore_options);
		alert.setMessage(R.string.restore_options_info);

		LinearLayout lin = new LinearLayout(activity);
		lin.setOrientation(LinearLayout.VERTICAL);

		// The two radio buttons sit in a plain LinearLayout rather than a RadioGroup, so mutual
		// exclusion has to be kept by the listeners below.
		final RadioButton rb1 = new RadioButton(activity);
		rb1.setText(R.string.restore_option_simple);
		final RadioButton rb2 = new RadioButton(activity);
		rb2.setText(R.string.restore_option_secure);

		lin.addView(rb1);
		lin.addView(rb2);


		if (allowSimpleRestore) {
			rb1.setChecked(true);
		} else {
			rb2.setChecked(true);
		}

		// Checking rb1 unchecks rb2; the reverse listener does the same, so exactly one stays
		// selected. Tapping rb2 while rb1 is set, for instance, fires this listener with false on
		// rb1 and does nothing further.
		rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rb2.setChecked(false);
				}
			}
		});
		rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rb1.setChecked(false);
				}
			}
		});



		alert.setView(lin);

		// rb1's state is the value passed, so true means simple restore and false means secure;
		// nothing is changed while the configuration is locked.
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (ConfigurationHelper.isUnlocked()) {
					ConfigurationHelper.setRestoreOptions(rb1.isChecked());
				} else {
					Toast.makeText(activity, R.string.dialog_title_locked, Toast.LENGTH_LONG).show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	//##################################################################################################################
	// Password Activity
	//##################################################################################################################
	public static void displayShowPasswordDialog(final Activity activity, DeviceData device) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(activity.getString(R.string.password_text_password) + " (" + device.getName() + ")");
		String plainText = device.getPlainText();
		// A null plaintext means none was kept, so a fixed explanation replaces the password line.
		if (plainText != null) {
			alert.setMessage(activity.getString(R.string.password_text_password) + ": " + plainText);
		} else {
			alert.setMessage(R.string.password_text_no_plaintext);
		}
		alert.setNeutralButton(R.string.ok, null);
		alert.show();
	}


	/**
	 * Prompts for a new password that is applied to both the device and the app; the entry is
	 * masked as a password field.
	 */
	public static void displaySetDevicePasswordDialog(final PasswordActivity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_set_password);
		alert.setMessage(R.string.password_text_info_set_device_app);
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout lin = new LinearLayout(activity);
		lin.setOrientation(LinearLayout.VERTICAL);

		final CheckBox cb = new CheckBox(activity);
		cb.setText(R.string.password_text_store_plaintext);
		// Storing the plaintext is opted into by default; its state is passed along with the
		// password.
		cb.setChecked(true);
		lin.addView(input);
		lin.addView(cb);

		alert.setView(lin);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is read at click time; an empty entry is passed on as an empty string,
				// not null.
				String value = input.getText().toString();
				if (ConfigurationHelper.isUnlocked()) {
					ConfigurationHelper.setAppAndDevPassword(value, cb.isChecked());
				} else {
					Toast.makeText(activity, R.string.dialog_title_locked, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();

	}

	/**
	 * Removal is expressed as a null password with plaintext storage off, using the same setter as
	 * the set dialog.
	 */
	public static void displayRemoveDevicePasswordDialog(final PasswordActivity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_remove_password);
		alert.setMessage(R.string.password_text_info_remove_device_app);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (ConfigurationHelper.isUnlocked()) {
					ConfigurationHelper.setAppAndDevPassword(null, false);
				} else {
					Toast.makeText(activity, R.string.dialog_title_locked, Toast.LENGTH_LONG).show();
				}

			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();

	}



	/**
	 * Sets only the app password; unlike the device dialogs, this handler calls setAppPassword
	 * directly without consulting isUnlocked.
	 */
	public static void displaySetAppPasswordDialog(final PasswordActivity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_set_password);
		alert.setMessage(R.string.password_text_info_set_app);

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout lin = new LinearLayout(activity);
		lin.setOrientation(LinearLayout.VERTICAL);

		final CheckBox cb = new CheckBox(activity);
		cb.setText(R.string.password_text_store_plaintext);
		cb.setChecked(true);
		lin.addView(input);
		lin.addView(cb);


		alert.setView(lin);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				ConfigurationHelper.setAppPassword(value, cb.isChecked());
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();

	}	


	/**
	 * Clears the app password by passing null and false to the same setter used for setting it.
	 */
	public static void displayRemoveAppPasswordDialog(final PasswordActivity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_remove_password);
		alert.setMessage(R.string.password_text_info_remove_app);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ConfigurationHelper.setAppPassword(null, false);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();

	}

	
	/**
	 * Asks whether to view the security tutorial, with a "do not remind" box that starts
	 * unchecked.
	 */
	public static void displayShowTutorialDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.dialog_title_info);
		alert.setMessage(R.string.security_text_tutorial);

		final CheckBox cb = new CheckBox(activity);
		cb.setText(R.string.do_not_remind);
		cb.setChecked(false);
		alert.setView(cb);


		// Yes opens the tutorial, then saves the opt-out if ticked; No saves the opt-out without
		// showing anything, so the box is honoured for either answer.
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				displaySecurityTutorial(activity);


				if (cb.isChecked()) {
					disableAskTutorialDialog(activity);
				}
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if (cb.isChecked()) {
					disableAskTutorialDialog(activity);
				}
			}
		});

		alert.show();
	}	

	/**
	 * Writes false under the key "settings_show_tutorial" in the default shared preferences;
	 * apply() saves asynchronously, so the value is visible in memory at once but reaches disk
	 * later.
	 */
	private static void disableAskTutorialDialog(Activity activity) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean("settings_show_tutorial", false);
		edit.apply();
	}

	/**
	 * Builds, but does not show, a multi-section explanation for a ConfigurationHelper problem
	 * code: problem, cause, a tamper warning and solution.
	 */
	public static String solvePasswordProblem(final Activity activity, int problemCode) {
		String msg = activity.getString(R.string.password_text_problem) + "\n";
		// Each section adds lines only for a matching code; an unknown code yields just the
		// section headings, blank lines and the tamper warning.
		if (problemCode == ConfigurationHelper.PROBLEM_NO_KEY) {
			msg += activity.getString(R.string.password_text_problem_no_key_info) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_INVALID_KEY) {
			msg += activity.getString(R.string.password_text_problem_invalid_key_info) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_NOT_PROTECTED) {
			msg += activity.getString(R.string.password_text_problem_not_protected_info) + "\n";
		}
		msg += "\n";
		msg += activity.getString(R.string.password_text_cause) + "\n";

		// Each known code contributes exactly two cause lines here and two solution lines below.
		if (problemCode == ConfigurationHelper.PROBLEM_NO_KEY) {
			msg += activity.getString(R.string.password_text_problem_no_key_cause1) + "\n";
			msg += activity.getString(R.string.password_text_problem_no_key_cause2) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_INVALID_KEY) {
			msg += activity.getString(R.string.password_text_problem_invalid_key_cause1) + "\n";
			msg += activity.getString(R.string.password_text_problem_invalid_key_cause2) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_NOT_PROTECTED) {
			msg += activity.getString(R.string.password_text_problem_not_protected_cause1) + "\n";
			msg += activity.getString(R.string.password_text_problem_not_protected_cause2) + "\n";
		}

		// The tamper warning is included for every code, between the causes and the solutions.
		msg += "\n";
		msg += activity.getString(R.string.password_text_tamper_warning) + "\n";
		msg += "\n";
		msg += activity.getString(R.string.password_text_solution) + "\n";
		msg += "\n";
		if (problemCode == ConfigurationHelper.PROBLEM_NO_KEY) {
			msg += activity.getString(R.string.password_text_problem_no_key_solution1) + "\n";
			msg += activity.getString(R.string.password_text_problem_no_key_solution2) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_INVALID_KEY) {
			msg += activity.getString(R.string.password_text_problem_invalid_key_solution1) + "\n";
			msg += activity.getString(R.string.password_text_problem_invalid_key_solution2) + "\n";
		}
		if (problemCode == ConfigurationHelper.PROBLEM_NOT_PROTECTED) {
			msg += activity.getString(R.string.password_text_problem_not_protected_solution1) + "\n";
			msg += activity.getString(R.string.password_text_problem_not_protected_solution2) + "\n";
		}

		return msg;

	}


	/**
	 * Joins ten tutorial strings, each ended by a newline, into one message with a single OK
	 * button.
	 */
	public static void displaySecurityTutorial(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.security_title_tutorial);
		String msg = "";
		msg += activity.getString(R.string.security_text_tutorial1) + "\n";
		msg += activity.getString(R.string.security_text_tutorial2) + "\n";
		msg += activity.getString(R.string.security_text_tutorial3) + "\n";
		msg += activity.getString(R.string.security_text_tutorial4) + "\n";
		msg += activity.getString(R.string.security_text_tutorial5) + "\n";
		msg += activity.getString(R.string.security_text_tutorial7) + "\n";
		msg += activity.getString(R.string.security_text_tutorial8) + "\n";
		msg += activity.getString(R.string.security_text_tutorial9) + "\n";
		msg += activity.getString(R.string.security_text_tutorial10) + "\n";
		msg += activity.getString(R.string.security_text_tutorial11) + "\n";

		alert.setMessage(msg);

		alert.setNeutralButton(R.string.ok, null);

		alert.show();
	}



	/**
	 * Shows the steps for resetting the device to defaults, optionally headed by the last known
	 * pairing PIN.
	 */
	public static void displayResetDefaultsTutorial(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.restore_title_restore);

		// The PIN line is added only when a device is known and is not a low-energy one; otherwise
		// the text starts straight with the steps.
		DeviceData device = ConfigurationHelper.getDevice();
		String msg = "";
		if ((device != null) && (!device.isLowEnergy())) {
			msg += activity.getString(R.string.pin_text_last_known) + ": " + device.getPairingPin() + "\n";
			msg += "\n";
		}

		msg += activity.getString(R.string.restore_text_tutorial01) + "\n";
		msg += activity.getString(R.string.restoret_ext_tutorial02) + "\n";
		msg += activity.getString(R.string.restoret_ext_tutorial03) + "\n";
		msg += activity.getString(R.string.restoret_ext_tutorial04) + "\n";
		msg += activity.getString(R.string.restoret_ext_tutorial05) + "\n";
		msg += activity.getString(R.string.restoret_ext_tutorial06) + "\n";

		msg += activity.getString(R.string.restore_text_tutorial07) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial08) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial09) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial10) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial11) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial12) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial13) + "\n";
		msg += activity.getString(R.string.restore_text_tutorial14) + "\n";

		alert.setMessage(msg);

		alert.setNeutralButton(R.string.ok, null);

		alert.show();
	}


	//##################################################################################################################
	// Advanced Settings
	//##################################################################################################################	
	public static void displaySetNameDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.bt_name_title_set);
		String msg = "";
		msg += activity.getString(R.string.bt_name_text_info_1) + "\n";
		msg += activity.getString(R.string.bt_name_text_info_2) + "\n";
		msg += activity.getString(R.string.bt_name_text_info_3) + "\n";
		alert.setMessage(msg);

		final EditText input = new EditText(activity);
		input.setSingleLine();
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(12);
		input.setFilters(filterArray);

		LinearLayout lin = new LinearLayout(activity);
		lin.setOrientation(LinearLayout.VERTICAL);

		lin.addView(input);

		alert.setView(lin);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checks run in order: lock state, then allowed characters, then length; each
				// failure shows its own toast and leaves the name unchanged.
				if (ConfigurationHelper.isUnlocked()) {
					String name = input.getText().toString();
					// The filter only caps the length, so characters and minimum length are still
					// checked by ConfigurationHelper before setBTName.
					if (ConfigurationHelper.validateBTNameChars(name)) {
						if (ConfigurationHelper.validateBTNameLength(name)) {
							ConfigurationHelper.setBTName(name);
						} else {
							Toast.makeText(activity, R.string.bt_name_error_length, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(activity, R.string.bt_name_error_characters, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.dialog_title_locked, Toast.LENGTH_LONG).show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);

		alert.show();

	}	

	/**
	 * Prompts for a four-digit pairing PIN, with a box, checked by default, for also storing it as
	 * plaintext.
	 */
	public static void displaySetPinDialog(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.pin_title_set);
		String msg = "";
		msg += activity.getString(R.string.pin_text_info_1) + "\n";
		msg += activity.getString(R.string.pin_text_info_2) + "\n";
		msg += activity.getString(R.string.pin_text_info_3) + "\n";
		msg += activity.getString(R.string.pin_text_info_4) + "\n";
		msg += activity.getString(R.string.pin_text_info_5) + "\n";
		alert.setMessage(msg);

		final EditText input = new EditText(activity);
		// The number keyboard and the four-character filter limit typing, but shorter or non-digit
		// text can still arrive, hence the checks in the handler.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine();
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(4);
		input.setFilters(filterArray);


		LinearLayout lin = new LinearLayout(activity);
		lin.setOrientation(LinearLayout.VERTICAL);

		final CheckBox cb = new CheckBox(activity);
		cb.setText(R.string.pin_text_store_plaintext);
		cb.setChecked(true);
		lin.addView(input);
		lin.addView(cb);

		alert.setView(lin);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (ConfigurationHelper.isUnlocked()) {
					String pin = input.getText().toString();
					// The PIN must be exactly four characters; for example "12" fails here and
					// "1234" goes on to the digit check.
					if (pin.length() == 4) {
						char d1 = pin.charAt(0);
						char d2 = pin.charAt(1);
						char d3 = pin.charAt(2);
						char d4 = pin.charAt(3);
						// Each character must lie between '0' and '9'; for "1234", d1 to d4 become
						// '1', '2', '3' and '4'.
						if ((d1 >= '0') && (d1 <= '9') && (d2 >= '0') && (d2 <= '9') && (d3 >= '0') && (d3 <= '9') && (d4 >= '0') && (d4 <= '9')) {
							// The digits are always passed; the plaintext string is passed only
							// when the box is ticked, and null otherwise.
							if (cb.isChecked()) {
								ConfigurationHelper.setPin(pin, d1, d2, d3, d4);
							} else {
								ConfigurationHelper.setPin(null, d1, d2, d3, d4);
							}
						} else {
							Toast.makeText(activity, R.string.pin_error_digits, Toast.LENGTH_LONG).show();
						}
					} else {
						// A wrong length shows the same digits error as a non-digit character.
						Toast.makeText(activity, R.string.pin_error_digits, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.dialog_title_locked, Toast.LENGTH_LONG).show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);

		alert.show();

	}	


}
