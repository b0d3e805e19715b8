/*
 * Plays the video whose Uri string arrives in the "URI" extra on a SurfaceView, and returns to
 * MainActivity when playback stops. onCreate registers the activity as the surface callback.
 * surfaceCreated opens the Uri, builds the MediaPlayer and prepares it asynchronously, and
 * onPrepared starts playback and the once-a-second monitor. surfaceChanged sizes the view to the
 * video's aspect ratio, and surfaceDestroyed cancels the monitor and releases the player. When the
 * monitor sees the player not playing, it sets MainActivity.playState to STOP and finishes with
 * PLAYSTATE=HOME.
 */
package com.privaro.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.util.Timer;
import java.util.TimerTask;

	public class PlayInitial extends Activity implements SurfaceHolder.Callback
	{
		private String logTag = "PlayInitial";
		/**
		 * Exists only between surfaceCreated and surfaceDestroyed and is null otherwise, which
		 * surfaceChanged checks.
		 */
		private MediaPlayer mediaPlayer;
		/**
		 * Created in onPrepared through startPlaybackMonitor, so it stays null if the video never
		 * prepared.
		 */
		private Timer playbackTimer; // 播放監控計時器
		private Uri videoUri;
		/**
		 * Sizes surfaceView to the video's aspect ratio, centred: full width in portrait, full
		 * height in landscape. For example, a 1080x1920 portrait screen with a 1920x1080 video
		 * gives 1080x607 (integer division), and a 2340x1080 landscape screen with a 1280x720
		 * video gives 1920x1080.
		 */
		private void resetDisplayArea() {
			System.out.println("ResetDisplayArea()");
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int deviceWidth = dm.widthPixels;		// 設備的寬度
			int deviceHeight = dm.heightPixels;	// 設備的高度

			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			videoWidth = videoWidth == 0 ? 16 : videoWidth;		// 保留長寬比為16:9
			videoHeight = videoHeight == 0 ? 9 : videoHeight;   // 避免0/0的狀況
			FrameLayout.LayoutParams lp = null;
			if (deviceHeight>deviceWidth) {	// 豎向顯示			
				int tempWidth = deviceWidth;
				int tempHeight = tempWidth*videoHeight/videoWidth;				

				lp = new FrameLayout.LayoutParams(tempWidth,tempHeight);
			}
			else {	// 横向顯示
				// 取得狀態列高度
				final int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
				// statusBarHeight only appears in the log; it does not change the size.
				int statusBarHeight = 0;
				if (resourceId>0) {
					statusBarHeight = getResources().getDimensionPixelSize(resourceId);
				}
				int tempHeight = deviceHeight;
				int tempWidth = tempHeight * videoWidth / videoHeight;
				lp = new FrameLayout.LayoutParams(tempWidth,tempHeight);
				String str = "ResetDisplayArea()"+"--> W:"+tempWidth+", H:"+tempHeight+", statusBarHeight:"+statusBarHeight;
				Log.d(logTag,str);			
			}						
			lp.gravity = Gravity.CENTER;		//元件對映的位置，中央
			surfaceView.setLayoutParams(lp);
		}
		SurfaceView surfaceView;
		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder,int format,int width,
				int height) {			
			System.out.println("surface changed -----------------");
			if (mediaPlayer != null) {	// no player when the video could not be opened
				resetDisplayArea();
			}
		}
		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {			
			try {
		        // A null descriptor is only logged and leaves mediaPlayer null.
		        ParcelFileDescriptor fcd = this.getBaseContext().getContentResolver().openFileDescriptor(videoUri,"r");
		        if (fcd!=null) {
			        FileDescriptor fileDescriptor = fcd.getFileDescriptor();
					mediaPlayer = new MediaPlayer();
			        mediaPlayer.setDisplay(surfaceHolder);		// 直接放入有效播放区域
			        mediaPlayer.setDataSource(fileDescriptor);
			        fcd.close();		// the player keeps its own copy of the descriptor
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
				        	mp.start();			// 啟動播放
				        	startPlaybackMonitor();	// 啟動播放監控計時器 (播放開始後才監控)
						}
					});
			        // prepareAsync returns at once; playback and monitoring begin only in
			        // onPrepared.
			        mediaPlayer.prepareAsync();
		        }
		        else {
		        	Log.i(logTag,"fcd == null");
		        }
				System.out.println("surface created -----------------");
			} catch (Exception e) {
				// Any failure here is only logged. Without onPrepared the monitor never starts, so
				// nothing finishes the activity.
				Log.d(logTag,e.getMessage());
			}		
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			System.out.println("surface destroyed -----------------");
			// Leaving the screen ends the monitor and the player; surfaceCreated starts new ones on return.
			if (playbackTimer!=null) {
				playbackTimer.cancel();
			}
			if (mediaPlayer!=null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// 在畫面上的視窗保持螢幕常亮
			
			Intent intent = getIntent();	// 接收上層元件傳來的檔名路徑(影片)
			// The "URI" extra must be present, since Uri.parse is given it directly.
			String path = intent.getStringExtra("URI");				
			videoUri = Uri.parse(path);
			setContentView(R.layout.activity_play_initial);
			surfaceView = findViewById(R.id.surfaceview);
			SurfaceHolder surfaceholder = surfaceView.getHolder();
			// From here on, the surface callbacks drive the player.
			surfaceholder.addCallback(this);
			
			TextView statusText = findViewById(R.id.statusText);
			ProgressBar progressBar = findViewById(R.id.progressBar);
			TextView msgText = findViewById(R.id.msgText);
			ImageView gifImageView = findViewById(R.id.gifImageView);

			// All overlay views start hidden, and nothing in this class shows them again.
			statusText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			msgText.setVisibility(View.INVISIBLE);
			gifImageView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}

		@Override
		protected void onResume() {
			super.onResume();
		}

		@Override
		public boolean onKeyDown(int keyCode,KeyEvent event) {
			// Returns false for every key without calling super, so this activity adds no key
			// handling of its own.
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
	        super.onWindowFocusChanged(hasFocus);		
		}

		// 啟動播放進度監測
		private void startPlaybackMonitor() {
			playbackTimer = new Timer();
			playbackTimer.schedule(new TimerTask() {	// 使用匿名類別產生一個Task
				public void run() {	// 加入TimerTask定期執行的工作				
					// 是否已播放完
					boolean bPlaying = mediaPlayer.isPlaying();
					// A stopped or finished player ends the monitor, marks playState STOP and
					// finishes with RESULT_OK and PLAYSTATE=HOME. This runs on the Timer's thread,
					// not the main thread.
					if (!bPlaying && playbackTimer!=null) {
			            playbackTimer.cancel();
			    		// 播放結束processor			    		
			    		// 通知MainActivity要做的事
			    		MainActivity.playState = MainActivity.PlayState.STOP;
			            Log.i(logTag,"PLAYBACK 播放結束! 返回MainActivity");
						Intent intent = new Intent(getBaseContext(),MainActivity.class);
						intent.putExtra("PLAYSTATE","HOME");
						setResult(RESULT_OK,intent);
						finish();						
					}
				}
			}, 1000, 1000);	// 指定timer的時間，在經過1000(毫秒)後，以1000(毫秒)為間隔時間重複執行
		}
}
