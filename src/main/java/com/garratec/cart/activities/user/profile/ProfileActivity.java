/*
 * Lets the signed-in user view and edit their profile, taking the starting values from the shared
 * AppUtils.mCurrentUser. onCreate copies those fields into the form and maps the stored sex value
 * to a spinner position. The right button reverses that mapping, adds the current user's
 * notification settings and PayPal email, and sends the result through ProfileManager.updateUser.
 * The birth date is chosen in a date dialog that writes a year-month-day string back into its text
 * view. ProfileManager reports the outcome through notify, which shows it in an info dialog.
 */
package com.garratec.cart.activities.user.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garratec.cart.managers.ProfileManager;
import com.garratec.cart.models.UserProfile;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

public class ProfileActivity extends BaseActivity implements DataNotifier
{
	/**
	 * The form views are kept as fields because the save button and the date dialog read or write
	 * them after onCreate has finished.
	 */
	private TextView emailTextView;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private TextView dobTextView;
	private EditText zipCodeEditText;
	private Spinner genderSpinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(getString(R.string.title_activity_profile));

		Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		Button rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setVisibility(View.VISIBLE);
		
		emailTextView = (TextView) findViewById(R.id.emailTextView);

		firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		dobTextView = (TextView) findViewById(R.id.dobTextView);
		zipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);
		genderSpinner = (Spinner) findViewById(R.id.genderTextView);
		
		emailTextView.setText(AppUtils.mCurrentUser.getEmail());
		firstNameEditText.setText(AppUtils.mCurrentUser.getFirst_name());
		lastNameEditText.setText(AppUtils.mCurrentUser.getLast_name());
		// The value "0000-00-00" is shown as an empty field; any other string is shown as it is.
		dobTextView.setText(AppUtils.mCurrentUser.getBirthdate().equalsIgnoreCase("0000-00-00") ? "" : AppUtils.mCurrentUser.getBirthdate());
		zipCodeEditText.setText(AppUtils.mCurrentUser.getZip_code());
		
		// Spinner positions are 0 for no value, 1 for "M" or "Male" and 2 for "F" or "Female",
		// matched ignoring case. Any other value leaves the spinner at the selection the layout
		// gives it.
		if(TextUtils.isEmpty(AppUtils.mCurrentUser.getSex()))
		{
			genderSpinner.setSelection(0);
		}
		else if(AppUtils.mCurrentUser.getSex().equalsIgnoreCase("M") || AppUtils.mCurrentUser.getSex().equalsIgnoreCase("Male"))
		{
			genderSpinner.setSelection(1);
		}
		else if(AppUtils.mCurrentUser.getSex().equalsIgnoreCase("F") || AppUtils.mCurrentUser.getSex().equalsIgnoreCase("Female"))
		{
			genderSpinner.setSelection(2);
		}
		
		Tracker myTracker = ((TheApp) getApplication()).getDefaultTracker();
		myTracker.setScreenName(ProfileActivity.class.getCanonicalName());
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void onTopButtonClicked(View v)
	{
		finish();
	}

	public void onRightButtonClicked(View v)
	{
		// The keyboard is hidden first, whatever the network state turns out to be.
		hideKeyboard(this);
		if(AppUtils.isNetworkAvailable(this))
		{
			UserProfile createProfile = new UserProfile();
			createProfile.setFirst_name(firstNameEditText.getText().toString());
			createProfile.setLast_name(lastNameEditText.getText().toString());
			createProfile.setBirthdate(dobTextView.getText().toString());
			createProfile.setZip_code(zipCodeEditText.getText().toString());
			// The PayPal email is not edited on this screen, so the current value is sent back
			// unchanged.
			createProfile.setPaypal_email(AppUtils.mCurrentUser.getPaypal_email());
			
			// Reverses the mapping from onCreate: position 0 sends an empty string, 1 sends "M"
			// and 2 sends "F". For example, a stored "Male" is saved back as "M".
			if(genderSpinner.getSelectedItemPosition() == 0)
			{
				createProfile.setSex("");
			}
			else if(genderSpinner.getSelectedItemPosition() == 1)
			{
				createProfile.setSex("M");
			}
			else if(genderSpinner.getSelectedItemPosition() == 2)
			{
				createProfile.setSex("F");
			}
			
			// The stored flags use "1" and "0", but the update sends "on" and "off". Values that
			// are neither are passed through unchanged.
			String isEmailNotificationFlag = AppUtils.mCurrentUser.getEmail_notify_flag();
			if(isEmailNotificationFlag.equalsIgnoreCase("1"))
			{
				isEmailNotificationFlag = "on";
			}
			else if(isEmailNotificationFlag.equalsIgnoreCase("0"))
			{
				isEmailNotificationFlag = "off";
			}
			
			String isSmsNotificationFlag = AppUtils.mCurrentUser.getPhone_notify_flag();
			if(isSmsNotificationFlag.equalsIgnoreCase("1"))
			{
				isSmsNotificationFlag = "on";
			}
			else if(isSmsNotificationFlag.equalsIgnoreCase("0"))
			{
				isSmsNotificationFlag = "off";
			}
			
			//Save auto notification settings
			createProfile.setEmail_notify_flag(isEmailNotificationFlag);
			createProfile.setPhone_notify_flag(isSmsNotificationFlag);
			// Not shown on this screen, so the current value is carried over.
			createProfile.setNearby_notify_flag(AppUtils.mCurrentUser.getNearby_notify_flag());
			
			ProfileManager profileManager = new ProfileManager(this, this);
			// The result arrives later through notify with the event "update_profile".
			profileManager.updateUser(createProfile);
		}
		else
		{
			AppUtils.showNetworkDialog(this);
		}
	}

	public void showDatePickerDialog(View v)
	{
	    // The dialog opens on today's date, not on the birth date already shown.
	    final Calendar c = Calendar.getInstance();
	    int mYear = c.get(Calendar.YEAR);
	    int mMonth = c.get(Calendar.MONTH);
	    int mDay = c.get(Calendar.DAY_OF_MONTH);
	    
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so 1 is added, and month and day are padded to
				// two digits. For example, year 1990, monthOfYear 2 and day 5 give "1990-03-05".
				String monthOfYearStr = (monthOfYear + 1) + "";
				String dayOfMonthStr = dayOfMonth + "";
				monthOfYearStr = ((monthOfYear + 1) < 10) ? "0" + monthOfYearStr : monthOfYearStr;
				dayOfMonthStr = (dayOfMonth < 10) ? "0" + dayOfMonthStr : dayOfMonthStr;
				dobTextView.setText(year+"-"+monthOfYearStr+"-"+dayOfMonthStr);
			}
		};
		
		DatePickerDialog mDatePicker = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		
		mDatePicker.show();
	}
	
	private void hideKeyboard(Context mContext)
	{
	   // Check if no view has focus:
	   InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	   // The focused view supplies the window token. With no focused view or no input service
	   // there is nothing to hide, so the method returns.
	   View v = ((Activity) mContext).getCurrentFocus();
	   if (v == null || inputManager == null)
	       return;

	   inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public void notify(Object event, Object data) {
		
		// Only the "update_profile" event is handled, and event must be a String for this cast.
		if(((String)event).equals("update_profile"))
		{
			String message = (String) data;
			// A reply of "success", in any letter case, shows a fixed confirmation; any other
			// reply is shown as the dialog text itself.
			if(message != null && !TextUtils.isEmpty(message) && message.equalsIgnoreCase("success"))
			{
				AppUtils.showInfoDialog(this, "", "Profile Saved");
			}
			else
			{
				AppUtils.showInfoDialog(this, "", message);
			}
		}
	}

	public void showGenderSelection()
	{
		
	}
}
