/*
 * Shows a dialog for choosing which users share the list given by listId. A search field filters
 * the user list, and when no user matches a typed address, a panel offers to add that address.
 * Each text change refreshes the list first and then that panel. E-mails added here collect in one
 * list, and that list is saved for listId when the dialog closes.
 */
package com.jalvino.android.bmp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvino.android.bmp.adapters.UserListAdapter;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.utils.Validator;
import com.jalvino.bmap.pro.R;

import java.util.ArrayList;

public class SharingDialog extends Dialog implements View.OnClickListener, TextWatcher {

    public SharingDialog(Context context, long listId) {
        super(context, R.style.Theme_Dialog);
        setContentView(R.layout.user_list);
        // Back presses still reach the onBackPressed override below, which saves and cancels
        // directly, so this mainly stops the dialog closing on an outside touch.
        setCancelable(false);

        _listId = listId;

        _list = (ListView)findViewById(R.id.user_list);
        _newUserPanel = (ViewGroup)findViewById(R.id.ul_new_user);
        _newUserEmail = (TextView)_newUserPanel.findViewById(R.id.new_user_email);
        _newUserEmailValidStatus = (TextView)_newUserPanel.findViewById(R.id.new_user_email_validation);
        _btnAddUser = _newUserPanel.findViewById(R.id.btn_add_new_user);
        _btnAddUser.setOnClickListener(this);
        _search = (EditText)findViewById(R.id.sl_search);
        _search.addTextChangedListener(this);
        View done = findViewById(R.id.user_list_done);
        done.setOnClickListener(this);
        // Focus starts on the done control rather than on the search field.
        done.requestFocus();
    }

    private long _listId;
    private ListView _list;
    private ViewGroup _newUserPanel;
    private TextView _newUserEmail;
    private TextView _newUserEmailValidStatus;
    private View _btnAddUser;
    private EditText _search;
    /**
     * E-mails added through the new-user panel; this same list object is handed to the adapter and
     * later saved by onDone.
     */
    private ArrayList<String> _checkeds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateUserList();
    }

    private void updateUserList(){
        // The adapter is built once, on the first call from onCreate; later calls only ask it to
        // reload this list, filtered by the current search text.
        if(_list.getAdapter() == null)
            _list.setAdapter(new UserListAdapter(getContext(), _list, _listId, _checkeds));
        else
            ((UserListAdapter)_list.getAdapter()).changeData(_listId, String.valueOf(_search.getText()));
    }

    private void updateNewUserPanel(){
        String email = String.valueOf(_search.getText());
        // The panel appears only for non-empty search text that matched no user: typing an address
        // with no match shows it, and clearing the field hides it again.
        if(!"".equals(email) && currentListIsEmpty()){
            boolean isCorrect = emailIsCorrect(email);
            _newUserEmail.setText(email);
            _newUserEmailValidStatus.setText(isCorrect ? R.string.sl_correct_email : R.string.sl_incorrect_email);
            _newUserEmailValidStatus.setTextColor(getContext().getResources().getColor(isCorrect ? R.color.holo_blue : R.color.holo_red));
            _newUserPanel.setVisibility(View.VISIBLE);
            // An invalid address still shows the panel with the red status but hides the add
            // button; when the button is shown, its enabled state follows the adapter's
            // itemsEnabled.
            _btnAddUser.setVisibility(isCorrect ? View.VISIBLE : View.GONE);
            _btnAddUser.setEnabled(
                    ((UserListAdapter)_list.getAdapter()).itemsEnabled()
            );
        }else{
            _newUserPanel.setVisibility(View.GONE);
        }
    }

	private boolean emailIsCorrect(CharSequence email){
		return Validator.emailIsCorrect(String.valueOf(email), false);
	}

    private boolean currentListIsEmpty(){
        return _list.getCount() == 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The list is refreshed first because the panel decides its visibility from the list's row
        // count.
        updateUserList();
        updateNewUserPanel();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_add_new_user:
                String email = (String)_newUserEmail.getText();
                // The address is recorded both in this dialog's pending list and with the user
                // manager, then the list and panel are refreshed as for a text change.
                _checkeds.add(email);
                AppManager.instance.getMCUsers().addUser(email);
                updateUserList();
                updateNewUserPanel();
            break;
            case R.id.user_list_done:
                onBackPressed();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The done button and the back key both end here, so closing by either path saves before
        // the dialog is cancelled.
        onDone();
        cancel();
    }

    private void onDone(){
        AppManager.instance.getMCUsers().saveEmailChanges(_listId, _checkeds);
    }
}
