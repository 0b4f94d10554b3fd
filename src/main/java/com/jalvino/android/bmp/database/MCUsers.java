/*
 * Mirrors the device's contact email addresses into the local users table and serves that table to
 * list-sharing screens. The constructor starts a background import that walks each contact and
 * each of its email rows. It inserts a row per lowercased email unless getUserIdByEmail already
 * finds one. The three cursor methods share one users-to-emails join and differ only in the
 * last_use filter and the sort order. A last_use of 0 marks a user never chosen for sharing;
 * saveEmailChanges stamps the current time on each email it saves to a list, creating the user
 * first if needed.
 */
package com.jalvino.android.bmp.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;

import java.util.ArrayList;
import java.util.Date;

public class MCUsers {
	/**
	 * Returns at once; the import runs on an AsyncTask so the content resolver and database work
	 * stay off the calling thread.
	 */
	public MCUsers(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				saveContacts(context);
				return null;
			}
		}.execute();
	}
	
	/**
	 * For each contact, queries its Email rows by contact id and inserts name, photo URI and
	 * trimmed lowercase email. Exceptions are logged and swallowed, and with no transaction here,
	 * rows inserted before a failure stay.
	 */
	private void saveContacts(Context context) {
		SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
		Cursor main = null, child = null;
		try {
			ContentResolver cr = context.getContentResolver();
			main = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
				// One ContentValues is reused; it is cleared per email so no field from the
				// previous row is carried into the next insert.
				ContentValues cv = new ContentValues();
				while (main.moveToNext()) {
					String id = main.getString(main.getColumnIndex(ContactsContract.Contacts._ID));
					child = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI
						, null
						, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?"
						, new String[]{id}
						, null
					);
						while (child.moveToNext()) {
							cv.clear();
							cv.put("name", main.getString(main.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
							cv.put("avatar", getPhotoUri(Long.parseLong(id)));
							cv.put("email", child.getString(child.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)).trim().toLowerCase());
							// The existence check means an address shared by two contacts is
							// stored once, with the first contact's name; imported rows get no
							// last_use from this code.
							long user_id = getUserIdByEmail(db, cv.getAsString("email"));
							if (user_id < 0) {
								db.insert("users", null, cv);
							}
						}
					child.close();
				}
			main.close();
		} 
		catch (Exception ex) {
			Logger.d("MCUsers.saveContacts exception =", ex.toString());
			Logger.d("MCUsers.saveContacts stackTrace =", ex.getStackTrace());
			ex.printStackTrace();
		}
		finally {
			// Closes whichever cursors an exception left open mid-loop.
			if (child != null) child.close();
			if (main != null) main.close();
		}
	}

	/**
	 * Normalises the email the same way as inserts (trim, lowercase), escapes it as a SQL literal,
	 * and returns the matching _id or -1 when no row exists.
	 */
	protected long getUserIdByEmail(SQLiteDatabase db, String email) {
		long result = -1L; 
		Cursor cursor = db.rawQuery("select _id from users where email=" + DatabaseUtils.sqlEscapeString(email.trim().toLowerCase()) + ";", null);
		if (cursor.moveToFirst()) {
			result = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return result;
	}

	public String getPhotoUri(long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		return Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
	}

	private String getName(String email) {
		return email.substring(0, email.indexOf("@"));
	}

	/**
	 * Users already used for sharing whose email is linked to list_id, sorted by name.
	 */
	public Cursor getUsersInListCursor(String term, long list_id) {
		// Wraps the term in wildcards, so the filter below applies only when the trimmed term is
		// non-empty: "" becomes "%%" (2 chars, no filter), "a" becomes "%a%" (3 chars, filtered).
		term = "%" + term.trim().toLowerCase() + "%";
		SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();

		// запрос все связанные эмейлом пользователи как свои - те у кого использовался
		StringBuilder query = 
			new StringBuilder("select users._id, users.name, users.email, users.avatar, emails.list_id")
				.append(" from users left join emails on users.email = emails.email")
				.append(" where users.last_use > 0 and emails.list_id =" + list_id);
		if (term.length() > 2) {
			query
				.append(" and (users.email")
				.append(" like " + DatabaseUtils.sqlEscapeString(term))
				.append(" or users.name")
				.append(" like " + DatabaseUtils.sqlEscapeString(term) + ")");
		}
		query.append(" order by users.name;");
		return db.rawQuery(query.toString(), null);
	}
	
	/**
	 * Users with a non-zero last_use, most recent first; one row comes back per matching emails
	 * row, so a user linked to several lists appears once per list.
	 */
	public Cursor getRecentUsersCursor(String term) {
		term = "%" + term.trim().toLowerCase() + "%";
		SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();

		// запрос все связанные эмейлом пользователи как свои - те у кого использовался
		StringBuilder query = 
			new StringBuilder("select users._id, users.name, users.email, users.avatar, emails.list_id")
				.append(" from users left join emails on users.email = emails.email")
				.append(" where users.last_use > 0");
		if (term.length() > 2) {
			query
				.append(" and (users.email")
				.append(" like " + DatabaseUtils.sqlEscapeString(term))
				.append(" or users.name")
				.append(" like " + DatabaseUtils.sqlEscapeString(term) + ")");
		}
		query.append(" order by users.last_use desc;");
		return db.rawQuery(query.toString(), null);
	}
	
	/**
	 * Users never used for sharing, such as imported contacts, sorted by name.
	 */
	public Cursor getOtherUserCursor(String term) {
		term = "%" + term.trim().toLowerCase() + "%";
		SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();

		// пользователи, которые ещё не использовались (last_use = 0)
		StringBuilder query = 
			new StringBuilder("select users._id, users.name, users.email, users.avatar, emails.list_id")
				.append(" from users left join emails on users.email = emails.email")
				.append(" where users.last_use = 0");
		if (term.length() > 2) {
			query
				.append(" and (users.email")
				.append(" like " + DatabaseUtils.sqlEscapeString(term))
				.append(" or users.name")
				.append(" like " + DatabaseUtils.sqlEscapeString(term) + ")");
		}
		query.append(" order by users.name;");
		return db.rawQuery(query.toString(), null);
	}

	/**
	 * Inside one transaction, each email gets last_use set to now, or is added as a new user with
	 * that time, and is then saved to the list. Any exception is logged and leaves the transaction
	 * unmarked, so endTransaction rolls back the changes made through db.
	 */
	public void saveEmailChanges(long listID, ArrayList<String> emails) {
		SQLiteDatabase db = AppManager.instance.getDBHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			for (String email: emails) {
				long user_id = getUserIdByEmail(db, email);
				if (user_id > -1) {
					cv.clear();
					cv.put("last_use", new Date().getTime());
					db.update("users", cv, "_id=" + user_id, null);
				}
				else {
					addUser(email, new Date().getTime());
				}
				DataProxy.getInstance().saveEmailToList(db, listID, email);
			}

			// The data-update notice is sent only when at least one email was processed.
			if (emails.size() > 0) {
				AppManager.instance.onUpdateData(true);
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Logger.d("MCUsers.saveEmailChanges exception =", ex.toString());
			Logger.d("MCUsers.saveEmailChanges stackTrace =", ex.getStackTrace());
			ex.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores last_use 0, so the new user shows up in getOtherUserCursor.
	 */
	public void addUser(String email) {
		addUser(email, 0L);
	}

	public void addUser(String email, long last_use)
    {
        addUser(AppManager.instance.getDBHelper().getWritableDatabase(), email, last_use);
    }

    /**
     * Inserts only when the normalised email is absent; the name comes from the address's local
     * part and the avatar is left empty.
     */
    protected void addUser(SQLiteDatabase db, String email, long last_use)
    {
		email = email.trim().toLowerCase();
        long user_id = getUserIdByEmail(db, email);
        if (user_id < 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", getName(email));
			cv.put("avatar", "");
            cv.put("email", email);
            cv.put("last_use", last_use);
            db.insert("users", null, cv);
        }
    }

	public int getSharedCount(long listID) {
		return DataProxy.getInstance().getEmailCountInList(listID);
	}

    /**
     * Overwrites last_use for the row with this _id.
     */
    public void updateUser(SQLiteDatabase db, long user_id, long lastUse) {
        ContentValues cv = new ContentValues();
        cv.put("last_use", lastUse);
        db.update("users", cv, "_id=" + user_id, null);
    }
}
