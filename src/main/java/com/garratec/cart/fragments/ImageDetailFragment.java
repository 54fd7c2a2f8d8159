/*
 * One page of the welcome slides. It stores its page number in its arguments and shows the sign-in
 * and create-account buttons on pages 0 and 7 only. Once the host activity exists, it asks
 * WelcomePagesActivity to load that page's image into its ImageView.
 */
package com.garratec.cart.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.garratec.cart.activities.WelcomePagesActivity;
import com.berrycart.R;

public class ImageDetailFragment extends Fragment {

	private static final String IMAGE_DATA_EXTRA = "resId";
	private int mImageNum;
	private ImageView mImageView;

	public static ImageDetailFragment newInstance(int imageNum) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		f.setArguments(args);
		// Also set on the instance, but onCreate reads the number again from the arguments.
		f.mImageNum = imageNum;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle is restored when the system recreates the fragment, so the page
		// number is read from it rather than from the field.
		mImageNum = getArguments().getInt(IMAGE_DATA_EXTRA);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		mImageView = (ImageView) v.findViewById(R.id.backgrounImage);
		final Button signInButton = (Button) v.findViewById(R.id.sign_in_button);
		final Button createAccountButton = (Button) v.findViewById(R.id.create_account_button);
		// For example, page 3 hides both buttons and page 7 shows them.
		if (mImageNum == 7 || mImageNum == 0) {
			signInButton.setVisibility(View.VISIBLE);
			createAccountButton.setVisibility(View.VISIBLE);
		} else {
			signInButton.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading is done by the host only when it is a WelcomePagesActivity. imageResIds is
		// indexed by page number, so mImageNum must be less than its length.
		if (WelcomePagesActivity.class.isInstance(getActivity())) {
			final int resId = WelcomePagesActivity.imageResIds[mImageNum];
			((WelcomePagesActivity) getActivity()).loadBitmap(resId, mImageView);
		}
	}

}
