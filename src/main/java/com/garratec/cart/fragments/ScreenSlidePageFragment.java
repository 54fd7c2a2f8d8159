/*
 * Another welcome-slide page, driven by a position argument. Positions 0 to 7 each get their own
 * splash image. Position 7 also restyles and shows the sign-in and create-account buttons, which
 * every other position hides.
 */
package com.garratec.cart.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.berrycart.R;

public class ScreenSlidePageFragment extends Fragment{
	
	private ImageView backgroundImage;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		final Button signInButton = (Button) rootView.findViewById(R.id.sign_in_button);
		final Button createAccountButton = (Button) rootView.findViewById(R.id.create_account_button);
		backgroundImage = (ImageView) rootView.findViewById(R.id.backgrounImage);
		// Bundle.getInt gives 0 when the key is absent, which selects the first image.
		final int position = getArguments().getInt("position");
		switch (position) {
		case 0:
			backgroundImage.setImageResource(R.drawable.splash_screen_1);
			break;
		case 1:
			backgroundImage.setImageResource(R.drawable.splash_screen_2);
			break;
		case 2:
			backgroundImage.setImageResource(R.drawable.splash_screen_3);
			break;
		case 3:
			backgroundImage.setImageResource(R.drawable.splash_screen_4);
			break;
		case 4:
			backgroundImage.setImageResource(R.drawable.splash_screen_5);
			break;
		case 5:
			backgroundImage.setImageResource(R.drawable.splash_screen_6);
			break;
		case 6:
			backgroundImage.setImageResource(R.drawable.splash_screen_7);
			break;
		case 7:
			// The last page gives its buttons a white style: white sign-in text and a white
			// create-account background.
			signInButton.setTextColor(getResources().getColor(R.color.white));
			createAccountButton.setBackgroundResource(R.drawable.create_account_splash_white);
			backgroundImage.setImageResource(R.drawable.splash_screen_8);
	
			break;

		// A position outside 0 to 7 sets no image, so the ImageView keeps what the layout gives
		// it.
		default:
			break;
		}
		
		// Visibility is set after the switch, so any position other than 7, including one outside
		// the range, hides both buttons.
		if(position != 7){			
			signInButton.setVisibility(View.GONE);			
			createAccountButton.setVisibility(View.GONE);
		}else{
			signInButton.setVisibility(View.VISIBLE);			
			createAccountButton.setVisibility(View.VISIBLE);
		}
		return rootView;
		
	}


	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
}
