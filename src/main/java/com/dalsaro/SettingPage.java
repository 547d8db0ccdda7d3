/*
 * Lets the user pick a recording mode (loop or noloop) and a file mode (nobig or big) with two
 * radio pairs, and stores both under PREF_LOOPMD and PREF_FILEMD in the VDNO_PREF preferences that
 * PlayActivity also reads. The stored choices are loaded on create, radio clicks change only the
 * fields, and Confirm writes them; both buttons then return to MainActivity and finish.
 */
package com.dalsaro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class SettingPage extends AppCompatActivity {
	private RadioButton rb_rcdmd1, rb_rcdmd2;
	private RadioButton	rb_svmd1, rb_svmd2;
	private Button bt_confirm, bt_cancel;
	public static final String PREF = "VDNO_PREF";
	private static final String PREF_LOOPMD = "PREF_LOOPMD"; // 循环保存模式
	private static final String PREF_FILEMD = "PREF_FILEMD"; // 保存文件模式
	private String mLoopmd = "";
	private String mFilemd = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_setting);

		rb_rcdmd1 = findViewById(R.id.radio0);
		rb_rcdmd2 = findViewById(R.id.radio1);
		rb_svmd1  = findViewById(R.id.radio20);
		rb_svmd2  = findViewById(R.id.radio21);

		bt_confirm = findViewById(R.id.bt_confirm);
		bt_cancel = findViewById(R.id.bt_cancel);

		// These defaults are replaced by setDefaults once the stored values are read.
		rb_svmd1.setChecked(true);
		rb_rcdmd1.setChecked(true);

		// 获取记录状态
		getSavedInfo();
		// Must follow getSavedInfo, since it reads the loaded fields to decide which buttons to
		// check.
		setDefaults();


		rb_rcdmd1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks only update the field; nothing is stored unless Confirm is pressed, so
				// Cancel discards the choice.
				mLoopmd = "loop";
				rb_rcdmd1.setChecked(true);
			}
		});

		rb_rcdmd2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoopmd = "noloop";
				rb_rcdmd2.setChecked(true);
			}
		});

		rb_svmd1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFilemd = "nobig";
				rb_svmd1.setChecked(true);
			}
		});

		rb_svmd2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFilemd = "big";
				rb_svmd2.setChecked(true);
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回主界面
				Intent i = new Intent();
				i.setClass(SettingPage.this,MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				SettingPage.this.finish();
			}
		});


		bt_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSavedInfo();
				// 返回主界面
				Intent i = new Intent();
				i.setClass(SettingPage.this,MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				SettingPage.this.finish();
			}
		});
	}


	private void setDefaults() {
		// Empty values arrive only if an empty string was stored, since getSavedInfo already
		// supplies loop and nobig as defaults.
		if(mLoopmd.equals("")) {
			mLoopmd = "loop";
		}
		if(mFilemd.equals("")) {
			mFilemd = "nobig";
		}
		// DVR Mode
		if(mLoopmd.equals("loop")) {
			rb_rcdmd1.setChecked(true);
		} else {
			rb_rcdmd2.setChecked(true);
		}
		// File Mode
		if(mFilemd.equals("big")) {
			rb_svmd2.setChecked(true);
		} else {
			rb_svmd1.setChecked(true);
		}
	}
	private void setSavedInfo() {
		// 记入mLoopmd和mFilemd
		SharedPreferences savedinfo = getSharedPreferences(PREF, MODE_PRIVATE);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// PlayActivity sees the new mode at its next init.
		savedinfo.edit().putString(PREF_LOOPMD, mLoopmd)
				.putString(PREF_FILEMD, mFilemd)
				.apply();
	}
	private void getSavedInfo() {
		// 取得mLoopmd和mFilemd
		SharedPreferences savedinfo = getSharedPreferences(PREF, MODE_PRIVATE);
		mLoopmd = savedinfo.getString(PREF_LOOPMD, "loop");
		mFilemd = savedinfo.getString(PREF_FILEMD, "nobig");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
