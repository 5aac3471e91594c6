/*
 * Runs the pearl game and keeps a muffin balance in step with the server. On create it sends
 * request STCNT0019 with TYPE "R". A "0000" reply builds PearlGameView and FindPearlScene,
 * installs a MuffinListener and shows the view. Each muffin change the scene reports updates the
 * local count and the scene. The change is then sent back through addMuffinPoint, whose reply
 * refreshes the round count. Back press reopens the scene menu instead of leaving.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.smart.common.util.CommonAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMainActivity extends SmartPageActivity {
	
	private String tag = GameMainActivity.class.getSimpleName();
	private Activity activity;

	private GameContext gameView;
	private FindPearlScene gameManager;
	private int muffinCount = 0;
	private int gameCount = 0;
	
	/**
	 * The OK callback closes the activity only when finish is true; otherwise the dialog just
	 * closes.
	 */
	private void showDialogAndMaybeFinish(int msgid, final boolean finish) {
		CommonAlertDialog.showOkDialog(activity, 
				msgid, new CommonAlertDialog.Callback() {
			@Override
			public void onClick(int which) {
				if (finish) {
					GameMainActivity.this.finish();
				}
			}
		});
	}

	private void showDialogAndMaybeFinish(String msg, final boolean finish) {
		CommonAlertDialog.showOkDialog(activity, 
				msg, new CommonAlertDialog.Callback() {
			@Override
			public void onClick(int which) {
				if (finish) {
					GameMainActivity.this.finish();
				}
			}
		});
	}
	
	/**
	 * gameView and gameManager stay null until a "0000" reply arrives, which is why the lifecycle
	 * methods check them.
	 */
	public void requestGameInfo(final String type) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				JSONObject params = new JSONObject();
				try {
					// A JSONException here is only logged, and the request is still sent.
					params.put("TYPE", type);
				} catch (JSONException e) {
					Logger.e(tag, e.getMessage(), e);
				}
				NetworkRequest request = new NetworkRequest(GameMainActivity.this);
				request.requestJson("STCNT0019", params, new JSONResponseHandler(GameMainActivity.this) {
					
					@Override
					public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
						
						try {
							Logger.d(tag, "onReceive, pageId:" + pageId + ", returnCd:" + returnCd 
									+ ",actionCd:" + actionCd 
									+ ", returnUrl:" + returnUrl 
									+ ", response:" + (null != response ? response.toString(2) : ""));
							// "0000" sets up the game, "610" sends the user to login, and any
							// other code shows the error with that code and then closes.
							if ("0000".equals(returnCd)) {
								
								gameView = new PearlGameView(activity);
								gameManager = (FindPearlScene) FindPearlScene.create(activity);
								
								muffinCount = response.getInt("MUFFIN_COUNT");
								gameCount = response.getInt("GAME_COUNT");
								
								// 게임 횟수 설정
								gameManager.setRoundCount(gameCount);
								// These two dialogs do not close the activity, and setup
								// continues, so the game view is still shown.
								if (muffinCount <= 0) {
									showDialogAndMaybeFinish(R.string.game_muffin_count_no_have, false);
								} else if (5 <= gameCount) {
									showDialogAndMaybeFinish(R.string.game_count_limit, false);
								}
								
								MuffinListener listener = new MuffinListener(muffinCount, gameManager);
								
								gameManager.setListener(listener);
								
								int[] muffins;
								// Example: gameCount 2 gives three entries and gameCount 4 gives
								// one. Any value outside 1 to 4, including 0, gives five.
								switch (gameCount) {
									case 1:
										muffins = new int[] { -1, -1, -1, -1 };
										break;
									case 2:
										muffins = new int[] { -1, -1, -1};
										break;
									case 3:
										muffins = new int[] { -1, -1 };
										break;
									case 4:
										muffins = new int[] { -1 };
										break;
									default:
										muffins = new int[] { -1, -1, -1, -1, -1 };
										break;
								}
								
								// listener.muffinCount equals the balance just read from the
								// reply.
								gameManager.setRound(listener.muffinCount, muffins);
								gameView.setScene(gameManager);
								
								GameView gv = new GameView(gameView, activity);
								setContentView(gv);
								
							} else if ("610".equals(returnCd)) {
								Intent intent = new Intent(activity, LoginSelect.class);
								// Names this game as the page to return to after login.
								intent.putExtra("extra_target_native_page", "ACTION_MUFFIN_GAME");
								startActivity(intent);
							} else {
								showDialogAndMaybeFinish(getString(R.string.game_muffin_err) + "(code:" + returnCd + ")", true);
							}
						} catch (JSONException e) {
							Logger.e(tag, e.getMessage(), e);
							showDialogAndMaybeFinish(R.string.game_muffin_err, true);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sends a balance change with the same request code: TYPE "C" for a gain and "D" otherwise.
	 * ADD_POINT is sent as a signed string such as "-1".
	 */
	public void addMuffinPoint(final String type, final int point) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				JSONObject params = new JSONObject();
				try {
					params.put("TYPE", type);
					params.put("ADD_POINT", point + "");
				} catch (JSONException e) {
					Logger.e(tag, e.getMessage(), e);
				}
				NetworkRequest request = new NetworkRequest(GameMainActivity.this);
				request.requestJson("STCNT0019", params, new JSONResponseHandler(GameMainActivity.this) {
					@Override
					public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
						try {
							
							Logger.d(tag, "onReceive, pageId:" + pageId + ", returnCd:" + returnCd 
									+ ",actionCd:" + actionCd 
									+ ", returnUrl:" + returnUrl 
									+ ", response:" + (null != response ? response.toString(2) : ""));
							if ("0000".equals(returnCd)) {
								// Only a "0000" reply refreshes the round count, and other codes
								// are ignored. gameManager is set here because the only caller,
								// the listener, is created after it.
								gameCount = response.getInt("GAME_COUNT");								
								gameManager.setRoundCount(gameCount);
								Logger.e(tag, "process success!");
							}

						} catch (JSONException e) {
							Logger.e(tag, e.getMessage(), e);
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Before the first successful reply this does nothing, and because super is not called the
		// activity does not close.
		if (null != this.gameManager) {
			this.gameManager.reshowMenu();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;

		this.requestGameInfo("R");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers pauses that happen before the game view is created.
		if (null != gameView) {
			gameView.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (null != gameView) {
			gameView.onResume();
		}
	}
	
	/**
	 * Holds its own copy of the balance, which is recopied from the activity on every change.
	 */
	private class MuffinListener implements FindPearlScene.SceneListener {
		
		int muffinCount;
		FindPearlScene manager;
		
		MuffinListener(int muffinCount, FindPearlScene manager) {
			this.muffinCount = muffinCount;
			this.manager = manager;
		}

		private void updateMyMuffinCount(int count) {
			
			Logger.d("TAG", "===updateMyMuffinCount==count : " + count);
			
			// Example: a balance of 3 with count -1 becomes 2, the scene is given 2, and
			// addMuffinPoint("D", -1) is sent. A count of 0 is also sent as "D".
			GameMainActivity.this.muffinCount = GameMainActivity.this.muffinCount + count;
			
			muffinCount = GameMainActivity.this.muffinCount;
			
			Logger.d("TAG", "===updateMyMuffinCount==myMuffinCount : " + muffinCount);
			
			this.manager.setMuffinCount(this.muffinCount);
			
			if (count > 0) {
				GameMainActivity.this.addMuffinPoint("C", count);
			} else {
				GameMainActivity.this.addMuffinPoint("D", count);
			}
		}
		
		@Override
		public void onStart() {
			Logger.d(tag, "=====onChallenge()");
			// Each start of a game costs one muffin.
			this.updateMyMuffinCount(-1);
		}
		
		@Override
		public void onScore(int numberOfGame) {
			Logger.d("TAG", "===onFailure==numberOfGame : " + numberOfGame);
		}
		
		@Override
		public void onRoundSet(int numberOfGame, int muffin) {
			Logger.d("TAG", "===onSuccess==numberOfGame : " + numberOfGame);
			Logger.d("TAG", "===onSuccess==muffin : " + muffin);
			// The round's muffin result is added to the balance, and a positive value is reported
			// as "C".
			this.updateMyMuffinCount(muffin);
		}
		
		@Override
		public void onMenuOpen() {
			Logger.d(tag, "=====onClear()");
		}
		
		@Override
		public void onGameEnd() {
			Logger.d(tag, "=====onClearAll()");
		}
		
		@Override
		public void onPause() {
			// A pause from the scene closes the whole activity.
			finish();
		}
		
	}
	
}
