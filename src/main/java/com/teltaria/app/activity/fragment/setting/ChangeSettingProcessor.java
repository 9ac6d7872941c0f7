/*
 * Loads one field of a user's profile into an edit box under a matching header title, then sends
 * the edited text to the server and, on success, stores it locally and closes the activity. The
 * field is chosen by the type string given to the constructor, which is compared against the
 * public static keys. setFragmentText fills the view, and request uses that same type to pick one
 * of four senders. The UserEntity looked up once in the constructor is shared by both steps and is
 * the object updated and saved after success, except for the nf nickname, which goes to the
 * current user's record from UserHelper.
 */
package com.teltaria.app.activity.fragment.setting;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.api.NFSCSetAnNameApi;
import com.teltaria.app.api.SetRemarkApi;
import com.teltaria.app.api.UpdateAccountApi;
import com.teltaria.app.api.UpdateUserInfoApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.view.HeaderBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSettingProcessor {

	private EditText editText;
	private String type;
	private HeaderBar headerBar;
	private UserEntity userEntity;

	/**
	 * Type keys, compared by equals against the type passed in. A type matching none of them
	 * leaves the title unset and the box empty in setFragmentText, and request hands it to
	 * updatePersonalInfo.
	 */
	public static String profession = "profession";
	public static String company = "company";
	public static String school = "school";
	public static String nick = "nick";
	public static String signature = "signature";
	public static String email = "email";
	public static String remark = "remark";
	public static String nfNick = "nfNick";

	public ChangeSettingProcessor(EditText editText, HeaderBar headerBar, long uid, String type) {
		this.editText = editText;
		this.headerBar = headerBar;
		this.type = type;

		// Looked up once here; both setFragmentText and the success handlers read and write this
		// same entity.
		this.userEntity = UserEntity.getUser(uid);
	}

	public void setFragmentText(Activity activity) {
		String contentText = "";

		if (profession.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.profession);
			contentText = userEntity.getProfession();
		} else if (company.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.company);
			contentText = userEntity.getCompany();
		} else if (school.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.school);
			contentText = userEntity.getSchool();
		} else if (nick.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.nickname);
			contentText = userEntity.getDisplayName();
		} else if (signature.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.sign);
			contentText = userEntity.getIntroduction();
		} else if (email.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.setting_email);
			contentText = userEntity.getEmail();
		} else if (remark.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.setting_remark);
			contentText = userEntity.getRemark();
		} else if (nfNick.equals(type)) {
			headerBar.mTitleTextView.setText(R.string.nfSetNickNameTitle);
			contentText = userEntity.getNf_nickname();
		}
		// contentText starts as the empty string, so an unknown type shows an empty box; the
		// stored value is run through EmojiFactory before display.
		editText.setText(EmojiFactory.convertToEmojiText(activity, contentText));
		// Places the cursor after the last character, so typing appends to the current value.
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Any type other than nfNick, remark or email, including the five profile keys, goes to
	 * updatePersonalInfo.
	 */
	public void request(final String text, final Activity activity) {
		if (ChangeSettingProcessor.nfNick.equals(type)) {// 恋人设置昵称
			updateNfNick(text, activity);
		} else if (ChangeSettingProcessor.remark.equals(type)) {// 意图编辑备注
			setRemark(text, activity);
		} else if (ChangeSettingProcessor.email.equals(type)) {// 编辑Email
			updateAccountInfo(text, activity);
		} else {// 编辑个人的资料 : nick, profession, company, school, signature
			updatePersonalInfo(text, activity);
		}
	}

	// nick, profession, company, school, signature
	private void updatePersonalInfo(final String text, final Activity activity) {

		final UpdateUserInfoApi updateUserApi = new UpdateUserInfoApi();
		// Rejects text containing a newline or consisting of exactly one space; other blank text,
		// such as two spaces, is sent as is.
		if (text.indexOf('\n') == -1 && !text.equals(" ")) {
			if (text == null) {
				if (profession.equals(type)) {
					updateUserApi.setProfession("");
				} else if (company.equals(type)) {
					updateUserApi.setCompany("");
				} else if (school.equals(type)) {
					updateUserApi.setSchool("");
				} else if (nick.equals(type)) {
					updateUserApi.setDisplay_name("");
				} else if (signature.equals(type)) {
					updateUserApi.setIntroduction("");
				}
			} else {
				// Only the field matching type is set on the API, so one request changes one
				// profile field.
				if (profession.equals(type)) {
					updateUserApi.setProfession(text);
				} else if (company.equals(type)) {
					updateUserApi.setCompany(text);
				} else if (school.equals(type)) {
					updateUserApi.setSchool(text);
				} else if (nick.equals(type)) {
					updateUserApi.setDisplay_name(text);
				} else if (signature.equals(type)) {
					updateUserApi.setIntroduction(text);
				}
			}

			HttpClient.request(updateUserApi, new HttpClient.HttpResponseHandler(activity) {
				@Override
				public void onOk(JSONObject jo) {
					try {
						// Local state changes only on status 1. Any other status leaves the entity
						// untouched and the activity open, with no message shown.
						if (jo.getInt("status") == 1) {
							if (profession.equals(type)) {
								userEntity.setProfession(text);
							} else if (company.equals(type)) {
								userEntity.setCompany(text);
							} else if (school.equals(type)) {
								userEntity.setSchool(text);
							} else if (nick.equals(type)) {
								userEntity.setDisplayName(text);
							} else if (signature.equals(type)) {
								userEntity.setIntroduction(text);
							}
							userEntity.save();
							activity.finish();
							ToastUtil.showToast(activity, R.string.edit_success);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(activity, "亲，请输入正确内容。。>.<!", Toast.LENGTH_SHORT).show();
		}
	}

	private void updateAccountInfo(final String text, final Activity activity) {
		// An empty address, or one the pattern refuses, is stopped here with a toast before any
		// request is made.
		if (TextUtils.isEmpty(text) || !checkEmail(text)) {
			ToastUtil.showToast(activity, "请输入有效的邮箱信息");
			return;
		}
		UpdateAccountApi api = new UpdateAccountApi();
		api.setAccount(text);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(activity) {
			@Override
			public void onOk(JSONObject jo) {
				// Unlike the other senders, this one does not check a status field: once onOk
				// runs, the email is written both to Settings under "email" and to the entity.
				super.onOk(jo);
				Settings.setString("email", text);
				userEntity.setEmail(text);
				userEntity.save();
				ToastUtil.showToast(activity, R.string.edit_success);
				activity.finish();
			}
		});
	}

	private void setRemark(final String text, final Activity activity) {
		final SetRemarkApi setRemarkApi = new SetRemarkApi();
		// The remark is attached to the user loaded from the constructor's uid, and that user's id
		// names the target on the server.
		setRemarkApi.setUid(userEntity.getId());
		// Same content rule as updatePersonalInfo: no newline and not a lone space.
		if (text.indexOf('\n') == -1 && !text.equals(" ")) {
			if (text == null) {
				setRemarkApi.setRemark("");
			} else {
				setRemarkApi.setRemark(text);
			}

			HttpClient.request(setRemarkApi, new HttpClient.HttpResponseHandler(activity) {
				@Override
				public void onOk(JSONObject jo) {
					try {
						if (jo.getInt("status") == 1) {
							userEntity.setRemark(text);
							userEntity.save();
							ToastUtil.showToast(activity, R.string.edit_success);
							activity.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(activity, "亲，请输入正确内容。。>.<!", Toast.LENGTH_SHORT).show();
		}
	}

	private void updateNfNick(final String text, final Activity activity) {
		final NFSCSetAnNameApi api = new NFSCSetAnNameApi();
		// Accepts at most 12 chars, counted as UTF-16 units by length, with no newline. An empty
		// string passes and is sent as an empty nickname.
		if (text.indexOf('\n') == -1 && text.length() <= 12) {
			if (text == null || text.length() == 0) {
				api.setNickname("");
			} else {
				api.setNickname(text);
			}
			HttpClient.request(api, new HttpClient.HttpResponseHandler(activity) {
				@Override
				public void onOk(JSONObject jo) {
					try {
						if (jo.getInt("status") == 1) {
							// The nickname is stored on the current user's record from UserHelper,
							// not on userEntity, and then saved.
							UserHelper.getCurrentUserInfo().setNf_nickname(text);
							UserHelper.getCurrentUserInfo().save();
							ToastUtil.showToast(activity, R.string.edit_success);
							activity.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(activity,"字符格式不正确",Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}
}
