/*
 * Launcher screen with two buttons: bt_play starts PlayActivity and bt_setting starts SettingPage,
 * each through an explicit Intent from this activity, which stays on the back stack beneath them.
 */
package com.dalsaro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: opens the player or the settings, which both come back here.
 */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first, or both findViewById calls return null and setting the
		// listeners throws.
		setContentView(R.layout.activity_main);
		findViewById(R.id.bt_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PlayActivity.class));
			}
		});
		findViewById(R.id.bt_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingPage.class));
			}
		});
	}
}
