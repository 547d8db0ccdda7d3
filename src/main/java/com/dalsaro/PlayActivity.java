/*
 * Plays MP4 recordings from the loop or save folder under external storage, one file at a time in
 * a wrapping list, and can save the paused frame as a PNG. init builds a new MediaPlayer, reads
 * the stored mode, scans both folders and picks a list. onResume then calls stepAndPlay(NEXT),
 * which moves mFileIndex and hands the file to play. Completion, vertical flings and the menu all
 * go through stepAndPlay, while a 200 ms Runnable copies the player position onto the SeekBar in
 * milliseconds.
 */
package com.dalsaro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayActivity extends AppCompatActivity {
	//常量
	private static final String	FROM_PREF	= "VDNO_PREF";
	private static final String	PREF_LOOPMD	= "PREF_LOOPMD";
	private static final String TAG = "PlayActivity";
	private           SurfaceView          surfaceView;
	private           MediaPlayer					 mediaPlayer;
	// 视频文件列表
	public	File[]					mPlayFileList;
	private 					TextView 				fileNameView;
//数据文件列表
	private        Handler        handler         = new Handler();
	private        int            mFileIndex     = 0; 	//播放文件列表的序号
	private        int            mFileListLen;        //播放文件列表的长度
	// 记录播放模式、定义循环文件和保存文件的列表
	private			String			mLoopmd;				//用户操作时选择的循环显示模式(loop文件/save文件)
	private         File[]          mListLoopFiles;
	private         File[]          mListSaveFiles;
	private         GestureDetector mGestureDetector;
	private static final int PREVIOUS = 0;
	private static final int NEXT  = 1;
	/**
	 * Playback position in milliseconds taken at the last pause; it stays 0 until the first pause,
	 * so pictureOutput then takes the start of the video.
	 */
	private int oneFrameTime;	//获取画面帧的时间点
	private SeekBar skb;

	//用于截取视频帧
	private MediaMetadataRetriever mediaMetadataRetriever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		surfaceView=findViewById(R.id.surfaceView1);
		fileNameView = findViewById(R.id.dvfilenm);
		skb = this.findViewById(R.id.seekBar1);
		// 设置背景
		getWindow().setBackgroundDrawableResource(R.color.myblue);
		surfaceView.getHolder().setSizeFromLayout();
		init();
		// 手势识别器，事件绑定到view上
		this.mGestureDetector = new GestureDetector(this, this.onGestureListener);
		// SeekBar units are milliseconds because skbSetting sets the maximum to the duration;
		// seeking happens only when the drag ends, not on each progress change.
		skb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
																		boolean fromUser) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(seekBar.getProgress());
				}
			}
		});
		// 设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Runs from both onCreate and onResume, so the second call releases the player made by the
	 * first and rescans the folders.
	 */
	private void init(){
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		if (mediaPlayer!=null) {
			mediaPlayer.release();
		}
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				stepAndPlay(NEXT);
			}
		});
		//在这个类中读循环文件和保存文件的文件列表
		SharedPreferences pref=getSharedPreferences(FROM_PREF, MODE_PRIVATE);
		mLoopmd = pref.getString(PREF_LOOPMD, "loop");
		getFilelist();
		mFileIndex = -1;	// onResume's stepAndPlay(NEXT) steps to the first file
		// Any stored value other than "loop", such as "noloop" from SettingPage, prefers the save
		// folder; an empty or missing preferred folder falls back to the other one, which may
		// itself be null or empty.
		if (mLoopmd.equals("loop")){
			if(mListLoopFiles != null && mListLoopFiles.length>0){
				mPlayFileList = mListLoopFiles;
			}else{
				mPlayFileList = mListSaveFiles;
			}
		}else{
			if(mListSaveFiles != null && mListSaveFiles.length>0){
				mPlayFileList = mListSaveFiles;
			}else{
				mPlayFileList = mListLoopFiles;
			}
		}
		// Length 0 (empty fallback) and -1 (no folder) both fail the mFileListLen>0 check in
		// stepAndPlay, so the array is never indexed.
		if (mPlayFileList != null) {
			mFileListLen = mPlayFileList.length;
		}
		else{
			mFileListLen = -1;	//读不到文件时该列表长度是-1
		}
		handler.postDelayed(seekBarUpdater, 200);
	}
	private void skbSetting() {
		// 设置进度条长度并归零
		skb.setMax(mediaPlayer.getDuration());
		skb.setProgress(0);
	}

	// timer线程，定时是200ms刷新一次
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// 获取当前进度
			// 设置当前进度光标
			skb.setProgress(mediaPlayer.getCurrentPosition());
			handler.postDelayed(seekBarUpdater, 200);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Once this block runs the player is null, so onDestroy's matching block is skipped;
		// returning to playback needs a new activity.
		if (mediaPlayer!=null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
			handler.removeCallbacks(seekBarUpdater);
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		init();
		stepAndPlay(NEXT);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer!=null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
			handler.removeCallbacks(seekBarUpdater);
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		}

	}
	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
															 int width,int height) {
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mediaPlayer.setDisplay(holder);
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			holder.getSurface().release();
		}
	}
	/**
	 * PREVIOUS steps back and NEXT steps forward, both wrapping. With 3 files, PREVIOUS at index 0
	 * gives 2, and NEXT at index 2 gives 0. The length check stops indexing when the list is empty or
	 * unreadable (-1).
	 */
	private void stepAndPlay(int direction) {
		switch (direction) {
			case PREVIOUS:
				mediaPlayer.stop();
				if (mFileIndex- 1 >= 0) {
					mFileIndex -= 1; // 查前一个文件play
				} else {
					mFileIndex = mFileListLen-1;
				}
				break;
			case NEXT:
				mediaPlayer.stop();
				if (mFileIndex + 1 > mFileListLen - 1) {
					mFileIndex = 0;
				} else {
					mFileIndex += 1; // 查前下一个文件play
				}
				break;
		}
		// Only names containing ".mp4" are played; any other file at the index shows the no-files
		// message and playback stops there until the user steps again.
		if(mFileListLen>0) {
			if (mPlayFileList[mFileIndex].getName().contains(".mp4")) {
				play(mPlayFileList[mFileIndex]);
			} else {
				fileNameView.setText(this.getString(R.string.msg_nofiles));
			}
		}
		else{
			fileNameView.setText(this.getString(R.string.msg_nofiles));
		}
	}
	private void getFilelist(){
		// listFiles returns null when a folder is missing or unreadable and gives no guaranteed
		// order, so playback order is whatever it returns.
		File sd = Environment.getExternalStorageDirectory();
		String loopPath  = sd.getAbsolutePath() + "/CarVideo/loop";
		String savePath  = sd.getAbsolutePath() + "/CarVideo/save";
		File loopDir = new File(loopPath);
		File saveDir = new File(savePath);
		// 获取文件数组
		mListLoopFiles  = loopDir.listFiles();
		mListSaveFiles = saveDir.listFiles();
	}

	// 触摸事件交给手势识别器处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.mGestureDetector.onTouchEvent(event);
	}
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
													 float velocityX, float velocityY) {
			float endX = e2.getX(); float startX = e1.getX();
			float endY = e2.getY(); float startY = e1.getY();
			// A fling counts only when vertical travel exceeds 120 px and horizontal drift stays
			// under 100 px either way. Example: from (300,400) to (350,600) gives dy 200 and dx
			// 50, so it steps to the previous file; dy -200 would step to the next.
			if(endY - startY > 120 && endX-startX<100 && endX-startX>-100){
				// 向下滑动
				stepAndPlay(PREVIOUS);
			} else if(endY - startY < -120 && endX-startX<100 && endX-startX>-100) {
				// 向上滑动
				stepAndPlay(NEXT);
			}
			return true;
		}
		//开始暂停
		@Override
		public boolean onDown(MotionEvent e) {
			// onDown fires at the start of every gesture, including flings, so a swipe also
			// toggles pause before it steps. Touches with x up to 10 or y up to 200 are ignored.
			if(e.getX()>10 && e.getY()>200) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					oneFrameTime = mediaPlayer.getCurrentPosition();
				} else {
					mediaPlayer.start();
				}
			}
			return true;
		}
	};
	private void play(File ff) {
		try {
			fileNameView.setText(ff.getName());
			// reset returns the player to idle so a new data source can be set; prepare is
			// synchronous and blocks until the file is ready.
			mediaPlayer.reset();
			mediaPlayer.setDisplay(surfaceView.getHolder());
			mediaPlayer.setDataSource(ff.getAbsolutePath());
			mediaPlayer.prepare();

			//用于截取画面帧
			if (mediaMetadataRetriever != null) {
				mediaMetadataRetriever.release();
			}
			mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(ff.getAbsolutePath());

			mediaPlayer.start();
			skbSetting();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}
/**
 * Second resolution, so two captures in the same second get the same name and the later one
 * overwrites the earlier.
 */
private String getCurrTime() {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	return sdf.format(new Date(System.currentTimeMillis()));
}
	/**
	 * Builds names like imgl_<time>.png in loop mode or imgs_<time>.png otherwise, creating
	 * CarVideo/Bitmap when absent.
	 */
	private String getFullPathNm() {
		// 返回截图文件全路径名
		String tmp = "img";
		if(mLoopmd.equals("loop")) {
			tmp = tmp + "l";
		} else {
			tmp = tmp + "s";
		}
		tmp = tmp + "_" + getCurrTime() + ".png";
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ File.separator
				+ "CarVideo/Bitmap");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File ff = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ File.separator
				+ "CarVideo/Bitmap"
				+ File.separator
				+ tmp);
		return ff.getAbsolutePath();
	}
	private boolean pictureOutput(){
		// 取暂停时的画面帧保存为png
		try {
			// Multiplying by 1000L turns milliseconds into the microseconds getFrameAtTime
			// expects, in long arithmetic: a pause at 65,432 ms asks for 65,432,000 µs.
			// OPTION_NEXT_SYNC takes the sync frame at or after that time, so the image can be a
			// little later than the paused picture.
			Bitmap bm = mediaMetadataRetriever.getFrameAtTime(oneFrameTime*1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);
			String fullPath = getFullPathNm();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fullPath);
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 菜单中增加打印功能
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_back, 0, this.getString(R.string.action_back));
		menu.add(Menu.NONE, R.id.menu_print, 0, this.getString(R.string.action_print));
		menu.add(Menu.NONE, R.id.menu_loopfiles, 0, this.getString(R.string.loopfiles));
		menu.add(Menu.NONE, R.id.menu_savefiles, 0, this.getString(R.string.savefiles));
		menu.add(Menu.NONE, R.id.menu_deletefiles, 0, this.getString(R.string.action_delfiles));
		menu.add(Menu.NONE, R.id.menu_help, 0, this.getString(R.string.action_help));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			// Help
			openOptionsDialog();
		} else if(id == R.id.menu_print) {
			if (pictureOutput()) {
				Toast.makeText(this, this.getString(R.string.show_saved), Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.menu_loopfiles) {
			// loopfiles
			mLoopmd = "loop";
			// Uses the lists scanned in init without rescanning; mLoopmd changes only in memory,
			// affecting the capture prefix but not the stored setting.
			mPlayFileList = mListLoopFiles;
			mFileListLen = -1;
			if(mPlayFileList != null && mPlayFileList.length > 0) {
				mFileListLen = mPlayFileList.length;
				// With the index set to the length, stepAndPlay(NEXT) wraps it to 0, so the new list
				// starts at its first file; a missing or empty folder shows the no-files message.
				mFileIndex = mFileListLen;
			}
			stepAndPlay(NEXT);
		} else if(id == R.id.menu_savefiles) {
			// savefiles
			mLoopmd = "save";
			mPlayFileList = mListSaveFiles;
			mFileListLen = -1;
			if(mPlayFileList != null && mPlayFileList.length > 0) {
				mFileListLen = mPlayFileList.length;
				mFileIndex = mFileListLen;
			}
			stepAndPlay(NEXT);
		} else if(id == R.id.menu_deletefiles) {
			// deletefiles
			if (mediaPlayer!=null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				handler.removeCallbacks(seekBarUpdater);
				mediaPlayer.release();
				mediaPlayer=null;
			}
			Intent i = new Intent();
			i.setClass(this, DeleteFiles.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else if (id == R.id.menu_back) {
			// back
			if (mediaPlayer!=null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				handler.removeCallbacks(seekBarUpdater);
				mediaPlayer.release();
				mediaPlayer=null;
			}
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	// open Help Dialog window
	private void openOptionsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_help)
				.setMessage(R.string.help_operation)
				.setPositiveButton(R.string.d_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { }
				}).show();
	}

}
