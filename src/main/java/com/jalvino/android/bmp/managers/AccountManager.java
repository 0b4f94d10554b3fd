/*
 * Stores the account email in preferences and, when it changes, updates list email data through
 * DataProxy. A pending-update flag takes priority over the given status; otherwise the status
 * decides between rewriting old emails and assigning the new one. It also pulls an email field out
 * of a JSON response string.
 */
package com.jalvino.android.bmp.managers;

import com.jalvino.android.bmp.database.DataProxy;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

public class AccountManager
{
	public static final int STATUS_NONE = 0;
	public static final int STATUS_LOGIN_OR_REGISTRATION = 1;
	public static final int STATUS_LOGOUT = 2;

	public static void saveAccountEmail(String email, int status)
	{
		SharedDataManager pref = AppManager.instance.getPreference();
		String old = pref.getAccountEmail();
		boolean needUpdate = pref.getIsUpdate();
		boolean changeEmail = !old.equals(email);

		Logger.d("AccountManager.saveAccountEmail() status =", status, "email =", email, "old =", old, " is_update =", needUpdate);
		Logger.d("AccountManager.saveAccountEmail() changeEmail =", changeEmail);
		pref.saveAccountEmail(email);

		// With the update flag set, the new email is only assigned to lists and the flag is
		// cleared, so this branch runs once and the status is ignored.
		if (needUpdate)
		{
			if (changeEmail) DataProxy.getInstance().setEmailForLists(email);
			pref.setIsUpdate(false);
			return;
		}

		if (changeEmail)
		{
			// STATUS_LOGOUT and any other status leave list data untouched; only the stored email
			// changes.
			switch (status)
			{
				case STATUS_NONE:
					DataProxy.getInstance().actualizeEmails(old, email);
					break;
				case STATUS_LOGIN_OR_REGISTRATION:
					DataProxy.getInstance().setEmailForLists(email);
					break;
			}
		}
	}

	/**
	 * Returns the "email" field's string, or an empty string when the input isn't parsable JSON or
	 * lacks that field.
	 */
	public static String getEmailFromResponse(String input)
	{
		String res = "";
		try
		{
			JsonObject resJO = JsonObject.readFrom(input);
			if (resJO.names().contains("email")) return resJO.get("email").asString();
			return res;
		}
		catch (ParseException pe)
		{
		}
		return res;
	}

}
