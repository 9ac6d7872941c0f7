/*
 * Binds the login and register panels in onCreateView and sends every tap to onClick, which picks
 * the action by view id. Phone login and registration check their input locally first.
 * Registration then confirms the code with CheckVerificationApi and sends RegisterApi only if that
 * succeeds. QQ and Weibo login start with ShareSDK authorization, whose result passes through
 * mHandler to a platform login request. If that request ends in an error without a Throwable,
 * showRegister keeps the platform's PlatformDb and type, and register later adds its id and token.
 * Every successful login or registration ends in LoginHandler.
 */
package com.teltaria.app.activity.fragment.welcome;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.CheckVerificationApi;
import com.teltaria.app.api.LoginApi;
import com.teltaria.app.api.QQLoginApi;
import com.teltaria.app.api.RegisterApi;
import com.teltaria.app.api.SendVerifyCodeApi;
import com.teltaria.app.api.WeiboLoginApi;
import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ValidUtil;
import com.teltaria.app.widget.PhotoBottomDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Start screen of a user who is not logged in: log in with the phone number and a verification
 * code, register, log in with QQ or Weibo (an account not known yet goes on to register with it
 * bound), or recover the password.
 */
public class WelcomeFragment extends MixinFragment implements View.OnClickListener {

	/**
	 * Used both as the Message.what of an authorization result and as mPlatformType; 0 stands for
	 * no platform.
	 */
	private static final int AUTH_QQ = 1;
	private static final int AUTH_WEIBO = 2;

	/** type of SendVerifyCodeApi for logging in and registering */
	private static final int CODE_TYPE_LOGIN = 1;

	private View loginPanel;
	private View registerPanel;
	private EditText loginPhoneEditText;
	private EditText loginCodeEditText;
	private TextView loginSendCodeTextView;
	private EditText regPhoneEditText;
	private EditText regCodeEditText;
	private TextView regSendCodeTextView;
	private EditText regPasswordEditText;
	private EditText regNameEditText;
	private RadioButton regMaleRadioButton;
	private TextView regPlatformTextView;
	private ImageView regAvatarImageView;
	/** cropped avatar picked on the register panel, null while none is picked */
	private File mAvatarFile;
	private PhotoBottomDialog mPhotoBottomDialog;

	/** QQ or Weibo account to bind when registering, set after that login found no account */
	private PlatformDb mPlatformDb;
	/**
	 * AUTH_QQ, AUTH_WEIBO, or 0 from the plain register link; it matters only while mPlatformDb is
	 * not null.
	 */
	private int mPlatformType;

	/** ShareSDK may report on another thread; the login request starts on this one. */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what picks the platform and obj carries the authorized Platform; any other value is
			// ignored.
			if (msg.what == AUTH_QQ) {
				loginWithQQ((Platform) msg.obj);
			} else if (msg.what == AUTH_WEIBO) {
				loginWithWeibo((Platform) msg.obj);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.welcome_fragment, container, false);
		loginPanel = view.findViewById(R.id.loginPanel);
		registerPanel = view.findViewById(R.id.registerPanel);
		loginPhoneEditText = (EditText) view.findViewById(R.id.loginPhoneEditText);
		loginCodeEditText = (EditText) view.findViewById(R.id.loginCodeEditText);
		loginSendCodeTextView = (TextView) view.findViewById(R.id.loginSendCodeTextView);
		regPhoneEditText = (EditText) view.findViewById(R.id.regPhoneEditText);
		regCodeEditText = (EditText) view.findViewById(R.id.regCodeEditText);
		regSendCodeTextView = (TextView) view.findViewById(R.id.regSendCodeTextView);
		regPasswordEditText = (EditText) view.findViewById(R.id.regPasswordEditText);
		regNameEditText = (EditText) view.findViewById(R.id.regNameEditText);
		regMaleRadioButton = (RadioButton) view.findViewById(R.id.regMaleRadioButton);
		regPlatformTextView = (TextView) view.findViewById(R.id.regPlatformTextView);
		regAvatarImageView = (ImageView) view.findViewById(R.id.regAvatarImageView);
		// The avatar picker is reachable only from the register panel's image.
		regAvatarImageView.setOnClickListener(this);

		loginSendCodeTextView.setOnClickListener(this);
		regSendCodeTextView.setOnClickListener(this);
		view.findViewById(R.id.loginButton).setOnClickListener(this);
		view.findViewById(R.id.registerButton).setOnClickListener(this);
		view.findViewById(R.id.toRegisterTextView).setOnClickListener(this);
		view.findViewById(R.id.toLoginTextView).setOnClickListener(this);
		view.findViewById(R.id.forgetPasswordTextView).setOnClickListener(this);
		view.findViewById(R.id.qqLoginButton).setOnClickListener(this);
		view.findViewById(R.id.weiboLoginButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.loginSendCodeTextView) {
			// Login passes 0 as existError, unlike the register link below.
			sendCode(loginPhoneEditText, loginSendCodeTextView, 0);
		} else if (id == R.id.regSendCodeTextView) {
			// registering a number that already has an account fails here
			sendCode(regPhoneEditText, regSendCodeTextView, 1);
		} else if (id == R.id.loginButton) {
			login();
		} else if (id == R.id.registerButton) {
			register();
		} else if (id == R.id.regAvatarImageView) {
			selectAvatar();
		} else if (id == R.id.toRegisterTextView) {
			// No platform: the plain register panel, with the platform line hidden.
			showRegister(null, 0);
		} else if (id == R.id.toLoginTextView) {
			// Dropping the platform account means a later plain registration binds nothing;
			// mPlatformType is left as it is, and register ignores it while mPlatformDb is null.
			mPlatformDb = null;
			registerPanel.setVisibility(View.GONE);
			loginPanel.setVisibility(View.VISIBLE);
		} else if (id == R.id.forgetPasswordTextView) {
			ForgetPasswordRequestFragment fragment = new ForgetPasswordRequestFragment();
			// The login phone text is passed on as typed, trimmed but not validated, so it may be
			// empty.
			fragment.setAccount(loginPhoneEditText.getText().toString().trim());
			((MixinActivity) getActivity()).replaceFragment(fragment);
		} else if (id == R.id.qqLoginButton) {
			// QZone's platform is used for the QQ login.
			authorize(QZone.NAME, AUTH_QQ);
		} else if (id == R.id.weiboLoginButton) {
			authorize(SinaWeibo.NAME, AUTH_WEIBO);
		}
	}

	private String phoneOf(EditText editText) {
		String phone = editText.getText().toString().trim();
		// Shows the invalid-number message itself and returns null, so each caller just stops on
		// null.
		if (!ValidUtil.isPhoneNumber(phone)) {
			DlgUtil.msg(getActivity(), getString(R.string.reg_phone_invalid));
			return null;
		}
		return phone;
	}

	/**
	 * The countdown starts only after the server has accepted the send, so after a failed request
	 * the user can tap again at once.
	 */
	private void sendCode(EditText phoneEditText, final TextView sendCodeTextView, int existError) {
		final String phone = phoneOf(phoneEditText);
		if (phone == null) {
			return;
		}
		SendVerifyCodeApi api = new SendVerifyCodeApi();
		api.setMobile(phone);
		api.setType(CODE_TYPE_LOGIN);
		api.setExist_error(existError);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				if (mDestroy)
					return;
				// Passes null where ChangePhoneFragment passes its "set_resend" key.
				countDownReSend(sendCodeTextView, Settings.ReSendCodeInterval, getText(R.string.screens_send_code), null);
				DlgUtil.msg(getActivity(), getString(R.string.verify_code_sent) + phone);
			}
		});
	}

	private void login() {
		String phone = phoneOf(loginPhoneEditText);
		if (phone == null) {
			return;
		}
		String code = loginCodeEditText.getText().toString().trim();
		// Six digits exactly, after trimming: "123456" passes, while "12345" and "1234567" do not.
		if (!code.matches("^[0-9]{6}$")) {
			DlgUtil.msg(getActivity(), getString(R.string.verify_code_wrong));
			return;
		}
		LoginApi api = new LoginApi();
		api.setMobile(phone);
		api.setVerifyCode(code);
		HttpClient.request(api, new LoginHandler());
	}

	private void register() {
		final String phone = phoneOf(regPhoneEditText);
		if (phone == null) {
			return;
		}
		String code = regCodeEditText.getText().toString().trim();
		if (!code.matches("^[0-9]{6}$")) {
			DlgUtil.msg(getActivity(), getString(R.string.verify_code_wrong));
			return;
		}
		// The password is trimmed too, so one made only of spaces counts as empty.
		final String password = regPasswordEditText.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			DlgUtil.msg(getActivity(), getString(R.string.password_is_empty));
			return;
		}
		final String name = regNameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			DlgUtil.msg(getActivity(), getString(R.string.welcome_name_empty));
			return;
		}
		CheckVerificationApi check = new CheckVerificationApi();
		check.setMobile(phone);
		check.setVerifyCode(code);
		// The code is confirmed on its own first; RegisterApi goes out only from this success
		// callback.
		HttpClient.request(check, new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				if (mDestroy)
					return;
				RegisterApi api = new RegisterApi();
				api.setAccount(phone);
				api.setPassword(password);
				api.setDisplayName(name);
				// Gender and avatar are read when the check answers, not when the button was
				// tapped; gender is 1 when male is checked, otherwise 0.
				api.setGender(regMaleRadioButton.isChecked() ? 1 : 0);
				// A null mAvatarFile leaves the avatar out, since AbstractApi sends no null field.
				api.setAvatar(mAvatarFile);
				// At most one platform is bound, chosen by mPlatformType; with mPlatformDb null
				// the registration uses the phone only.
				if (mPlatformDb != null && mPlatformType == AUTH_QQ) {
					api.setQq_id(mPlatformDb.getUserId());
					api.setQq_token(mPlatformDb.getToken());
				} else if (mPlatformDb != null && mPlatformType == AUTH_WEIBO) {
					api.setWeibo_id(mPlatformDb.getUserId());
					api.setWeibo_token(mPlatformDb.getToken());
					// The expiry time is sent as the decimal text of the long, as in
					// loginWithWeibo.
					api.setExpire_time(mPlatformDb.getExpiresTime() + "");
				}
				HttpClient.request(api, new LoginHandler());
			}
		});
	}

	/** Album or camera, then the crop screen, as the settings' avatar; results come back here. */
	private void selectAvatar() {
		mPhotoBottomDialog = new PhotoBottomDialog();
		mPhotoBottomDialog.setOnActionListener(new PhotoBottomDialog.OnActionListener() {
			@Override
			public void onImageResult(File imageFile) {
				// The file is kept for register and decoded at full size for the preview.
				mAvatarFile = imageFile;
				regAvatarImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
			}
		});
		// Passing this fragment lets the dialog start the album or camera for a result, which
		// onActivityResult below hands back.
		mPhotoBottomDialog.showBottomPop(this, null, getResources().getStringArray(R.array.select_pic_item));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forward the picked image never reaches onImageResult; before any picker has
		// opened there is nothing to forward to.
		if (mPhotoBottomDialog != null) {
			mPhotoBottomDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Stores the account from the answer, logs in and opens the main screen. */
	private class LoginHandler extends HttpClient.HttpResponseHandler {
		/**
		 * getActivity() is read at construction, so a handler must be created while the fragment
		 * is attached.
		 */
		LoginHandler() {
			super(getActivity());
		}

		@Override
		public void onOk(JSONObject response) {
			if (mDestroy)
				return;
			// The account is stored and the session set before MainActivity starts, and finish()
			// keeps Back from returning to this screen.
			LoginBean bean = jsonToBean(response, LoginBean.class);
			LoginApi.persistence(bean);
			UserHelper.login(getActivity(), bean.getId(), bean.getToken());
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		}
	}

	/**
	 * Stores the platform account that register reads later and swaps the panels. For a platform
	 * account it also fills the name field with that account's user name and shows which account
	 * will be bound.
	 */
	private void showRegister(PlatformDb platformDb, int platformType) {
		mPlatformDb = platformDb;
		mPlatformType = platformType;
		loginPanel.setVisibility(View.GONE);
		registerPanel.setVisibility(View.VISIBLE);
		if (platformDb != null) {
			regNameEditText.setText(platformDb.getUserName());
			regPlatformTextView.setText(getString(platformType == AUTH_QQ ? R.string.welcome_register_with_qq
					: R.string.welcome_register_with_weibo, platformDb.getUserName()));
			regPlatformTextView.setVisibility(View.VISIBLE);
		} else {
			regPlatformTextView.setVisibility(View.GONE);
		}
	}

	private void authorize(String platformName, final int what) {
		// The SDK is initialised on every tap, before the platform is looked up.
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(getActivity(), platformName);
		// Only completion is handled; error and cancel leave the screen unchanged.
		plat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				Message ms = new Message();
				ms.what = what;
				ms.obj = plat;
				// The Platform goes to mHandler, so the login request is made on mHandler's
				// thread.
				mHandler.sendMessage(ms);
			}

			@Override
			public void onError(Platform plat, int action, Throwable t) {
			}

			@Override
			public void onCancel(Platform plat, int action) {
			}
		});
		// Results come back through the listener set above, not from this call.
		plat.authorize();
	}

	private void loginWithQQ(Platform plat) {
		// db is final so the error handler can hand it to showRegister.
		final PlatformDb db = plat.getDb();
		QQLoginApi api = new QQLoginApi();
		api.setQq_id(db.getUserId());
		api.setQq_token(db.getToken());
		HttpClient.request(api, new LoginHandler() {
			@Override
			public void onError(Throwable e, String msg) {
				// The base error handling runs first, before the register panel appears.
				super.onError(e, msg);
				// a QQ account without a Mixin account registers with it bound
				if (e == null && !mDestroy) {
					showRegister(db, AUTH_QQ);
				}
			}
		});
	}

	private void loginWithWeibo(Platform plat) {
		final PlatformDb db = plat.getDb();
		WeiboLoginApi api = new WeiboLoginApi();
		api.setWeibo_id(db.getUserId());
		api.setWeibo_token(db.getToken());
		api.setExpire_time(db.getExpiresTime() + "");
		HttpClient.request(api, new LoginHandler() {
			@Override
			public void onError(Throwable e, String msg) {
				super.onError(e, msg);
				// Same rule as the QQ login: an error without a Throwable, while the fragment is
				// alive, opens the register panel with the Weibo account; an error with a
				// Throwable only gets the base handling.
				if (e == null && !mDestroy) {
					showRegister(db, AUTH_WEIBO);
				}
			}
		});
	}
}
