/*
 * Shows the product dictionary as a sortable list. Tapping a row toggles whether that product
 * should be added to the list named in the intent, and the toggles collect in an in-memory map
 * until Done or Back writes them in one background call and closes the screen. A long press opens
 * an edit/delete menu inside that row, and edit opens a panel of color group buttons that changes
 * the product's group at once. The sort order lives in the app preferences; each sort button saves
 * it and reloads the cursor, as do onResume and every edit or delete. At most one row carries the
 * menu, tracked in _itemWithMenu, and the activity's click handlers close it first.
 */
package com.jalvino.android.bmp.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvino.android.bmp.adapters.UniqueItemsAdapter;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.UniqueProductHolder;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.CustomProgressDialog;
import com.jalvino.android.bmp.widgets.CustomTextView;
import com.jalvino.android.bmp.widgets.IndexableListView;
import com.jalvino.bmap.pro.R;

import java.util.HashMap;

public class UniqueActivity extends BmpActivity implements AdapterView.OnItemClickListener,
    View.OnClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener {

    /**
     * One group button exists per entry in Config.GROUPS_UNQ_BACKGROUNDS, and the group/position
     * mappings below depend on this count.
     */
    private static final int NUM_GROUP = Config.GROUPS_UNQ_BACKGROUNDS.length;

    /**
     * Slot in _group_buttons of the checked group button, or -1 before the first checkGroupButton
     * call, so nothing is unchecked then.
     */
    private int _checkedPosition = -1;
    private CheckButton[] _group_buttons;
    private int _userChosenGroup;
    private long _productId;

    private UniqueItemsAdapter _adapter;
    private View _inputPanel;
    private CheckButton _btn_abc;
    private CheckButton _btn_color;
    private CheckButton _btn_pop;

    private CustomTextView _label;

    private IndexableListView _list;

    /**
     * The row view that currently holds the inserted edit/delete menu, or null when no menu is
     * shown.
     */
    private View _itemWithMenu;

    //is used to store immediately modified items in this list
    private HashMap<Long, Boolean> _requestBuffer;
    /**
     * Id of the target list from the intent; it is -1 if the extra is missing.
     */
    private long _listId;
    private AppManager _appManager;
    /**
     * Set by the first onDone call, so a second Done or Back press can neither submit the buffer
     * again nor finish twice.
     */
    private boolean mOnDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unique_list);
        _listId = getIntent().getLongExtra(Config.INTENT_EXTRA_KEY_LIST_ID, -1);

        _appManager = AppManager.instance;
        // Each sort button starts checked only when the stored order equals its own constant.
        int order = _appManager.getPreference().getOrderUniqueList();

        _btn_abc = (CheckButton) findViewById(R.id.unq_btn_abc);
        _btn_abc.setIconSources(R.drawable.icon_abc_sort_checked, R.drawable.icon_abc_sort);
        _btn_abc.setChecked(order == Config.SORT_BY_ABC);
        _btn_abc.setOnClickListener(this);
        _btn_abc.setOnTouchListener(this);

        _btn_color = (CheckButton) findViewById(R.id.unq_btn_color);
        _btn_color.setIconSources(R.drawable.icon_color_sort_checked, R.drawable.icon_color_sort);
        _btn_color.setChecked(order == Config.SORT_BY_GROUP);
        _btn_color.setOnClickListener(this);
        _btn_color.setOnTouchListener(this);

        _btn_pop = (CheckButton) findViewById(R.id.unq_btn_pop);
        _btn_pop.setIconSources(R.drawable.icon_favorite_sort_checked, R.drawable.icon_favorite_sort);
        _btn_pop.setChecked(order == Config.SORT_BY_POP);
        _btn_pop.setOnClickListener(this);
        _btn_pop.setOnTouchListener(this);

        final View content = getLayoutInflater().inflate(R.layout.list, null);
        content.setOnClickListener(this);

        final ImageButton btnDone = (ImageButton) findViewById(R.id.unq_btn_done);
        btnDone.setOnClickListener(this);
        btnDone.setOnTouchListener(this);

        // The adapter is given this same map, so the adapter and this activity share one buffer.
        _requestBuffer = new HashMap<Long, Boolean>();

        // The adapter starts without a cursor; onResume supplies the first one through
        // updateAdapter.
        _adapter = new UniqueItemsAdapter(getApplicationContext(), R.layout.unq_item, null, _listId, _requestBuffer);

        _list = (IndexableListView) findViewById(R.id.unique_lv);
        _list.setDividerHeight(0);
        _list.setCacheColorHint(0);
        _list.setOnItemClickListener(this);
        _list.setOnItemLongClickListener(this);
        _list.setFastScrollEnabled(true);
        _list.setAlwaysShowScrollEnable(true);
        _list.setAdapter(_adapter);

        _inputPanel = findViewById(R.id.input_panel);
        _inputPanel.setVisibility(View.GONE);
        _label = (CustomTextView)_inputPanel.findViewById(R.id.editor_label);

        View btnInputBack = _inputPanel.findViewById(R.id.top_back);
        btnInputBack.setOnClickListener(this);
        btnInputBack = _inputPanel.findViewById(R.id.bottom_back);
        btnInputBack.setOnClickListener(this);

        updateGroupButtons();
    }

    /**
     * Finds the group buttons by resource names btn_group_panel_0 upward and tags each with its
     * group index. Each button is stored at its reversed slot, so with 5 groups, group 0 lands in
     * slot 4 and group 4 in slot 0. Group 0 is then checked as the default.
     */
    private void updateGroupButtons() {
        final OnGroupButtonClicker onClicker = new OnGroupButtonClicker();
        _group_buttons = new CheckButton[NUM_GROUP];
        for (int i = NUM_GROUP - 1; i >= 0; --i) {
            final int id = getResources().getIdentifier("btn_group_panel_" + i, "id", getPackageName());
            final CheckButton btn = (CheckButton) _inputPanel.findViewById(id);
            btn.setOnClickListener(onClicker);
            btn.setTag(i);
            _group_buttons[groupToPosition(i)] = btn;
        }

        checkGroupButton(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cursor on every resume with the sort order currently stored.
        updateAdapter();
    }

    /**
     * Builds a fresh cursor for the stored order and passes that order both to the adapter and to
     * the list's changeScroll, so both use the same ordering.
     */
    private void updateAdapter() {
        final int order = _appManager.getPreference().getOrderUniqueList();
        final Cursor cursor = DataProxy.getInstance().getUniqueListCursor(order);
        _adapter.changeCursor(cursor, order);
        _list.changeScroll(order);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While a menu is open, a tap only closes the menu and does not toggle the row.
        if (_itemWithMenu != null) {
            hideProductMenu();
        } else {
            final UniqueProductHolder product = (UniqueProductHolder) view.getTag();

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out);
            anim.setDuration(200);
            view.startAnimation(anim);

            // Flips the checkmark, then records its new state against the product id.
            product.need_adding_marker.toggle();
            changeRequestBuffer(product.id, product.need_adding_marker.getChecked());
        }
    }

    /**
     * A key that is already present means the row was toggled back, so the entry is dropped
     * instead of flipped. If id 7 starts unchecked, one tap gives {7: true} and a second tap gives
     * {}, leaving nothing to write for it.
     */
    private void changeRequestBuffer(long key, boolean value) {
        if (_requestBuffer.containsKey(key)) {
            removeProductFromRequestBuffer(key);
        } else {
            _requestBuffer.put(key, value);
        }
    }

    private void removeProductFromRequestBuffer(long productId) {
        _requestBuffer.remove(productId);
    }

    /**
     * With pending toggles, a progress dialog is shown and the buffer is written in the
     * background. On the main thread afterwards, an analytics event for the sort order in effect
     * is logged, the buffer is cleared, the dialog is dismissed and the screen closes.
     */
    private void onDone() {
        if(!mOnDone) {
            mOnDone = true;
            if (_requestBuffer.size() > 0) {
                final CustomProgressDialog dialog = new CustomProgressDialog(this);
                dialog.show();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... args) {
                        // Writes every buffered toggle for _listId in a single call, off the main
                        // thread.
                        DataProxy.getInstance().changeProductList(_listId, _requestBuffer);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        if (_btn_abc.getChecked()) {
                            GA.dictionarySortAlphabet();
                        } else if (_btn_color.getChecked()) {
                            GA.dictionarySortColor();
                        } else {
                            GA.dictionarySortFavorite();
                        }

                        _requestBuffer.clear();
                        dialog.dismiss();
                        finish();
                    }
                }.execute();
            } else {
                // With nothing toggled, the screen closes without touching the database.
                finish();
            }
        }
    }

    /**
     * Shared runnable that lets the sort buttons schedule a reload through a Handler.
     */
    private Runnable _updateAdapter = new Runnable() {
        @Override
        public void run() {
            updateAdapter();
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final UniqueProductHolder product = (UniqueProductHolder) view.getTag();

        if (product != null) {
            // Opens the menu when none is open or another row holds it; a long press on the row
            // that already has the menu closes it.
            switchProductMenu(view, _itemWithMenu == null || !_itemWithMenu.equals(view));
        }

        // Returning true consumes the long press.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so touches fall through to the click listeners.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Every click closes any open product menu before it is handled.
        hideProductMenu();

        switch (view.getId()) {
            case R.id.top_back:
            case R.id.bottom_back:
                hideInputPanel();
                break;
            case R.id.unq_btn_abc:
                // Acts only when switching to a different order: the other two buttons are
                // unchecked, the order is saved, and the reload runs 100 ms later on a Handler
                // created on the main thread.
                if (!_btn_abc.getChecked()) {
                    _btn_abc.setChecked(true);
                    _btn_color.setChecked(false);
                    _btn_pop.setChecked(false);
                    _appManager.getPreference().setOrderUniqueList(Config.SORT_BY_ABC);
                    new Handler().postDelayed(_updateAdapter, 100);
                }
                break;
            case R.id.unq_btn_color:
                if (!_btn_color.getChecked()) {
                    _btn_color.setChecked(true);
                    _btn_abc.setChecked(false);
                    _btn_pop.setChecked(false);
                    _appManager.getPreference().setOrderUniqueList(Config.SORT_BY_GROUP);
                    new Handler().postDelayed(_updateAdapter, 100);
                }
                break;
            case R.id.unq_btn_pop:
                if (!_btn_pop.getChecked()) {
                    _btn_pop.setChecked(true);
                    _btn_color.setChecked(false);
                    _btn_abc.setChecked(false);
                    _appManager.getPreference().setOrderUniqueList(Config.SORT_BY_POP);
                    new Handler().postDelayed(_updateAdapter, 100);
                }
                break;
            case R.id.unq_btn_done:
                // The Done button is disabled so it cannot be pressed again while the write is
                // running.
                view.setEnabled(false);
                onDone();
                break;
        }
    }

    private class OnGroupButtonClicker implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag holds the group index set in updateGroupButtons. Choosing a group commits it
            // at once through onEdit.
            _userChosenGroup = (Integer) view.getTag();
            checkGroupButton(_userChosenGroup);
            onEdit();
        }
    }

    private class OnProductMenuClicker implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final UniqueProductHolder product = (UniqueProductHolder) view.getTag();

            switch (view.getId()) {
                case R.id.unq_item_btn_edit:
                    // Opens the group panel loaded with the product's name, group and id; onEdit
                    // later uses that id.
                    showInputPanel(product.name.getText(), product.group, product.id);
                    break;
                case R.id.unq_item_btn_delete:
                    // Marks the product for deletion and drops any pending toggle for it, so
                    // onDone will not write it.
                    DataProxy.getInstance().markForDeletionUniqueProduct(product.id);
                    removeProductFromRequestBuffer(product.id);

                    final Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.splash_fade_out);
                    product.need_adding_marker.setVisibility(View.INVISIBLE);

                    // On that one API level only the row's parent is animated; on all others the
                    // name is animated as well.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        ((ViewGroup) view.getParent()).startAnimation(anim);
                    } else {
                        ((ViewGroup) view.getParent()).startAnimation(anim);
                        product.name.startAnimation(anim);
                    }

                    // The reload waits for the fade-out to finish, so the row disappears only
                    // after its animation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAdapter();
                        }
                    }, anim.getDuration());
                    GA.dictionaryItemDelete();
                    break;
            }
            // Either menu action closes the menu afterwards.
            hideProductMenu();
        }
    }

    /**
     * Inserts or removes a row's inline menu. Turning it on first closes any other open menu, then
     * inflates a menu the size of the row, tags both buttons with the row's holder, widens the
     * name's right margin and adds the menu as the first child, drawn beneath the row content.
     * Turning it off acts only when a menu is open: it clears the button listeners and tags,
     * removes the menu and restores the normal margin. A null view does nothing.
     */
    private void switchProductMenu(View view, boolean needOn) {
        if (view != null) {
            final UniqueProductHolder product = (UniqueProductHolder) view.getTag();
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) product.name.getLayoutParams();

            if (needOn) {
                hideProductMenu();

                final OnProductMenuClicker listener = new OnProductMenuClicker();
                final RelativeLayout menu = (RelativeLayout) getLayoutInflater().inflate(R.layout.unique_item_menu, null);
                final View btnEdit = menu.findViewById(R.id.unq_item_btn_edit);
                btnEdit.setTag(product);
                btnEdit.setOnClickListener(listener);
                final View btnDelete = menu.findViewById(R.id.unq_item_btn_delete);
                btnDelete.setTag(product);
                btnDelete.setOnClickListener(listener);

                menu.setLayoutParams(new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight()));

                params.setMargins(params.leftMargin, params.topMargin, getResources().getDimensionPixelSize(R.dimen.unq_list_item_right_margin_menu_mode), params.bottomMargin);
                product.name.setLayoutParams(params);

                ((ViewGroup) view).addView(menu, 0);
                _itemWithMenu = view;
                return;
            }

            if (_itemWithMenu != null) {
                // The menu is looked up by id inside the row that holds it, and every caller
                // passes that same row as view.
                final RelativeLayout menu = (RelativeLayout) _itemWithMenu.findViewById(R.id.unq_item_menu);

                final View btnEdit = menu.findViewById(R.id.unq_item_btn_edit);
                btnEdit.setOnClickListener(null);
                btnEdit.setTag(null);

                final View btnDel = menu.findViewById(R.id.unq_item_btn_delete);
                btnDel.setOnClickListener(null);
                btnDel.setTag(null);

                ((ViewGroup) view).removeView(menu);

                _itemWithMenu = null;

                params.setMargins(params.leftMargin, params.topMargin, getResources().getDimensionPixelSize(R.dimen.unq_list_item_right_margin), params.bottomMargin);
                product.name.setLayoutParams(params);
            }
        }
    }

    private void hideProductMenu() {
        switchProductMenu(_itemWithMenu, false);
    }

    /**
     * Converts the checked slot back to a group, so with 5 groups slot 1 gives group 3. It then
     * saves that group for _productId, reloads the list and closes the panel.
     */
    private void onEdit() {
        final int group = positionToGroup(_checkedPosition);

        GA.dictionaryItemEditColor();
        DataProxy.getInstance().changeUniqueProductGroup(_productId, group);
        updateAdapter();
        hideInputPanel();
    }

    protected void showInputPanel(CharSequence product, int group, long productId) {
        _userChosenGroup = group;
        _productId = productId;
        _label.setText(product);
        checkGroupButton(_userChosenGroup);
        _inputPanel.setVisibility(View.VISIBLE);
    }

    private void hideInputPanel() {
        _inputPanel.setVisibility(View.GONE);
    }

    /**
     * Unchecks the previously checked button, if any, and checks the one for this group. If that
     * group is already checked, nothing happens.
     */
    private void checkGroupButton(int group) {
        final int position = groupToPosition(group);

        if (position != _checkedPosition) {
            if (_checkedPosition != -1) {
                _group_buttons[_checkedPosition].setChecked(false);
            }
            _group_buttons[position].setChecked(true);
            _checkedPosition = position;
        }
    }

    /**
     * Reverses the index as NUM_GROUP - group - 1. positionToGroup uses the same formula, so each
     * undoes the other.
     */
    private int groupToPosition(int group) {
        return NUM_GROUP - group - 1;
    }

    private int positionToGroup(int position) {
        return NUM_GROUP - position - 1;
    }

    @Override
    public void finish() {
        // Every exit path goes through here, onDone included, so the caller always gets
        // ACT_RES_CODE_LIST_EDITOR_CLOSE.
        setResult(Config.ACT_RES_CODE_LIST_EDITOR_CLOSE);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The cursor last handed to the adapter is closed with the screen.
        if (_adapter.getCursor() != null)
            _adapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the group panel; otherwise it behaves like Done.
        if (_inputPanel.getVisibility() == View.VISIBLE) {
            hideInputPanel();
        } else {
            onDone();
        }
    }
}
