package com.teltaria.app.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.teltaria.app.api.UploadContactApi;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's address book (one entry per phone number) and uploads it for the
 * "friends from contacts" search.
 */
public class ContactsHelper {
	private static final String TAG = "ContactsHelper";

	/**
	 * There is one entry per phone number, so a contact with two numbers gives two entries sharing
	 * the same contactId.
	 */
	public static class ContactInfo {
		public long contactId;
		public String name;
		public String phone;
	}

	public interface OnContactListQueryCompleteListener {
		void onQueryComplete(List<ContactInfo> list);
	}

	/**
	 * Queries the contacts off the main thread and hands the list to the listener on the main
	 * thread; the list is empty when the contacts cannot be read.
	 */
	public static void fetchContactList(final Context context, final OnContactListQueryCompleteListener listener) {
		// Only the application context is captured, so the thread keeps no Activity alive after it
		// closes.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ContactInfo> list = queryContacts(appContext);
				// The result is posted to the main looper so the listener can touch views. The
				// list is never null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryComplete(list);
					}
				});
			}
		}).start();
	}

	/**
	 * Uploads the contacts as a JSON array of {"name","phone"} objects, in the background.
	 */
	public static void startUpdate(final Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<ContactInfo> list = queryContacts(appContext);
				// An empty or unreadable address book sends no request at all.
				if (list.isEmpty()) {
					return;
				}
				JSONArray contacts = new JSONArray();
				try {
					for (ContactInfo c : list) {
						JSONObject jo = new JSONObject();
						jo.put("name", c.name);
						jo.put("phone", c.phone);
						contacts.put(jo);
					}
				} catch (Exception e) {
					// One failed entry drops the whole upload; no partial list is sent.
					LogUtil.e(TAG, "build contacts failed", e);
					return;
				}
				UploadContactApi api = new UploadContactApi();
				api.setContacts(contacts.toString());
				HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {});
			}
		}).start();
	}

	/**
	 * Returns null when the contact has no photo or the photo cannot be read. The stream is closed
	 * in every case.
	 */
	public static Bitmap getContactPhoto(ContentResolver cr, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream in = null;
		try {
			in = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Phone numbers as stored by the server: digits only, without the +86 country code.
	 */
	private static String normalizePhone(String number) {
		// Digits and '+' are kept so the country code stays visible. For example, "+86 123-4567"
		// becomes "1234567". Only a leading +86 is removed; other codes, or 0086, stay in the
		// number.
		String phone = number.replaceAll("[^0-9+]", "");
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		}
		return phone;
	}

	private static List<ContactInfo> queryContacts(Context context) {
		List<ContactInfo> list = new ArrayList<ContactInfo>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER},
					null, null, null);
			// Column indexes follow the projection order: 0 is the contact id, 1 the name, 2 the
			// number.
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(2);
				// Rows without a number are skipped. A null name is kept.
				if (number == null) {
					continue;
				}
				ContactInfo info = new ContactInfo();
				info.contactId = cursor.getLong(0);
				info.name = cursor.getString(1);
				info.phone = normalizePhone(number);
				list.add(info);
			}
		} catch (Exception e) {
			// no permission or no contacts provider: nothing to report
			LogUtil.e(TAG, "read contacts failed", e, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
