/*
 * Covers sharing a list with other accounts through SharingDialog, using account helpers from
 * AccountTest and sync helpers from SyncTest against the stub server. openSharing opens the dialog
 * from the list menu, and type drives its search field. row and listUsersEnabled read only the
 * rows currently laid out, so tests scroll before reading a row. The share limit of twenty is
 * checked by filling the list's users up to it.
 */
package com.jalvino.android.bmp;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvino.android.bmp.activities.AccountActivity;
import com.jalvino.android.bmp.activities.ProductsListActivity;
import com.jalvino.android.bmp.holders.UserHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.widgets.SharingDialog;
import com.jalvino.bmap.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.jalvino.android.bmp.AccountTest.email;
import static com.jalvino.android.bmp.AccountTest.login;
import static com.jalvino.android.bmp.AccountTest.newLogin;
import static com.jalvino.android.bmp.AccountTest.nextStarted;
import static com.jalvino.android.bmp.AccountTest.passTime;
import static com.jalvino.android.bmp.AccountTest.register;
import static com.jalvino.android.bmp.AccountTest.startApp;
import static com.jalvino.android.bmp.SyncTest.addProducts;
import static com.jalvino.android.bmp.SyncTest.serverItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppTestCase {

	@Test
	public void aListSharedByEmailReachesThatAccountAndShowsTheSharedIcon() {
		String owner = newLogin("owner");
		String friend = newLogin("friend");
		register(owner);
		register(friend);
		ProductsListActivity main = startApp();
		login(main, owner);

		Dialog dialog = openSharing(main);
		// Typing an email that is not among the known users shows the new-user row with its add
		// button.
		type(dialog, email(friend));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ul_new_user).getVisibility());
		dialog.findViewById(R.id.btn_add_new_user).performClick();
		// Done closes the dialog and saves the sharing; the header then shows the shared icon.
		dialog.findViewById(R.id.user_list_done).performClick();
		idleFor(100);
		assertFalse(dialog.isShowing());
		ImageView icon = main.findViewById(R.id.header_status_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(R.drawable.ic_menu_cc, shadowOf(icon.getDrawable()).getCreatedFromResId());

		addProducts(main, "Cake");
		// The shared list reaches the friend's account on the server at their next sync; passTime
		// moves time on until it does.
		passTime("the friend's next sync has the list", () -> serverItem(friend, "Cake") != null);
		assertTrue(serverItem(owner, "Cake") != null);
	}

	@Test
	public void inviteBeforeLoggingInOpensTheAccountScreenWithAHint() {
		ProductsListActivity main = startApp();
		main.findViewById(R.id.list_menu_button).performClick();
		main.findViewById(R.id.lm_invite).performClick();
		idleFor(1000);
		// Before login, Invite opens the account screen and shows a hint toast instead of the
		// dialog.
		nextStarted(main, AccountActivity.class);
		assertEquals(main.getString(R.string.dialog_register_for_share), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDialogFiltersKnownUsersChecksTypedEmailsAndStopsAtTwentyShares() {
		String owner = newLogin("many");
		register(owner);
		ProductsListActivity main = startApp();
		login(main, owner);
		addProducts(main, "Tart");
		ArrayList<String> shared = new ArrayList<>();
		// 19 guests already share the list, and Ann is known but not sharing, giving 20 rows.
		for (int i = 1; i < 20; i++) shared.add("guest" + i + "@test.example");
		AppManager.instance.getMCUsers().saveEmailChanges(AppManager.instance.getPreference().getCurrentListId(), shared);
		AppManager.instance.getMCUsers().addUser("ann.other@test.example");

		Dialog dialog = openSharing(main);
		ListView users = dialog.findViewById(R.id.user_list);
		assertEquals(20, users.getCount());
		// ticking Ann reaches the limit and unticking her leaves it: the list's own users stay fixed
		users.setSelection(users.getCount() - 1);
		idleFor(100);
		// Ticking Ann makes twenty shares, and every shown guest row becomes disabled.
		row(users, "ann.other@test.example").isShared.performClick();
		assertEquals(List.of(false), listUsersEnabled(users));
		row(users, "ann.other@test.example").isShared.performClick();
		assertEquals(List.of(false), listUsersEnabled(users));
		type(dialog, "ann");
		assertEquals(1, users.getCount());
		// A typed address with no dot after the @ shows the new-user row but hides the add button.
		type(dialog, "ann@nowhere");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ul_new_user).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_add_new_user).getVisibility());

		type(dialog, "twentieth@test.example");
		dialog.findViewById(R.id.btn_add_new_user).performClick();
		// After the twentieth share is added, a new address still shows the add button, but it is
		// disabled.
		type(dialog, "one.too.many@test.example");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_add_new_user).getVisibility());
		assertFalse(dialog.findViewById(R.id.btn_add_new_user).isEnabled());
	}

	/** List menu → Invite, as the main screen opens it. */
	static Dialog openSharing(ProductsListActivity main) {
		main.findViewById(R.id.list_menu_button).performClick();
		main.findViewById(R.id.lm_invite).performClick();
		idleFor(1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SharingDialog && dialog.isShowing());
		return dialog;
	}

	/** The shown row of the user with that email. */
	static UserHolder row(ListView users, String email) {
		// Searches only the laid-out children and fails the test if the email is not among them.
		for (int i = 0; i < users.getChildCount(); i++) {
			UserHolder holder = (UserHolder) users.getChildAt(i).getTag();
			if (email.equals(holder.email.getText().toString())) return holder;
		}
		throw new AssertionError("no row " + email);
	}

	/** Whether the shown rows of the list's own users can be ticked, each state once. */
	static List<Boolean> listUsersEnabled(ListView users) {
		// The set collapses the states, so the result is [false] when every shown guest row is
		// disabled and has two entries when they differ.
		Set<Boolean> enabled = new HashSet<>();
		for (int i = 0; i < users.getChildCount(); i++) {
			UserHolder holder = (UserHolder) users.getChildAt(i).getTag();
			if (holder.email.getText().toString().startsWith("guest")) enabled.add(holder.isShared.isEnabled());
		}
		return new ArrayList<>(enabled);
	}

	static void type(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.sl_search)).setText(text);
	}
}
