/*
 * Edits one product's name and group colour, then saves through DataProxy and closes. onCreate
 * wires the views and builds the group buttons, and onResume reads the intent extras to choose
 * between two modes. In unique mode only a label and the group buttons show, so tapping a group
 * saves at once. In name mode, typing re-picks the group by looking the name up, falling back to
 * the group the user last tapped. All save paths (fog taps, IME done or Enter, a group tap in
 * unique mode) go through onDone, which reads the group from _checkedPosition and always finishes.
 */
package com.jalvino.android.bmp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.CustomEditText;
import com.jalvino.android.bmp.widgets.CustomTextView;
import com.jalvino.bmap.pro.R;

public class ProductEditorActivity 
    extends BmpActivity 
    implements 
        View.OnClickListener, 
        TextView.OnEditorActionListener,
        TextWatcher {
    
    /**
     * Marks the start of an amount after the name; once present, the add-amount button is disabled
     * and the name-based group lookup is skipped.
     */
    private static final String SHORT_PRODUCT_SEPARATOR = ":";
    
    private CustomEditText _editView;
    private CustomTextView _label;
    private LinearLayout _label_panel, _name_panel, _group_panel;
    private CheckButton _btnAddAmount;
    
    //group's fields
    private int _numGroup, _checkedPosition = -1;
    /**
     * _baseGroup comes from the intent; _userChosenGroup starts equal to it, follows group taps,
     * and is the fallback when a typed name matches no product.
     */
    private int _baseGroup, _userChosenGroup;
    private CheckButton _group_buttons[];
    
    //values passed when activity starts
    private long _productId;
    private CharSequence _productName;
    private boolean _isUnqEditMode;//whether it's a unique product or not
    
    private boolean _isDisabledAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.product_editor);
        
        _editView = (CustomEditText)findViewById(R.id.editor_et);
        // Kindle devices get no IME action, so Done only arrives as an Enter key event through
        // onEditorAction.
        _editView.setImeOptions(AppManager.instance.getPreference().isKindle() ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE);
        _editView.setOnEditorActionListener(this);
        _editView.addTextChangedListener(this);
        // The back key inside the editor closes the screen without saving.
        _editView.setOnBackButtonListener(new CustomEditText.IOnBackButtonListener() {
            @Override
            public boolean OnEditTextBackButton() {
                ProductEditorActivity.this.finish();
                return true;
            }
        });
        _label = (CustomTextView)findViewById(R.id.editor_label);
        // Tapping the dimmed areas above or below the editor counts as confirming and saves.
        findViewById(R.id.editor_top_fog).setOnClickListener(this);
        findViewById(R.id.editor_bottom_fog).setOnClickListener(this);
        
        _name_panel = (LinearLayout) findViewById(R.id.editor_change_name_panel);
        _label_panel = (LinearLayout) findViewById(R.id.editor_label_panel);
        _group_panel = (LinearLayout) findViewById(R.id.editor_group_panel);
        
        _btnAddAmount = (CheckButton) _name_panel.findViewById(R.id.editor_btn_add_amount);
        _btnAddAmount.setOnClickListener(this);
        
        // Must run before onResume, which calls checkGroupButton and needs _group_buttons and
        // _numGroup filled.
        updateGroupButtons();
    }
    
    /**
     * Finds each button by the resource name "btn_group_panel_" plus its group index and tags it
     * with that index. It stores the button at the mirrored position, so with 5 groups, group 0
     * lands at position 4 and group 4 at position 0.
     */
    private void updateGroupButtons() {
        _numGroup=Config.GROUPS_UNQ_BACKGROUNDS.length;
        
        final OnGroupButtonClicker onGroupButtonClicker = new OnGroupButtonClicker();
        _group_buttons = new CheckButton[_numGroup];
        
        int id;
        CheckButton btn;
        for(int i = _numGroup-1; i >= 0; i--){
            id = _group_panel.getResources().getIdentifier("btn_group_panel_"+i, "id", getPackageName());
            btn = (CheckButton) _group_panel.findViewById(id);
            btn.setOnClickListener(onGroupButtonClicker);
            btn.setTag(i);
            
            _group_buttons[groupToPosition(i)] = btn;
        }
        // Ensures some button is checked before onResume applies the intent's group.
        checkGroupButton(0);
    }

    @Override
    public void onResume() {        
        //getting activity values
        Intent startIntent = getIntent();
        // Extras are re-read on every resume; a missing productId gives -1 and a missing group
        // gives group 0.
        _productId = startIntent.getLongExtra("productId", -1);        
        _baseGroup = startIntent.getIntExtra( "group", 0);
        _userChosenGroup = _baseGroup;
        _isUnqEditMode = startIntent.getBooleanExtra("isUnique", false);
        _productName = startIntent.getCharSequenceExtra( "productName");

        _name_panel.setVisibility( _isUnqEditMode ? View.GONE : View.VISIBLE);
        _label_panel.setVisibility( _isUnqEditMode ? View.VISIBLE : View.GONE);
        if (_isUnqEditMode) {
            _label.setText(_productName);
            // Unique mode has no text to edit, so the keyboard is kept hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            _editView.setText(_productName);
            // Puts the caret at the end of the name.
            _editView.setSelection(_editView.getText().length());
            actualizationAddAmountButton();
        }
        
        // setText above already fired onTextChanged, which may have checked a looked-up group;
        // this call makes the intent's group the one shown after resume.
        checkGroupButton(_baseGroup);
        
        super.onResume();
    }
    
    /**
     * Does nothing when the group's position is already checked, and otherwise unchecks the
     * previous button first. group must lie in 0.._numGroup-1, or the position falls outside the
     * array.
     */
    private void checkGroupButton(int group) {
        int pos = groupToPosition(group);
        if(pos != _checkedPosition) {
            if(_checkedPosition != -1) {
                _group_buttons[_checkedPosition].setChecked(false);
            }
            _group_buttons[pos].setChecked(true);
            _checkedPosition = pos;
        }
    }
    
    /**
     * The mirror formula is its own inverse: with 5 groups, group 1 maps to position 3, and
     * positionToGroup(3) gives back 1.
     */
    private int groupToPosition(int group) {
        return _numGroup - group - 1;
    }
    
    private int positionToGroup(int pos) {
        return _numGroup - pos - 1;
    }
    
    /**
     * The button is disabled when the text is empty or already holds the separator. For example,
     * "milk" enables it and "milk : 2" disables it; setChecked(true) shows the disabled state.
     */
    private void actualizationAddAmountButton() {
        String text = _editView.getText().toString();
        _isDisabledAmount = text.length() == 0 || text.contains(SHORT_PRODUCT_SEPARATOR);
        
        _btnAddAmount.setChecked(_isDisabledAmount);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editor_top_fog:
            case R.id.editor_bottom_fog:
                onDone();
                break;
            case R.id.editor_btn_add_amount:
                if (!_isDisabledAmount) {
                    // "milk" becomes "milk : " with the caret at the end; the separator now
                    // present makes onTextChanged disable the button.
                    String text = _editView.getText().toString() + " " + SHORT_PRODUCT_SEPARATOR + " ";
                    _editView.setText(text);
                    _editView.setSelection(text.length());
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textview, int action, KeyEvent ev) {
        // A null event comes from the IME action; otherwise only Enter key-down saves. Returning
        // false keeps the default handling.
        if(ev == null || (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onDone();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reads the editor's full text rather than s. Empty text returns to the base group. Text
     * holding ":" or "," keeps the current group. Otherwise the name is looked up, and a result of
     * -1 or lower (not found) falls back to the user's last tapped group, so "apple" stored in
     * group 2 checks group 2 while an unknown name checks _userChosenGroup.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = _editView.getText().toString();
        
        if(text.equals("")) { 
            checkGroupButton(_baseGroup);
        } else if (!text.contains(SHORT_PRODUCT_SEPARATOR) && !text.contains(",")) {
            int group;
            // The text has no separator here, so split returns the whole text as the only element.
            String productName = text.split(SHORT_PRODUCT_SEPARATOR)[0];
            
            group = DataProxy.getInstance().getProductGroupByName(productName);
            
            if(group <= -1) {
                group = _userChosenGroup;
            }
            
            checkGroupButton(group);
        }        
        
        // Runs after every change, including the empty and separator cases.
        actualizationAddAmountButton();
    }

    @Override
    public void afterTextChanged(Editable ediatble) {
    }
    
    /**
     * In unique mode only the group is saved. In name mode an empty trimmed name saves nothing,
     * and the analytics event is sent only when the name differs from the one passed in. The
     * screen finishes in every case.
     */
    private void onDone() {
        String newName = _editView.getText().toString().trim();
        int newGroup = positionToGroup(_checkedPosition);
        
        if (_isUnqEditMode) {
            GA.dictionaryItemEditColor();
            DataProxy.getInstance().changeUniqueProductGroup(_productId, newGroup);
        } else {
            if (!newName.equals("")) {
                if (!newName.equals(_productName)) {
                    GA.itemsEditName();
                }
                DataProxy.getInstance().changeProduct(_productId, newName, newGroup);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Closes this screen too when an activity started with request code 100 reports the
        // list-editor close result.
        if(requestCode == 100 && resultCode == Config.ACT_RES_CODE_LIST_EDITOR_CLOSE) {
            finish();
        }
    }

    /**
     * Records the tapped group so later unknown names fall back to it. In unique mode a tap saves
     * and closes immediately; in name mode it only logs an analytics event and waits for
     * confirmation.
     */
    private class OnGroupButtonClicker implements View.OnClickListener {
        
        @Override
        public void onClick(View view) {
            CheckButton btn = (CheckButton)view;
            int group = (Integer)btn.getTag();
            _userChosenGroup = group;
            checkGroupButton(group);
            if (_isUnqEditMode) {
                onDone();
            } else {
                GA.itemsEditColor();
            }
        }
    }

}
