/*
 * Settings screen: retrieveUIComponents wires each row to open another screen, flip the
 * start-voice setting or run an update check, and onResume redraws labels from stored preferences
 * each time the screen returns. The account-info and top-up rows share a chain: with a non-empty
 * token in pref they fetch user info, and on error code 55 they log in again with the stored id
 * and password and then repeat the fetch. With no token they open the login screen or the bind
 * screen, passing the target screen's class along. Network callbacks are posted through handler so
 * that views and dialogs are touched on the main thread. loadingDialog stays up from the request
 * until a final outcome. onCreate must set pref and the views before onResume reads them.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilio.boss.activity.AccountBindActivity;
import com.alrilio.boss.activity.AccountInfoActivity;
import com.alrilio.boss.activity.ChargeActivity;
import com.alrilio.boss.activity.LoginActivity;
import com.alrilio.boss.activity.TxBossAccountSession;
import com.alrilio.download.DownloadControlActivity;
import com.alrilio.feedback.FeedbackActivity;
import com.alrilio.txboss.TxBossAccount;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.entity.TxUser;
import com.alrilio.txboss.account.listener.GetUserInfoListener;
import com.alrilio.txboss.account.listener.LoginListener;
import com.alrilio.txboss.error.TxError;
import com.alrilio.version.UpdateMgr;
import com.alrilio.voicebook.tianyi.TYLoginActivity;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

public class SettingActivity extends Activity {

	/**
	 * Account store shared through getInstance; it is read for the token, the stored id and
	 * password, and the bind flag, and it is set in onCreate.
	 */
	private PreferenceHelper pref;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from SDK
	 * callbacks run on the UI thread.
	 */
	private Handler handler = new Handler();
	private TextToast toast;

	private View accountInfoItem;
	private TextView txAccountLoginInfo;
	private TextView tyLoginFlag;
	private View accountTopUpItem;
	private TextView txAccountMoney;
	private View tianyiBookstoreItem;
	private View downloadItem;
	private View recommandItem;
	private View feedbackItem;
	private View startvoiceItem;
	private ImageView ivStartVoiceState;
	private TextView tvVoiceSwitch;
	private View aboutItem;
	private View versionUpdateItem;
	/**
	 * Used only by checkUpgrade; each check replaces it with a new dialog.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * Built once in retrieveUIComponents and shared by both fetch paths and both relogin paths, so
	 * those callbacks rely on it being non-null.
	 */
	private CustomProgressDialog loadingDialog;

	/**
	 * Shows a progress dialog, then asks UpdateMgr to check with the value 6000; the listener
	 * closes the dialog when the check reports back.
	 */
	private void checkUpgrade() {
		progressDialog = new CustomProgressDialog(SettingActivity.this);
		progressDialog.setTitle(getText(R.string.dialog_title_check_update));
		progressDialog.setMessage(R.string.dialog_msg_check_update);
		progressDialog.show();

		UpdateMgr um = new UpdateMgr(SettingActivity.this);
		um.setCheckVersionListener(new UpdateMgr.onCheckVersionListener() {

			@Override
			public void onCheckVersionBack() {
				progressDialog.dismiss();
			}
		});
		um.checkVersion(6000);
	}

	/**
	 * Issues the request first and shows loadingDialog afterwards. Success caches the user in the
	 * session and opens account info; failures close the dialog and toast the message, except code
	 * 55.
	 */
	private void getUserInfo() {
		TxBossAccount.getUserInfo(127, new GetUserInfoListener() {

			@Override
			public void onFail(final int errorCode, final String errorMessage) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						switch (errorCode) {
						// token no longer valid: log in again
						case 55:
							// The dialog is left open here because the relogin path either closes
							// it or repeats this fetch.
							reloginForAccountInfo();
							break;
						default:
							loadingDialog.dismiss();
							toast.show(errorMessage);
							break;
						}
					}
				});
			}

			@Override
			public void onSdkError(final TxError txError) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						// Concatenating with an empty string turns the error into text through
						// toString, and a null error becomes "null".
						toast.show(txError + "");
					}
				});
			}

			@Override
			public void onSuccess(int userid, String phonenum,
					final TxUser userInfo) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						// Caching lets later taps on the account row skip this request, because
						// toAccountInfoActivity checks the session user first.
						TxBossAccountSession.getInstance().setUser(userInfo);
						toAccountInfoActivity(userInfo);
					}
				});
			}
		});

		loadingDialog.show();
	}

	/**
	 * Same flow as getUserInfo, except that success opens ChargeActivity and code 55 goes to the
	 * top-up relogin. Nothing checks the cached user on this path, so each top-up tap fetches
	 * again.
	 */
	private void getUserInfoForTopUpActivity() {
		TxBossAccount.getUserInfo(127, new GetUserInfoListener() {

			@Override
			public void onFail(final int errorCode, final String errorMessage) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						switch (errorCode) {
						// token no longer valid: log in again
						case 55:
							reloginForTopUpActivity();
							break;
						default:
							loadingDialog.dismiss();
							toast.show(errorMessage);
							break;
						}
					}
				});
			}

			@Override
			public void onSdkError(final TxError txError) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						toast.show(txError + "");
					}
				});
			}

			@Override
			public void onSuccess(int userid, String phonenum,
					final TxUser userInfo) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						TxBossAccountSession.getInstance().setUser(userInfo);
						toChargeActivity();
					}
				});
			}
		});
		loadingDialog.show();
	}

	/**
	 * Any stored value under the key counts as logged in, including an empty string; only a
	 * missing key gives false.
	 */
	private boolean hasLoginTYAccount() {
		SharedPreferences sp = getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
		String tyToken = sp.getString("key_token_implicit", null);
		if (tyToken == null)
			return false;
		else
			return true;
	}

	/**
	 * Logs in again with the stored numeric id turned into a string, the stored password and 0. On
	 * failure it toasts and closes loadingDialog. On success, a null platToken repeats getUserInfo
	 * while the dialog is still showing. Otherwise it closes the dialog, clears the stored login
	 * and sends the user to login or bind, with AccountInfoActivity as the next screen.
	 */
	private void reloginForAccountInfo() {
		TxBossAccount.login(pref.getLoginTXID() + "",
				pref.getLoginPassword(), 0, new LoginListener() {

					@Override
					public void onFail(int errorCode, String message) {
						final String msg = message;
						handler.post(new Runnable() {

							@Override
							public void run() {
								toast.show(msg);
								loadingDialog.dismiss();
							}
						});
					}

					@Override
					public void onSdkError(TxError txError) {
						final TxError error = txError;
						handler.post(new Runnable() {

							@Override
							public void run() {
								toast.show(error + "");
								loadingDialog.dismiss();
							}
						});
					}

					@Override
					public void onSuccess(int userid, String session,
							int userFee, int userType, String userNick,
							final String platToken) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (platToken == null) {
									getUserInfo();
								} else {
									loadingDialog.dismiss();
									pref.removeLoginInfo();
									if (pref.isBinded()) {
										toLoginActivity(AccountInfoActivity.class);
									} else {
										toAccountBindActivity(AccountInfoActivity.class);
									}
								}
							}
						});
					}
				});
	}

	/**
	 * Mirror of reloginForAccountInfo for the top-up path: a null platToken repeats
	 * getUserInfoForTopUpActivity, and login or bind is given ChargeActivity as the next screen.
	 */
	private void reloginForTopUpActivity() {
		TxBossAccount.login(pref.getLoginTXID() + "",
				pref.getLoginPassword(), 0, new LoginListener() {

					@Override
					public void onFail(int errorCode, String message) {
						final String msg = message;
						handler.post(new Runnable() {

							@Override
							public void run() {
								toast.show(msg);
								loadingDialog.dismiss();
							}
						});
					}

					@Override
					public void onSdkError(TxError txError) {
						final TxError error = txError;
						handler.post(new Runnable() {

							@Override
							public void run() {
								toast.show(error + "");
								loadingDialog.dismiss();
							}
						});
					}

					@Override
					public void onSuccess(int userid, String session,
							int userFee, int userType, String userNick,
							final String platToken) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (platToken == null) {
									getUserInfoForTopUpActivity();
								} else {
									loadingDialog.dismiss();
									pref.removeLoginInfo();
									if (pref.isBinded()) {
										toLoginActivity(ChargeActivity.class);
									} else {
										toAccountBindActivity(ChargeActivity.class);
									}
								}
							}
						});
					}
				});
	}

	/**
	 * Must run after setContentView, because every findViewById here reads activity_setting. It
	 * also creates toast and loadingDialog, which the request callbacks use.
	 */
	private void retrieveUIComponents() {
		toast = new TextToast(this);

		accountInfoItem = findViewById(R.id.accountInfoItem);
		accountInfoItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toAccountInfoActivity();
			}
		});
		txAccountLoginInfo = (TextView) findViewById(R.id.txAccountLoginInfo);
		tyLoginFlag = (TextView) findViewById(R.id.tyLoginFlag);

		accountTopUpItem = findViewById(R.id.accountTopUpItem);
		accountTopUpItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toAccountTopUpActivity();
			}
		});
		txAccountMoney = (TextView) findViewById(R.id.txAccountMoney);

		tianyiBookstoreItem = findViewById(R.id.tianyiBookstoreItem);
		tianyiBookstoreItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routes by whether a token key exists in VoiceBookSharedData:
				// AccountManagerActivity when it does, the login screen when it does not.
				if (hasLoginTYAccount()) {
					toAccountActivity();
				} else {
					toTYLoginActivity();
				}
			}
		});

		downloadItem = findViewById(R.id.downloadItem);
		downloadItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toDownloadActivity();
			}
		});

		recommandItem = findViewById(R.id.recommandItem);
		recommandItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toRecommandActivity();
			}
		});

		feedbackItem = findViewById(R.id.feedbackItem);
		feedbackItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toFeedbackActivity();
			}
		});

		startvoiceItem = findViewById(R.id.startvoiceItem);
		startvoiceItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchStartVoiceState();
			}
		});
		ivStartVoiceState = (ImageView) findViewById(R.id.startvoice_state);
		tvVoiceSwitch = (TextView) findViewById(R.id.tv_voice_switch);

		aboutItem = findViewById(R.id.aboutItem);
		aboutItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toAboutActivity();
			}
		});

		versionUpdateItem = findViewById(R.id.versionUpdateItem);
		versionUpdateItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkUpgrade();
			}
		});

		loadingDialog = SharedDilaogFactory.loadingDialog(SettingActivity.this);
	}

	/**
	 * Flips the stored flag and updates the icon and label to match. The label names the action
	 * the next tap will take: when voice is turned on it shows label_closevoice.
	 */
	private void switchStartVoiceState() {
		VoiceBookPreferenceHelper preferenceHelper = new VoiceBookPreferenceHelper(
				this);
		if (preferenceHelper.isStartVoiceTurnOn()) {
			preferenceHelper.setStartVoiceTurnOn(false);
			ivStartVoiceState.setImageResource(R.drawable.turn_off);
			tvVoiceSwitch.setText(R.string.label_startvoice);
		} else {
			preferenceHelper.setStartVoiceTurnOn(true);
			ivStartVoiceState.setImageResource(R.drawable.turn_on);
			tvVoiceSwitch.setText(R.string.label_closevoice);
		}
	}

	private void toAboutActivity() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	private void toAccountActivity() {
		Intent intent = new Intent(this, AccountManagerActivity.class);
		startActivity(intent);
	}

	/**
	 * Class is Serializable, so the target screen travels as an extra and the bind screen can open
	 * it after binding succeeds.
	 */
	private void toAccountBindActivity(Class nextActivity) {
		Intent intent = new Intent(this, AccountBindActivity.class);
		intent.putExtra("NEXT_ACTIVITY_AFTER_BIND_SUCCESS", nextActivity);
		startActivity(intent);
	}

	/**
	 * With a non-empty token it opens account info straight from the cached session user, or
	 * fetches the user when none is cached. Without a token, isBinded chooses login over bind.
	 */
	private void toAccountInfoActivity() {
		if (pref.getToken() != null && pref.getToken().length() != 0) {
			TxUser user = TxBossAccountSession.getInstance().getUser();
			if (user == null) {
				getUserInfo();
			} else {
				toAccountInfoActivity(user);
			}
		} else {
			if (pref.isBinded()) {
				toLoginActivity(AccountInfoActivity.class);
			} else {
				toAccountBindActivity(AccountInfoActivity.class);
			}
		}
	}

	/**
	 * The user is handed to AccountInfoActivity as the "UserInfo" extra.
	 */
	private void toAccountInfoActivity(TxUser userInfo) {
		Intent intent = new Intent(this, AccountInfoActivity.class);
		intent.putExtra("UserInfo", userInfo);
		startActivity(intent);
	}

	/**
	 * Unlike the account row, this always fetches when a token exists, so ChargeActivity opens
	 * only after a fresh successful fetch.
	 */
	private void toAccountTopUpActivity() {
		if (pref.getToken() != null && pref.getToken().length() != 0) {
			getUserInfoForTopUpActivity();
		} else {
			if (pref.isBinded()) {
				toLoginActivity(ChargeActivity.class);
			} else {
				toAccountBindActivity(ChargeActivity.class);
			}
		}
	}

	private void toChargeActivity() {
		Intent intent = new Intent(this, ChargeActivity.class);
		startActivity(intent);
	}

	private void toDownloadActivity() {
		Intent intent = new Intent(this, DownloadControlActivity.class);
		startActivity(intent);
	}

	private void toFeedbackActivity() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * Passes the class to open after a successful login under ACTION_AFTER_LOGIN_SUCCESS.
	 */
	private void toLoginActivity(Class nextActivity) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("ACTION_AFTER_LOGIN_SUCCESS", nextActivity);
		startActivity(intent);
	}

	private void toRecommandActivity() {
		Intent intent = new Intent(this, RecommandAppDisplayActivity.class);
		startActivity(intent);
	}

	private void toTYLoginActivity() {
		Intent intent = new Intent(this, TYLoginActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		pref = PreferenceHelper.getInstance(getApplicationContext());

		retrieveUIComponents();
	}

	/**
	 * The back key is reported as not handled, and super is skipped for it, so Activity's default
	 * back handling is not reached from here. Every other key goes through the normal path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Runs each time the screen returns, because login, bind and the voice setting can change in
	 * other screens. When a token exists, both account labels are cleared to empty text; when
	 * there is none, both show label_not_login.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (pref.getToken() != null && pref.getToken().length() != 0) {
			txAccountLoginInfo.setText(null);
			txAccountMoney.setText(null);
		} else {
			txAccountLoginInfo.setText(R.string.label_not_login);
			txAccountMoney.setText(R.string.label_not_login);
		}

		VoiceBookPreferenceHelper voiceBookPreferenceHelper = new VoiceBookPreferenceHelper(
				this);
		String platToken = voiceBookPreferenceHelper.getLoginToken();
		if (platToken == null || platToken.length() <= 0) {
			// The login flag shows when the stored login token is null or empty.
			tyLoginFlag.setVisibility(View.VISIBLE);
		} else {
			tyLoginFlag.setVisibility(View.GONE);
		}

		// Uses the same icon and label mapping as switchStartVoiceState, so the row matches the
		// stored flag whether it changed here or elsewhere.
		if (voiceBookPreferenceHelper.isStartVoiceTurnOn()) {
			ivStartVoiceState.setImageResource(R.drawable.turn_on);
			tvVoiceSwitch.setText(R.string.label_closevoice);
		} else {
			ivStartVoiceState.setImageResource(R.drawable.turn_off);
			tvVoiceSwitch.setText(R.string.label_startvoice);
		}
	}

}
