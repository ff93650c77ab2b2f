/*
 * Shows the about_setting screen. The title bar's left text and the app icon share one click
 * listener that goes through onBackPressed, which finishes the activity, so all three ways out end
 * the same way.
 */
package com.cyvolio.union;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private TextView mBack;

	private ImageView mAppIcon;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_setting);
		mBack = (TextView) findViewById(R.id.titlebar_left);
		mAppIcon = (ImageView) findViewById(R.id.titlebar_app_icon);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		mBack.setOnClickListener(back);
		mAppIcon.setOnClickListener(back);
	}
}
