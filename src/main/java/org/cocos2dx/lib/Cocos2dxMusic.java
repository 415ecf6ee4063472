/*
 * Plays one background track at a time through Android MediaPlayer, from an absolute file path or
 * an app asset. A one-shot track uses a single prepared player. A looping track uses three
 * prepared players of the same track, chained with setNextMediaPlayer, and onCompletion keeps that
 * ring turning. The player fields, path, loop flag, volumes and pause flags are shared state that
 * every public method reads or resets. end() returns all of it to the initial values, so the next
 * play starts as a first play.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public class Cocos2dxMusic implements MediaPlayer.OnCompletionListener{

	/**
	 * Path the current players were built from. It is null before the first preload or play and
	 * after end(), and a null path makes playBackgroundMusic take its first-time branch.
	 */
	private String mCurrentPath;
	private Context mContext;

	/**
	 * Head of the loop ring, and the only player used for a non-looping track. Play, rewind and
	 * the volume getter act on this player.
	 */
	private MediaPlayer mBackgroundMediaPlayer;
	/**
	 * Second and third players of the loop ring. They are created only when a looping track is set
	 * up, and onCompletion recreates them in turn.
	 */
	private MediaPlayer mNextMediaPlayer;
	private MediaPlayer mLastMediaPlayer;
	/**
	 * Volumes in 0 to 1. Each player gets them when it is created, so a volume set before playing
	 * still takes effect.
	 */
	private float mLeftVolume;
	private float mRightVolume;
	private boolean mIsLoop;
	/**
	 * Pause flags per player: index 0 is background, 1 is next and 2 is last. A flag is set only
	 * for a player that was playing when paused, so resume restarts just those players.
	 */
	private boolean[] mIsPaused;

	private static final String TAG = "Cocos2dxMusic";

	public Cocos2dxMusic(Context context) {
		this.mIsPaused = new boolean[3];
		this.mContext = context;
		initData();
	}

	public void preloadBackgroundMusic(String path) {

		// The same path keeps the player already prepared. A first or different path replaces it,
		// and the old one is released first, with the old track's loop chain.
		if ((mCurrentPath == null) || (!mCurrentPath.equals(path))) {
			// preload new background music

			if (mBackgroundMediaPlayer != null) {
				mBackgroundMediaPlayer.release();
			}
			if (mNextMediaPlayer != null) mNextMediaPlayer.release();
			if (mLastMediaPlayer != null) mLastMediaPlayer.release();
			mNextMediaPlayer = mLastMediaPlayer = null;

			// This may be null if the source cannot be opened or prepared. The path is still
			// recorded, so preloading the same path again does nothing.
			mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			mCurrentPath = path;
		}
	}

	public void playBackgroundMusic(final String path, boolean isLoop) {
		this.mIsLoop =isLoop;

		if (mCurrentPath == null) {
			// it is the first time to play background music
			// or end() was called
			mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			// All three players are created up front, but only the first is linked to the second
			// here. The third is linked after the second when the first completes.
			if (isLoop) {
				mNextMediaPlayer = createMediaplayerFromAssets(path);
				mLastMediaPlayer = createMediaplayerFromAssets(path);
				if (mBackgroundMediaPlayer != null) {
					try {
						mBackgroundMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
					// Only completion events move the ring forward, so each player must report to
					// this listener.
					mBackgroundMediaPlayer.setOnCompletionListener(this);
				}
				if (mNextMediaPlayer != null) {
					mNextMediaPlayer.setOnCompletionListener(this);
				}
				if (mLastMediaPlayer != null) {
					mLastMediaPlayer.setOnCompletionListener(this);
				}
			}
		} else if (!mCurrentPath.equals(path) || isLoop) {
			// play new background music, or build the loop chain again from its start
			if (mBackgroundMediaPlayer  != null) {
				mBackgroundMediaPlayer.release();
				if (mNextMediaPlayer != null) mNextMediaPlayer.release();
				if (mLastMediaPlayer != null) mLastMediaPlayer.release();
				mNextMediaPlayer = mLastMediaPlayer = null;
			}
			// The flags referred to players that were just released, so they are cleared.
			mIsPaused[0] = mIsPaused[1] = mIsPaused[2] = false;
			
			mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			
			if (isLoop) {
				mNextMediaPlayer = createMediaplayerFromAssets(path);
				mLastMediaPlayer = createMediaplayerFromAssets(path);
				if (mBackgroundMediaPlayer != null) {
					try {
						mBackgroundMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
					mBackgroundMediaPlayer.setOnCompletionListener(this);
				}
				if (mNextMediaPlayer != null) {
					mNextMediaPlayer.setOnCompletionListener(this);
				}
				if (mLastMediaPlayer != null) {
					mLastMediaPlayer.setOnCompletionListener(this);
				}
			}
		}
		
		// Recorded even when no player could be created. A later call with the same path and no
		// loop then takes neither branch above and only logs the null player.
		mCurrentPath = path;

		if (mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackgroundMusic: background media player is null");
		} else {
			// Native looping stays off because repetition comes from the player chain; a
			// non-looping track simply ends.
			mBackgroundMediaPlayer.setLooping(false);
			// Only the first character of the release string is read, so "4.4" gives 4 and "5.1"
			// gives 5.
			int majorVersion = Character.getNumericValue(Build.VERSION.RELEASE
					.charAt(0));

			if (majorVersion >= 5) {
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
			} else {
				// A stopped player must be prepared again before it can seek and start, hence the
				// prepare between stop and seekTo.
				mBackgroundMediaPlayer.stop();
				try {
					mBackgroundMediaPlayer.prepare();

					mBackgroundMediaPlayer.seekTo(0);
					mBackgroundMediaPlayer.start();
					mIsPaused[0] = false;
				} catch (Exception e) {
					Log.e(TAG,
							"playBackgroundMusic: error state");
				}
			}
		}
	}

	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
			
			// The stopped track is rebuilt as fresh prepared players from the recorded path. A
			// later play of the same path without looping then starts from the beginning without
			// reopening anything.
			mBackgroundMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
			if (mIsLoop) {
				if (mNextMediaPlayer != null) mNextMediaPlayer.release();
				mNextMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
				if (mLastMediaPlayer != null) mLastMediaPlayer.release();
				mLastMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
				
				if (mBackgroundMediaPlayer != null) {
					try {
						mBackgroundMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
					mBackgroundMediaPlayer.setOnCompletionListener(this);
				}
				if (mNextMediaPlayer != null) {
					mNextMediaPlayer.setOnCompletionListener(this);
				}
				if (mLastMediaPlayer != null) {
					mLastMediaPlayer.setOnCompletionListener(this);
				}
			}
			mIsPaused[0] = mIsPaused[1] = mIsPaused[2] = false;
		}
	}

	public void pauseBackgroundMusic() {
		// The isPlaying check skips players that are idle or already paused, so only players that
		// were sounding get a pause flag.
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mIsPaused[0] = true;
		}
		// Any of the three players may be the one currently sounding in a loop ring, so each is
		// checked.
		if (mIsLoop) {
			if (mNextMediaPlayer != null && mNextMediaPlayer.isPlaying()) {
				mNextMediaPlayer.pause();
				mIsPaused[1] = true;
			}
			if (mLastMediaPlayer != null && mLastMediaPlayer.isPlaying()) {
				mLastMediaPlayer.pause();
				mIsPaused[2] = true;
			}
		}
	}

	public void resumeBackgroundMusic() {
		// Only players flagged by pauseBackgroundMusic restart. After stop or a new play has
		// cleared the flags, resume does nothing.
		if ((mBackgroundMediaPlayer  != null) && (mIsPaused[0])) {
			mBackgroundMediaPlayer.start();
			mIsPaused[0] = false;
		}
		if (mIsLoop) {
			if (mNextMediaPlayer != null && mIsPaused[1]) {
				mNextMediaPlayer.start();
				mIsPaused[1] = false;
			}
			
			if (mLastMediaPlayer != null && mIsPaused[2]) {
				mLastMediaPlayer.start();
				mIsPaused[2] = false;
			}
		}
	}

	public void rewindBackgroundMusic() {
		// Only the background player is rewound; the other two players of a loop ring are left as
		// they are.
		if (mBackgroundMediaPlayer != null) {
			int majorVersion = Character.getNumericValue(Build.VERSION.RELEASE
					.charAt(0));

			if (majorVersion >= 5) {
				// on version (>=5) seek back without stopping
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
			} else {
				// on version(<5) use this method
				mBackgroundMediaPlayer.stop();
				try {
					mBackgroundMediaPlayer.prepare();

					mBackgroundMediaPlayer.seekTo(0);
					mBackgroundMediaPlayer.start();
					mIsPaused[0] = false;
				} catch (Exception e) {
					Log.e(TAG,
							"playBackgroundMusic: error state");
				}
			}
		}
	}

	public boolean isBackgroundMusicPlaying() {

		// True when the background player is sounding. For a looping track it is also true when
		// either other ring player is sounding, because the sounding track moves around the ring.
		return mBackgroundMediaPlayer != null && (mBackgroundMediaPlayer.isPlaying() || mIsLoop &&
                (mNextMediaPlayer != null && mNextMediaPlayer.isPlaying() || mLastMediaPlayer != null && mLastMediaPlayer.isPlaying()));
	}

	public void end() {
		if (mBackgroundMediaPlayer != null) {			
			// Next and last are released only under the loop flag, because playBackgroundMusic and
			// stopBackgroundMusic create them only in that case.
			mBackgroundMediaPlayer.release();
			if (mIsLoop) {
				if (mNextMediaPlayer != null) mNextMediaPlayer.release();
				if (mLastMediaPlayer != null) mLastMediaPlayer.release();
			}
		}
		// Besides clearing players and path, this puts both channels back to 0.5.
		initData();
	}

	public float getBackgroundVolume() {
		// With no player this reports 0, although the stored volume would still be applied to the
		// next player created.
		if (mBackgroundMediaPlayer  != null) {
			// project volume is average of left volume and right volume
			return (mLeftVolume + mRightVolume) / 2;
		}
		return 0.0f;
	}

	// Each @volume it's range is 0.0f ~ 1.0f
	public void setBackgroundVolume(float volume) {
		// Out-of-range input is clamped: 1.3 becomes 1 and -0.2 becomes 0.
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 1) {
			volume = 1;
		}
		// Stored before the null check, so a volume set with no track yet reaches players created
		// later.
		mRightVolume = mLeftVolume = volume;

		if (null != mBackgroundMediaPlayer ) {
			try {
				mBackgroundMediaPlayer .setVolume(mLeftVolume, mRightVolume);
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
			// Each ring player is updated in its own try, so one failure does not skip the others.
			if (mIsLoop) {
				if (null != mNextMediaPlayer) {
					try {
						mNextMediaPlayer.setVolume(mLeftVolume, mRightVolume);
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
				}
				if (null != mLastMediaPlayer) {
					try {
						mLastMediaPlayer.setVolume(mLeftVolume, mRightVolume);
					} catch (Exception e) {
						Log.e(TAG, "error: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	private void initData() {
		mLeftVolume = 0.5f;
		mRightVolume = 0.5f;
		mBackgroundMediaPlayer  = null;
		mNextMediaPlayer = null;
		mLastMediaPlayer = null;
		mIsLoop = false;
		mIsPaused[0] = false;
		mIsPaused[1] = false;
		mIsPaused[2] = false;
		mCurrentPath = null;
	}

	private MediaPlayer createMediaplayerFromAssets(String path) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// A leading slash selects a file-system path, and anything else is opened from the
			// app's assets. A null path throws inside the try and ends in the catch, so null is
			// returned.
			if (path.startsWith("/")) {
				// Absolute path of resource
				mediaPlayer.setDataSource(path);
			} else {
				// relative path of resource
				AssetFileDescriptor assetFileDescritor = this.mContext.getAssets().openFd(path);

				mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(),
						assetFileDescritor.getLength());
				assetFileDescritor.close();
			}
			
			// Prepared synchronously, so every non-null result is ready to start or to be chained
			// with setNextMediaPlayer.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(mLeftVolume, mRightVolume);
		} catch (Exception e) {
			// On any failure the half-built player is released and null is returned, which is why
			// every caller checks for null.
			mediaPlayer.release();
			mediaPlayer = null;
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
		return mediaPlayer;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The ring runs B to N to L and back to B. The next player is already sounding when one
		// finishes. Each branch rebuilds the player just before the finished one in the ring, then
		// links the now-sounding player to it. For example, when B finishes, N plays, L is rebuilt
		// and N is chained to L.
		if (mp == mBackgroundMediaPlayer) {
			if (mLastMediaPlayer != null) {
				// The old player is released before its replacement is made, so the ring holds at
				// most three players.
				mLastMediaPlayer.release();
				mLastMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
			}
			if (mLastMediaPlayer != null) {
				mLastMediaPlayer.setOnCompletionListener(this);
			}
			if (mNextMediaPlayer != null) {
				try {
					mNextMediaPlayer.setNextMediaPlayer(mLastMediaPlayer);
				} catch (Exception e) {
					Log.e(TAG, "error: " + e.getMessage(), e);
				}
			}
		} else if (mp == mNextMediaPlayer) {
			if (mBackgroundMediaPlayer != null) {
				mBackgroundMediaPlayer.release();
				mBackgroundMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
			}
			if (mBackgroundMediaPlayer != null) {
				mBackgroundMediaPlayer.setOnCompletionListener(this);
			}
			if (mLastMediaPlayer != null) {
				try {
					mLastMediaPlayer.setNextMediaPlayer(mBackgroundMediaPlayer);
				} catch (Exception e) {
					Log.e(TAG, "error: " + e.getMessage(), e);
				}
			}
		} else if (mp == mLastMediaPlayer) {
			if (mNextMediaPlayer != null) {
				mNextMediaPlayer.release();
				mNextMediaPlayer = createMediaplayerFromAssets(mCurrentPath);
			}
			if (mNextMediaPlayer != null) {
				mNextMediaPlayer.setOnCompletionListener(this);
			}
			if (mBackgroundMediaPlayer != null) {
				try {
					mBackgroundMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
				} catch (Exception e) {
					Log.e(TAG, "error: " + e.getMessage(), e);
				}
			}
		}
	}
}
