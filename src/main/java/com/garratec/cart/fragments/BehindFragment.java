/*
 * Side-menu fragment that lists seven destinations and, until a check succeeds, asks a web service
 * whether the app must be updated. Tapping a new item starts that screen and finishes the current
 * one; tapping the item already current only closes the menu. Two static flags in AppConstants
 * control the check: APP_STATUS_CHECKING stops parallel checks, and APP_STATUS_CHECKED stops any
 * further ones after a success. CheckAppStatusTask fetches and compares versions in the
 * background, then shows at most one dialog through showInfoDialog.
 */
package com.garratec.cart.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garratec.cart.activities.HelpActivity;
import com.garratec.cart.activities.SettingsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.activities.earnings.EarningsActivity;
import com.garratec.cart.activities.invite.InviteFriendsActivity;
import com.garratec.cart.activities.my.deals.MyDealsActivity;
import com.garratec.cart.scanner.ScanBarcodeActivity;
import com.garratec.cart.services.WebServiceClient;
import com.garratec.cart.utils.AppConstants;
import com.garratec.cart.utils.AppUtils;
import com.berrycart.R;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class BehindFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * True while a dialog from showInfoDialog is on screen; the OK button and the cancel listener
	 * both clear it, so only one dialog shows at a time.
	 */
	private boolean showing;
	// The screen that started the status check. A screen that places its own BehindFragment
	// removes this one while the check runs, so the version read and the dialog use the screen,
	// not getActivity().
	private Activity mHostActivity;
	/**
	 * Row labels; a label's index is the position onItemClick switches on, and it must match the
	 * index of its icon in menuIcons.
	 */
	private String[] menuItems = {
			"All Deals",
			"Redeemed Deals",
			"Redeem",
			"Earnings",
			"Invite Friends $2 Bonus",
			"Settings",
			"Help"
			};
	/**
	 * One icon per label, in the same order. getView indexes both arrays with the same position,
	 * so the arrays must be the same length.
	 */
	private int[] menuIcons = { R.drawable.menu_healty_deals, R.drawable.menu_my_deals, R.drawable.menu_verify_purchase,
			R.drawable.menu_earnings, R.drawable.menu_invite_friends, R.drawable.menu_settings, R.drawable.menu_help };

	public BehindFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static flag: once any check has succeeded, later instances skip it.
		if(!AppConstants.APP_STATUS_CHECKED) {
			checkAppStatus();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.slidemenu, container, false);

		ListView listView = (ListView) view
				.findViewById(R.id.menu_listview);
		listView.setAdapter(new MenuListAdapter(getActivity(),
				R.layout.menu_row_layout, menuItems));
		listView.setOnItemClickListener(this);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // CURRENT_POSITION is static, so it remembers the last chosen item across screens. For
        // example, tapping Earnings (3) while Earnings is already shown only closes the menu.
        if(AppConstants.CURRENT_POSITION != position)
        {
            AppConstants.CURRENT_POSITION = position;
            switch (position) {
                case 0:
                    Intent healtyDeals = new Intent(getActivity(), HealthyDealsActivity.class);
                    // Every case starts its target and then finishes the host, so the host does
                    // not stay under the new screen.
                    getActivity().startActivity(healtyDeals);
                    getActivity().finish();
                    break;

                case 1:
                    Intent myDeals = new Intent(getActivity(), MyDealsActivity.class);
                    getActivity().startActivity(myDeals);
                    getActivity().finish();
                    break;

                case 2:
                    Intent verifyPurchaseIntent = new Intent(getActivity(), ScanBarcodeActivity.class);
                    // Both extras are set to false; ScanBarcodeActivity reads them under these
                    // keys.
                    verifyPurchaseIntent.putExtra("FROM_AD_DETAIL", false);
                    verifyPurchaseIntent.putExtra("DISABLE_NEXT", false);
                    getActivity().startActivity(verifyPurchaseIntent);
                    getActivity().finish();
                    break;

                case 3:
                    Intent earningsIntent = new Intent(getActivity(), EarningsActivity.class);
                    getActivity().startActivity(earningsIntent);
                    getActivity().finish();
                    break;

                case 4:
                    Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                    break;

                case 5:
                    Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(settingsIntent);
                    getActivity().finish();
                    break;

                case 6:
                    Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                    getActivity().startActivity(helpIntent);
                    getActivity().finish();
                    break;

                default:
                    break;
            }
        }
        else if(AppUtils.mSlidingMenu != null)
        {
            // AppUtils.mSlidingMenu is a static reference that may be null; when it is set,
            // tapping the current item closes the menu and shows the content.
            AppUtils.mSlidingMenu.showContent(true);
        }
	}	
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkAppStatus() {

		// Without a host there is no context for the network check or for the dialog.
		if(getActivity() == null ) 
			return;
		
		if(!AppConstants.APP_STATUS_CHECKING && AppUtils.isNetworkAvailable(getActivity())) {
			// Set before the task starts, so a second instance created in the meantime does not
			// start another check; onPostExecute clears it.
			AppConstants.APP_STATUS_CHECKING = true;
			mHostActivity = getActivity();
			CheckAppStatusTask checkAppStatusTask = new CheckAppStatusTask();

			// From Honeycomb on, plain execute runs tasks one after another on a single thread.
			// The thread pool lets this check run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				checkAppStatusTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				checkAppStatusTask.execute(new Void[0]);
			}
		}
	}

	public class CheckAppStatusTask extends AsyncTask<Void, Void, Boolean> {
		
		private WebServiceClient client;

		private String message;
		private boolean forceUpdate;
		private String[] androidVersion;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean isUpdateAvailable = false;
			
			try {
				client = new WebServiceClient();
				String response = client
						.doGet("/api/appcheck");
				
				// An empty response counts as a failure: CHECKED stays false, so a later instance
				// may try again.
				if(TextUtils.isEmpty(response)) {
					return false;
				}
				
				AppUtils.printLog("", "Response for AppCheck " + response);
				
				JSONObject jObj = new JSONObject(response);

				// split takes a regular expression, and a bare dot there would match any
				// character, so Pattern.quote makes it split on a literal dot.
				androidVersion = jObj.getString("anv").split(Pattern.quote("."));
				message = jObj.getString("m");
				forceUpdate = jObj.getBoolean("fu");
	
				// Without a forced update, the versions are not compared. The task returns
				// success, and onPostExecute shows m as a plain notice if it is not empty.
				if(!forceUpdate) {
					return true;
				}		
				
				String[] currentVersion = AppUtils.getAppVersionName(mHostActivity.getApplicationContext()).split(Pattern.quote("."));
				
				// Each version needs at least two parts. A missing third part counts as 0, so 1.4
				// compares as 1.4.0.
				int curMajor = Integer.parseInt(currentVersion[0]);
				int curMinor = Integer.parseInt(currentVersion[1]);	
				int curMaintenance = 0;
				
				if(currentVersion.length == 3) {
					curMaintenance = Integer.parseInt(currentVersion[2]);
				}
				
				int apiMajor = Integer.parseInt(androidVersion[0]);
				int apiMinor = Integer.parseInt(androidVersion[1]);		
				int apiMaintenance = 0;
				
				if(androidVersion.length == 3) {
					apiMaintenance = Integer.parseInt(androidVersion[2]);
				}
				
				// True when the installed version is older than the server's, compared part by
				// part from the major one. For example, installed 1.4 against "1.5.0" gives an
				// update, installed 2.0.0 against "1.5.0" none.
				if( curMajor < apiMajor || (curMajor == apiMajor && (curMinor < apiMinor
						|| (curMinor == apiMinor && curMaintenance < apiMaintenance)))) {
					
					isUpdateAvailable = true;		
					
					if(TextUtils.isEmpty(message)) {
						message = "A new version of BerryCart is available, please update the app.";
					}
				}
				// A forced update applies only to an older installed version; a current one shows
				// nothing. Either way the check is done.
				if(!isUpdateAvailable) {
					forceUpdate = false;
					message = null;
				}
				return true;

			} catch (Exception e) {
				// Any exception here, such as a missing key or a part that is not a number,
				// returns false, so the check can run again.
				e.printStackTrace();
				isUpdateAvailable = false;
			}
			return isUpdateAvailable;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			
			// Two paths: a plain notice when no update is forced and a message exists, or a forced
			// dialog that falls back to a default text when the server sent none.
			if(!forceUpdate && !TextUtils.isEmpty(message)) {
				showInfoDialog("BerryCart", message, forceUpdate);
			}
			else if(forceUpdate) {
				if(TextUtils.isEmpty(message)) {
					message = "A new version of BerryCart is available, please update the app.";
				}
				showInfoDialog("BerryCart", message, forceUpdate);
			}
			
			// Only a successful check sets CHECKED. CHECKING is cleared either way, so another
			// attempt can start.
			if(success)
				AppConstants.APP_STATUS_CHECKED = true;
			
			AppConstants.APP_STATUS_CHECKING = false;
		}
	}
	
	public void showInfoDialog(String title, String message, final boolean forceUpdate) {
		
		try {
			
			// If a dialog is already showing, this call does nothing.
			if(!showing) {

				AlertDialog.Builder messageBox = new AlertDialog.Builder(mHostActivity);

				messageBox.setTitle(title);
				// Together with setCanceledOnTouchOutside(false), this leaves OK as the only way
				// to close the dialog.
				messageBox.setCancelable(false);
				messageBox.setMessage(message);
				
				messageBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showing = false;
						dialog.cancel();
						if(forceUpdate) {							
							// For a forced update, OK finishes the host and opens the store
							// listing through AppUtils.
							mHostActivity.finish();
							AppUtils.showGooglePlayLink(mHostActivity);
						}
					}
				});
				messageBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showing = false;
					}
				});
				// Set before show, so a second call arriving before the dialog appears is ignored.
				showing = true;
				AlertDialog d = messageBox.create();
				d.setCanceledOnTouchOutside(false);
				d.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	private class MenuListAdapter extends ArrayAdapter<String> {
		public MenuListAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row is inflated only when no recycled view is given; a reused row has its text and
			// icon overwritten below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.menu_row_layout,
						parent, false);
			}

			ImageView thumbImageView = (ImageView) convertView
					.findViewById(R.id.thumbImageView);
			TextView titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);

			titleTextView.setText(menuItems[position]);
			thumbImageView.setImageResource(menuIcons[position]);

			return convertView;
		}
	}
}
