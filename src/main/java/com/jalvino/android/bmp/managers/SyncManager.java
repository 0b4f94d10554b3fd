/*
 * Schedules and runs server sync in two directions, download (GET) and upload (PUT), using
 * one-shot timers. HTTP calls run on background threads, and their results are handled on the
 * handler's thread. A PUT runs in two steps: the put timer fetches the account email,
 * listenerGetEmail saves it, then realyPut uploads, and a successful upload starts a GET. A GET
 * waits while a put timer is pending. The _hasGetSync and _hasPutSync flags mark a request in
 * flight, and each arms a reset timer that clears a stuck flag. Result codes are stored as the
 * last sync status and announced with an INTENT_ACTION_SYNC_RESPONSE broadcast, except that a
 * locked answer only reschedules.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.SyncParser;
import com.jalvino.android.bmp.tasks.HttpRequests;
import com.jalvino.android.bmp.utils.MyTimer;
import com.jalvino.android.bmp.utils.NetworkUtil;

public class SyncManager {
	
	/**
	 * The mode of the latest request in each direction; startGet and the listeners read it later.
	 */
	private int _modeGet,
	_modePut;
	private AppManager _appManager= AppManager.instance;
	/**
	 * Created on the thread that constructs SyncManager. Background results are posted here, so
	 * the listeners run on that thread.
	 */
	private Handler handler = new Handler();
	
	private Context _context;
	/**
	 * These flags mark a GET or PUT request in flight. _hasGetParsing is true while a GET response
	 * is parsed on a background thread.
	 */
	private boolean _hasGetSync = false,
	_hasGetParsing = false,
	_hasPutSync = false;
	
	public SyncManager(Context context) {
		_context = context;
		
		Logger.d("SyncManager: first sync is running");
		// The upload uses the forced delay. The GET asks for a delayed start, and its timer also
		// defers while the put timer is pending.
		this.sync(Config.SYNC_MODE_FORCED, Config.SYNC_METHOD_PUT);
		this.sync(Config.SYNC_MODE_DELAYED, Config.SYNC_METHOD_GET);
	}
	
	// method 1 starts a get sync, method 2 starts a put sync
	protected void sync(int mode, int method) {
		boolean isFreeze = AppManager.instance.getPreference().getIsSyncFreeze();
		Logger.d("SyncManager.sync() mode =", mode, "method =", method, "is sync freeze =", isFreeze);
		switch (method) {
			case Config.SYNC_METHOD_GET:
				if ( !isFreeze){
					_modeGet = mode;
					startGet((_modeGet == Config.SYNC_MODE_DELAYED) ? 7000 : 0);
				}
				break;
			case Config.SYNC_METHOD_PUT:
				if  ( !isFreeze){
					_modePut = mode;
					// A forced PUT uses SYNC_DELAY_FORCED and an update PUT uses
					// SYNC_DELAY_UPDATE; every other mode falls back to SYNC_DELAY_PUT.
					int delay = (_modePut == Config.SYNC_MODE_FORCED) ? Config.SYNC_DELAY_FORCED : 
						(_modePut == Config.SYNC_MODE_UPDATE) ? Config.SYNC_DELAY_UPDATE : Config.SYNC_DELAY_PUT;
					startPut(delay);
				}
				
				break;
		}
	}
	
	private MyTimer mGetTimer = new MyTimer() {
		
		@Override
		public void onTick(long millisUntilFinished) {

		}
		
		@Override
		public void onFinish() {
			// An unregistered user clears the flag and stops with no retry. Offline retries after
			// SYNC_DELAY_WAIT and reports the absence. A pending put timer pushes the GET back
			// 7000 ms, so a download never starts while an upload is still scheduled.
			boolean isRegistered = _appManager.getPreference().getIsRegistered();
			boolean hasOnline = NetworkUtil.isOnline(_context);
			Logger.d("SyncManager.mGetTimer isRegistered =", isRegistered, "has online =", hasOnline,
					"put is started =", mPutTimer.isStarted());
			if (!isRegistered){
				setGetSyncStatus(false);
			} else if ( !hasOnline ) {
				startGet(Config.SYNC_DELAY_WAIT);
				_appManager.getPreference().setLastSyncStatusCode(Config.CODE_INTERNET_IS_ABSENT);
				Intent intent = new Intent();
				intent.setAction(Config.INTENT_ACTION_SYNC_RESPONSE);
				_context.sendBroadcast(intent);
			} else if (mPutTimer.isStarted()) {
				startGet(7000);
			} else {
				// Setting the flag before the request arms the reset timer; onPostExecute hands
				// the Bundle to listenerGet on the main thread.
				setGetSyncStatus(true);
				new AsyncTask<Void, Void, Bundle>() {
					
					@Override
					protected Bundle doInBackground(Void... params) {
						return  HttpRequests.syncGet();
					}
					protected void onPostExecute(Bundle data) {
						listenerGet(data);
					}
				}.execute();
				
			}
		}
	};
	
	private MyTimer mResetGetTimer = new MyTimer() {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// This reset is skipped while a response is being parsed, so no new GET starts over
			// the data being written. Otherwise the flag is cleared, which lets startGet pass its
			// guard.
			if(!_hasGetParsing){
				setGetSyncStatus(false);
				startGet(0);
			}

		}
	};
	
	private MyTimer mPutTimer = new MyTimer() {
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			boolean isRegistered = _appManager.getPreference().getIsRegistered();
			boolean hasOnline = NetworkUtil.isOnline(_context);
			Logger.d("SyncManager.putSync() isRegistered =", isRegistered, "has online =", hasOnline);
			if (!isRegistered){
				setPutSyncStatus(false);
			}else if ( !hasOnline) {
				startPut(Config.SYNC_DELAY_WAIT);
				_appManager.getPreference().setLastSyncStatusCode(Config.CODE_INTERNET_IS_ABSENT);
				Intent intent = new Intent();
				intent.setAction(Config.INTENT_ACTION_SYNC_RESPONSE);
				_context.sendBroadcast(intent);
			} else {
				// The put timer does not upload directly; it first fetches the account email, and
				// the upload follows in listenerGetEmail.
				setPutSyncStatus(true);
				new AsyncTask<Void, Void, Bundle>() {
					
					@Override
					protected Bundle doInBackground(Void... params) {
						return HttpRequests.getEmail();
					}
					protected void onPostExecute(Bundle data) {
						listenerGetEmail(data);
					}
				}.execute();
				
			}
		}
	};
	
	private MyTimer mResetPutTimer = new MyTimer() {
		
		@Override
		public void onTick(long millisUntilFinished) {}
		
		@Override
		public void onFinish() {
			// A stuck PUT is cleared and followed by a GET, not by another PUT.
			setPutSyncStatus(false);
			startGet(0);
		}
	};
	
	private void startGet(int delay){
		// Starts only when no GET is in flight, and replaces a pending timer only in forced mode.
		// For example, with a delayed GET still pending, startGet(0) is ignored, while in forced
		// mode the pending timer is restarted with the new delay.
		if ((!mGetTimer.isStarted() || _modeGet == Config.SYNC_MODE_FORCED) && !_hasGetSync) {
			mGetTimer.cancel();
			setGetSyncStatus(false);
			mGetTimer.start(delay, 1);
		}
	}
	
	private void startPut(int delay) {
		// Always cancels any pending put and restarts the timer, so the latest call's delay wins.
		mPutTimer.cancel();
		setPutSyncStatus(false);
		mPutTimer.start(delay, 1);
	}
	
	private void setGetSyncStatus(boolean value){
		// Acts only on a change of value. Any change cancels the reset timer, and a change to true
		// re-arms it, so the reset counts from the start of the request.
		if (_hasGetSync != value){
			_hasGetSync = value;
			mResetGetTimer.cancel();
			if(_hasGetSync){
				mResetGetTimer.start(Config.SYNC_DELAY_RESET, 1);
			}
		}
	}
	
	private void setPutSyncStatus(boolean value){
		if (_hasPutSync != value){
			_hasPutSync = value;
			mResetPutTimer.cancel();
			if(_hasPutSync){
				mResetPutTimer.start(Config.SYNC_DELAY_RESET, 1);
			}
		}
	}
	
	public boolean isSyncing(){
		// When online, this is true while an upload is in flight and otherwise reports whether the
		// put timer is pending. When offline, only the pending timer counts.
		return (NetworkUtil.isOnline(_context) ? _hasPutSync : false) ? true : mPutTimer.isStarted();	
	}
	
	/**
	 * Runs syncPut at background priority and posts the Bundle to the handler, so listenerPut
	 * touches timers and flags on the handler's thread. fastPut is true only on the
	 * unprocessable-entity retry.
	 */
	private void realyPut(final boolean fastPut){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
				Thread.currentThread().setName("tread_sync_put");
				final Bundle bundle = HttpRequests.syncPut(fastPut);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listenerPut(bundle);
					}
				});
			}
		}).start();
	}
	
	private void listenerPut(Bundle data){
		int code = data.getInt(Config.BUNDLE_CODE);
		
		// A locked server only reschedules: no status is stored and nothing is broadcast.
		if (code == Config.CODE_LOCKED) {
			startPut(Config.SYNC_DELAY_LOCKED);
		} else {
			if (code == Config.CODE_UNPROCESSABLE_ENTITY) {
				// Retried at once with fastPut set and no delay; the status is still stored and
				// broadcast below.
				realyPut(true);
			} else if (code == Config.CODE_CREATED) {
				// On success, sent-field statuses are reset, then a GET is queued and the put flag
				// is freed.
				SyncParser.resetSentFieldsStatuses();
				startGet(0);
				setPutSyncStatus(false);
			} else if (code == Config.CODE_SYNC_NOT_DATA) {
				startGet(0);
				// When there was nothing to send, listeners are told CODE_CREATED.
				code = Config.CODE_CREATED;
			} else {
				startPut(Config.SYNC_DELAY_WAIT);
			}
			_appManager.getPreference().setLastSyncStatusCode(code);
			Intent intent = new Intent();
			intent.setAction(Config.INTENT_ACTION_SYNC_RESPONSE);
			_context.sendBroadcast(intent);
			// In exit mode the app is closed after the response has been reported.
			if (_modePut == Config.SYNC_MODE_WITH_EXIT){
				AppManager.instance.appExit();
			}
		}
	}
	
	/**
	 * Cancels both timers and clears both flags, which also cancels any reset timers that were
	 * armed. Requests already running still deliver their results to the listeners.
	 */
	public void stop(){
		mGetTimer.cancel();
		mPutTimer.cancel();
		setGetSyncStatus(false);
		setPutSyncStatus(false);
	}
	
	private void listenerGet(Bundle data){
		int code = data.getInt(Config.BUNDLE_CODE);
		
		if (code == Config.CODE_LOCKED) {
			setGetSyncStatus(false);
			startGet(Config.SYNC_DELAY_LOCKED);
		} else if (code == Config.CODE_OK) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
					// While this flag is set, mResetGetTimer will not restart a GET. _hasGetSync
					// stays true until the posted runnable clears it.
					_hasGetParsing = true;
					SyncParser.parseForGet(data.getString(Config.BUNDLE_RESPONSE_TEXT));
					_hasGetParsing = false;
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Back on the handler's thread, the flag is cleared before the next
							// periodic GET is scheduled and the code is reported.
							setGetSyncStatus(false);
							resetGet(code);
						}
					});
				}
			}).start();
		} else {
			setGetSyncStatus(false);
			resetGet(code);
		}
		// Checked immediately after the response is dispatched, whatever the code.
		if (_modeGet == Config.SYNC_MODE_WITH_EXIT) {
			AppManager.instance.appExit();
		}
	}
	
	private void resetGet(int code){
		// Each finished GET schedules the next after SYNC_DELAY_PERIODIC, so downloads repeat
		// until stop() or an unregistered check ends the chain.
		startGet(Config.SYNC_DELAY_PERIODIC);
		_appManager.getPreference().setLastSyncStatusCode(code);
		Intent intent = new Intent();
		intent.setAction(Config.INTENT_ACTION_SYNC_RESPONSE);
		_context.sendBroadcast(intent);
	}

	private void listenerGetEmail(Bundle data) {
		int code = data.getInt(Config.BUNDLE_CODE);

		// 423 retries put in 7 s. 200 saves the email off the main thread, then starts the upload
		// on the handler's thread. Any other code is reported and retried in 20 s, as in listenerPut.
		if (code == Config.CODE_LOCKED) {
			startPut(Config.SYNC_DELAY_LOCKED);
		} else if (code == Config.CODE_OK) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); 
					// The email is saved with STATUS_NONE before the upload begins.
					AccountManager.saveAccountEmail(AccountManager.getEmailFromResponse(data.getString(Config.BUNDLE_RESPONSE_TEXT)), AccountManager.STATUS_NONE);
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							realyPut(false);
						}
					});
				}
			}).start();
		} else {
			startPut(Config.SYNC_DELAY_WAIT);
			_appManager.getPreference().setLastSyncStatusCode(code);
			Intent intent = new Intent();
			intent.setAction(Config.INTENT_ACTION_SYNC_RESPONSE);
			_context.sendBroadcast(intent);
		}
	}
}
