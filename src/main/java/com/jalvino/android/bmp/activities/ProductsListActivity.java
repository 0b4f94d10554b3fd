/*
 * Runs the main shopping-list screen. It shows a swipeable pager of list fragments backed by a
 * lists cursor, a slide-in input panel for adding or editing products, two popup menus, an event
 * banner button and an optional ad banner. onCreate builds the pager, the panel and the menus, and
 * registers four broadcast receivers that onDestroy unregisters; the sync, login, banner and
 * pro-upgrade broadcasts update shared flags and views. Text typed in the panel drives the hints
 * and the checked colour group through onTextChanged, and onDone writes the product through
 * DataProxy and then refreshes the current fragment. The current list id is saved to preferences
 * whenever the page changes, a list is deleted or a default list is created, and ad visibility
 * follows the JSON that an asynchronous status task delivers to taskHandler.
 */
package com.jalvino.android.bmp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvino.android.bmp.adapters.ListPagerAdapter;
import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataBanners;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.holders.Banner;
import com.jalvino.android.bmp.holders.Response;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.BannerManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.SyncVisualisator;
import com.jalvino.android.bmp.tasks.GetAdvertisingStatusTask;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.android.bmp.utils.Record;
import com.jalvino.android.bmp.widgets.BounceBackViewPager;
import com.jalvino.android.bmp.widgets.CheckButton;
import com.jalvino.android.bmp.widgets.CustomEditText;
import com.jalvino.android.bmp.widgets.CustomProgressDialog;
import com.jalvino.android.bmp.widgets.Hinter;
import com.jalvino.android.bmp.widgets.ListsIndicator;
import com.jalvino.android.bmp.widgets.MenuItem;
import com.jalvino.android.bmp.widgets.SharingDialog;
import com.jalvino.bmap.pro.R;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ProductsListActivity extends FragmentActivity implements
        TextView.OnEditorActionListener, TextWatcher, View.OnClickListener, ITaskHandler,
        Hinter.OnSelectedHintListener {

    /**
     * Separator between a product name and its amount; text that already contains it empties the
     * hint query and disables the add-amount button. The long form is what the add-amount button
     * and a picked hint append, so "Milk" becomes "Milk : ".
     */
    private static final String SHORT_PRODUCT_SEPARATOR = ":";
    private static final String LONG_PRODUCT_SEPARATOR = " : ";
    /**
     * Number of colour groups, taken from the background array. The group buttons are stored in
     * reverse order, so group i sits at index NUM_GROUP - 1 - i.
     */
    private static final int NUM_GROUP = Config.GROUPS_UNQ_BACKGROUNDS.length;
    /**
     * Values of _mode; hideInputPanel resets it to 0, which means the input panel is closed and
     * text events belong to neither mode.
     */
    protected static final int MODE_ADD_PRODUCT = 1;
    protected static final int MODE_EDIT_PRODUCT = 2;

    private LinearLayout _listMenu;
    private LinearLayout _settingsMenu;
    private AppManager _appManager;
    /**
     * Set when a login-status broadcast reports an unregistered account. Together with
     * listsCountIsChanged it makes onResume show the swipe toast once, after which both flags are
     * cleared.
     */
    private boolean checkIfListsCountChanged = false;
    /**
     * Set by onSynced when a sync takes the number of lists from under two to more than one.
     */
    private boolean listsCountIsChanged = false;
    /**
     * Set after a login so that the next sync result moves the pager back to the current list even
     * if the list count did not change.
     */
    private boolean updateAdapterAfterLogin = false;
    /**
     * Pro flag, re-read by startProEvent. It gates the new list, invite, send and duplicate
     * actions, and decides whether the lite-mode dialog exists.
     */
    private boolean _isFullMode = Config.APP_IS_PRO();

    private ListsIndicator _listsIndicator;
    private View _inputPanel;
    private CustomEditText _editView;
    private int _mode;
    private ListPagerAdapter _listPagerAdapter;
    private BounceBackViewPager _viewPager;
    private CheckButton _btnAddAmount;
    /**
     * Group the user last picked with a colour button, or the group the panel was opened with. It
     * is checked again whenever the typed text matches no known product.
     */
    private int _userChosenGroup;
    private CheckButton[] _group_buttons;
    /**
     * Index into _group_buttons of the currently checked button; it stays -1 until the first
     * checkGroupButton call.
     */
    private int _checkedPosition = -1;
    /**
     * Built only in lite mode and stays null in pro mode; showLiteModeDialog checks for null
     * before showing it.
     */
    private AlertDialog _liteModeDialog;
    private MenuItem _newListSMItem;
    private MenuItem _aboutProSMItem;
    private MenuItem _inviteLMItem;
    private MenuItem _sendLMItem;
    private MenuItem _dublicateLMItem;
    private MenuItem _clearListLMItem;
    /**
     * True after a hint was picked, so the next add is reported to analytics as autocomplete
     * instead of manual entry.
     */
    private boolean _selectedHint = false;
    private Hinter _hinter;
    /**
     * Captured by showInputPanel for onDone. The target list is fixed when the panel opens, not
     * when Done is pressed, so swiping while the panel is open does not change where products go.
     */
    private long _listId;
    private long _productId;
    private String _productName;
    /**
     * True when the editor is empty or already holds the ':' separator; clicks on the add-amount
     * button are then ignored.
     */
    private boolean _isDisabledAmount;
    private View _eventButton;
    private TextView _eventName;

    /**
     * Created lazily. Null means no ad is shown, and showAdMob relies on this to avoid adding a
     * second ad view.
     */
    private AdView _admob;
    private ViewGroup adContent;

    /**
     * Pro-upgrade broadcast: it re-reads the pro flag and requests the advertising status again,
     * so the ad state is reloaded for the new mode.
     */
    private final BroadcastReceiver startProEvent = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            _isFullMode = Config.APP_IS_PRO();
            loadAdvStatus();
        }
    };

    /**
     * Sync-finished broadcast: it refreshes the lists cursor and, when the page count changed or a
     * login just happened, jumps back to the stored current list.
     */
    private BroadcastReceiver onSynced = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The count is taken before updateCursor refreshes the adapter, so that a change can
            // be detected afterwards.
            int itemsCountBefore = _listPagerAdapter.getCount();
            // Also creates and saves a default list if the sync left none.
            long currentListId = initCurrentList();
            updateCursor();
            if (itemsCountBefore != _listPagerAdapter.getCount() || updateAdapterAfterLogin) {
                updateAdapterAfterLogin = false;
                _viewPager.setCurrentItem(_listPagerAdapter.getItemPositionById(currentListId));
                // Growing from zero or one list to several is what arms the swipe-hint toast in
                // onResume; shrinking or staying above one does not.
                if (itemsCountBefore < 2 && _listPagerAdapter.getCount() > 1) {
                    listsCountIsChanged = true;
                }
            }
        }
    };

    /**
     * Account-status broadcast: a logout arms the swipe-toast check, and a login makes the next
     * sync re-position the pager.
     */
    private final BroadcastReceiver onLoginStatusChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!_appManager.getPreference().getIsRegistered()) {
                checkIfListsCountChanged = true;
            } else {
                updateAdapterAfterLogin = true;
            }

        }
    };

    /**
     * The event broadcast carries a Banner. Its title is shown, and the banner is stored as the
     * button tag for onClick to read on close or show.
     */
    private BroadcastReceiver showEventButton = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Banner banner = (Banner) intent.getSerializableExtra(Config.INTENT_EXTRA_KEY_BANNER);
            Logger.d("ProductsListActivity.showEventButton() banner id =", banner.id);
            _eventName.setText(banner.title);
            _eventButton.setVisibility(View.VISIBLE);
            _eventButton.setTag(banner);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the layout inflated below uses it.
        setTheme(R.style.Theme_BmpActivity);
        super.onCreate(savedInstanceState);

        Logger.d("ProductsListActivity.onCreate()");

        _appManager = AppManager.instance;
        setContentView(R.layout.main);

        // The menus and the lite dialog come first; they only look up views and read _isFullMode.
        createMenu();
        createLiteModeDialog();

        // initCurrentList runs before the position lookup, so a list always exists and the stored
        // id can be found. For example, with no lists a new one is created and saved, and then its
        // position is looked up.
        _listPagerAdapter = new ListPagerAdapter(getApplicationContext(),
                getSupportFragmentManager(), DataProxy.getInstance()
                        .getListsCursor());
        int position = _listPagerAdapter.getItemPositionById(initCurrentList());

        _viewPager = ((BounceBackViewPager) findViewById(R.id.list_pager));
        // Keeps one page on each side alive, so the neighbouring list fragments stay created while
        // swiping.
        _viewPager.setOffscreenPageLimit(1);
        _viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.gap_between_lists));
        // The listener is attached before the adapter and current item are set, so page selections
        // save the current list id.
        _viewPager.setOnPageChangeListener(new PageChangeListener());
        _viewPager.setAdapter(_listPagerAdapter);
        _viewPager.setCurrentItem(position);

        _listsIndicator = (ListsIndicator) findViewById(R.id.lists_indicator);

        _eventButton = findViewById(R.id.show_button);
        _eventButton.setOnClickListener(this);
        _eventButton.setVisibility(View.GONE);
        _eventName = (TextView) findViewById(R.id.event_text);

        View close = _eventButton.findViewById(R.id.btn_close);
        close.setOnClickListener(this);

        _inputPanel = findViewById(R.id.input_panel);
        _inputPanel.setVisibility(View.GONE);
        _editView = (CustomEditText) _inputPanel.findViewById(R.id.editor_et);
        // On Kindle the keyboard shows no Done action; typing is then finished with Enter, which
        // onEditorAction treats as Done.
        _editView.setImeOptions(AppManager.instance.getPreference().isKindle() ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE);
        _editView.setOnEditorActionListener(this);
        _editView.addTextChangedListener(this);
        // Back pressed while the field has focus closes the panel and consumes the event, so the
        // activity does not finish.
        _editView.setOnBackButtonListener(new CustomEditText.IOnBackButtonListener() {

            @Override
            public boolean OnEditTextBackButton() {
                hideInputPanel();
                return true;
            }
        });
        _hinter = (Hinter) _inputPanel.findViewById(R.id.hinter);
        _hinter.setOnClickListener(this);
        _hinter.setOnSelectedHintListener(this);
        // The hint buttons use the same per-group backgrounds as the group colours, so a hint
        // shows its product's colour.
        _hinter.setButtonsBG(Config.GROUPS_HINTS_BACKGROUNDS);
        // Taps on the top area outside the editor close the panel through onClick.
        View topPanel = _inputPanel.findViewById(R.id.top_back);
        topPanel.setOnClickListener(this);
        _btnAddAmount = (CheckButton) _inputPanel
                .findViewById(R.id.editor_btn_add_amount);
        _btnAddAmount.setOnClickListener(this);

        adContent = (ViewGroup) findViewById(R.id.ad_content);
        // Needs _inputPanel, so it must run after the panel lookups above.
        updateGroupButtons();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Reports the screen as "width x height" plus density to analytics, for example
        // "1080x1920" and "480".
        GA.screenInfo(displayMetrics.widthPixels + "x"
                + displayMetrics.heightPixels,
                String.valueOf(displayMetrics.densityDpi));

        // Each of the four receivers is unregistered in onDestroy, which ties them to this
        // activity's lifetime.
        registerReceiver(onSynced, new IntentFilter(
                Config.INTENT_ACTION_SYNC_FINISHED));
        registerReceiver(onLoginStatusChanged, new IntentFilter(
                Config.INTENT_ACTION_ACCOUNT_STATUS_CHANGED));
        registerReceiver(showEventButton, new IntentFilter(
                Config.INTENT_ACTION_SHOW_EVENT_BUTTON));

        registerReceiver(startProEvent, new IntentFilter(
                Config.INTENT_ACTION_START_PRO_EVENT));

        // A used-day count of zero opens the help screen on top of this one on first run.
        if (AppManager.instance.getPreference().getUsedDay() == 0) {
            Intent intent = new Intent(this, HelpsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        Logger.d("ProductsListActivity.onCreate", displayMetrics.toString());
        Logger.d("ProductsListActivity.onCreate app is paid =", Config.APP_IS_PRO());
        Logger.d("ProductsListActivity.onCreate app package name =", getPackageName());
    }

    /**
     * Builds the lite-mode upsell dialog once, with no title; showLiteModeDialog sets the title
     * for each action. Positive opens the about-pro screen and negative only closes the dialog.
     */
    private void createLiteModeDialog() {
        if (!_isFullMode) {
            OnLiteModeDialogClicker dialogClicker = new OnLiteModeDialogClicker();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.lite_dialog_message);
            dialogBuilder.setPositiveButton(R.string.lite_dialog_details, dialogClicker);
            dialogBuilder.setNegativeButton(R.string.lite_dialog_close, dialogClicker);
            _liteModeDialog = dialogBuilder.create();
        }
    }

    /**
     * Wires the settings-menu and list-menu items to their two click handlers. Items whose enabled
     * state depends on mode or counts are kept in fields for showSettingsMenu and showListMenu.
     */
    private void createMenu() {
        _settingsMenu = (LinearLayout) findViewById(R.id.settings_menu);
        OnSettingsMenuClicker smClicker = new OnSettingsMenuClicker();
        MenuItem accountItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_account);
        accountItem.setOnClickListener(smClicker);
        MenuItem feedbackItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_feedback);
        feedbackItem.setOnClickListener(smClicker);
        _newListSMItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_new_list);
        _newListSMItem.setOnClickListener(smClicker);
        MenuItem settingsItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_settings);
        settingsItem.setOnClickListener(smClicker);
        MenuItem helpItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_help);
        helpItem.setOnClickListener(smClicker);
        _aboutProSMItem = (MenuItem) _settingsMenu.findViewById(R.id.sm_about_pro);
        _aboutProSMItem.setOnClickListener(smClicker);

        _listMenu = (LinearLayout) findViewById(R.id.list_menu);
        OnListMenuClicker lmClicker = new OnListMenuClicker();
        MenuItem renameItem = (MenuItem) _listMenu.findViewById(R.id.lm_rename);
        renameItem.setOnClickListener(lmClicker);
        _inviteLMItem = (MenuItem) _listMenu.findViewById(R.id.lm_invite);
        _inviteLMItem.setOnClickListener(lmClicker);
        _sendLMItem = (MenuItem) _listMenu.findViewById(R.id.lm_send);
        _sendLMItem.setOnClickListener(lmClicker);
        MenuItem deleteItem = (MenuItem) _listMenu.findViewById(R.id.lm_delete);
        deleteItem.setOnClickListener(lmClicker);
        _dublicateLMItem = (MenuItem) _listMenu.findViewById(R.id.lm_duplicate);
        _dublicateLMItem.setOnClickListener(lmClicker);
        _clearListLMItem = (MenuItem) _listMenu.findViewById(R.id.lm_clear_purchased_products);
        _clearListLMItem.setOnClickListener(lmClicker);
    }

    /**
     * Finds the buttons by resource name btn_group_panel_0 upward and stores them reversed; with
     * five groups, button 0 goes to index 4 and button 4 to index 0. Each button's tag holds its
     * group number, which OnGroupButtonClicker reads back. Ends with group 0 checked.
     */
    private void updateGroupButtons() {
        OnGroupButtonClicker onClicker = new OnGroupButtonClicker();
        _group_buttons = new CheckButton[NUM_GROUP];
        for (int i = NUM_GROUP - 1, id; i >= 0; i--) {
            id = getResources().getIdentifier("btn_group_panel_" + i, "id", getPackageName());
            CheckButton btn = (CheckButton) _inputPanel.findViewById(id);
            btn.setOnClickListener(onClicker);
            btn.setTag(i);
            _group_buttons[groupToPosition(i)] = btn;
        }
        checkGroupButton(0);
    }

    /**
     * Returns the stored current list id. If that id is negative or no lists exist, it creates a
     * new list and saves its id as current.
     */
    private long initCurrentList() {
        long result = _appManager.getPreference().getCurrentListId();
        int numLists = DataProxy.getInstance().getNumLists();
        if (result < 0 || numLists == 0) {
            result = DataProxy.getInstance().createNewList(false);
            saveCurrentListId(result);
        }
        return result;
    }

    private void saveCurrentListId(long listId) {
        _appManager.getPreference().setCurrentListId(listId);
    }

    /**
     * Ad status is requested on every start, one second after the start.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadAdvStatus();
    }

    /**
     * Posts GetAdvertisingStatusTask to this thread's looper after 1000 ms. The task gets this
     * activity as its handler, so the result comes back through taskHandler.
     */
    private void loadAdvStatus() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                GetAdvertisingStatusTask task = new GetAdvertisingStatusTask(
                        ProductsListActivity.this);
                task.execute();
            }
        }, 1000);
    }

    /**
     * Refreshes the cursor first, so that a list id passed in the launching intent can be found by
     * position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateCursor();
        // -1 means no list was requested. The same intent is read again on every resume, so the
        // pager returns to that list each time.
        long listId = getIntent().getLongExtra(Config.INTENT_EXTRA_KEY_LIST_ID, -1);
        if (listId > -1) {
            _viewPager.setCurrentItem(_listPagerAdapter.getItemPositionById(listId), true);
        }
        AppManager.instance.setActivityVisible(true);

        // The toast needs both a logout and a later growth of the lists from under two to several,
        // and it is shown only if the user is registered by now. The flags are cleared in either
        // case.
        if (checkIfListsCountChanged && listsCountIsChanged) {
            if (_appManager.getPreference().getIsRegistered()) {
                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.toast_swipe_message),
                        Toast.LENGTH_LONG).show();
            }
            checkIfListsCountChanged = false;
            listsCountIsChanged = false;
        }
        if (AppManager.instance.getPreference().getFreezeStatusDisplay())
            // flag for screen will not be switched off
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume, so AppManager knows whether this screen is in front.
        AppManager.instance.setActivityVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Unregisters the receivers registered in onCreate and releases the ad view before the base
     * class is destroyed.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(onSynced);
        unregisterReceiver(onLoginStatusChanged);
        unregisterReceiver(showEventButton);
        unregisterReceiver(startProEvent);
        _appManager.appExit();
        hideAdMob();
        super.onDestroy();
    }

    /**
     * Each options-menu preparation toggles the custom settings popup.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        changeSettingsMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null event means an IME action such as Done, and an Enter key-down is handled the same
     * way. Returning true in add mode consumes the action so the keyboard stays for the next
     * product; in edit mode false leaves it unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId,
            KeyEvent event) {
        if (event == null) {
            onDone();
            return (_mode == MODE_ADD_PRODUCT);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    onDone();
                    return (_mode == MODE_ADD_PRODUCT);
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Recomputes hints, the checked group and the amount button on every change. Empty text resets
     * to group 0, and text with a comma leaves the group as it is. Otherwise, in add mode
     * changeHinter looks at the whole text, and in edit mode the stored group of the name is used;
     * when neither finds a group, the user's chosen group is checked again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = _editView.getText().toString();
        if (text.equals("")) {
            if (_mode == MODE_ADD_PRODUCT)
                changeHinter("");
            checkGroupButton(0);
        } else {
            if (!text.contains(",")) {
                // For "Milk : 2" this gives "Milk " with its trailing space kept; it is used only
                // in the edit-mode lookup.
                String name = text.split(SHORT_PRODUCT_SEPARATOR)[0];
                int group;
                if (_mode == MODE_ADD_PRODUCT)
                    // при добавлении продукта нужно вывести подсказки
                    group = changeHinter(text);
                else
                    group = DataProxy.getInstance().getProductGroupByName(name);
                if (group > -1) {
                    // если продукт есть в базе или введен в окно подсказок
                    checkGroupButton(group);
                } else {
                    checkGroupButton(_userChosenGroup);
                }
            }
        }
        actualizationAddAmountButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Puts "name : " in the editor with the cursor at the end and replaces the hint data with a
     * new Record. setText fires onTextChanged, which may check _userChosenGroup, so the product's
     * own group is checked only afterwards to win.
     */
    @Override
    public void onSelectedHint(CharSequence hintName, int groupId) {
        String productString = hintName + LONG_PRODUCT_SEPARATOR;
        _editView.setText(productString);
        _editView.setSelection(productString.length());
        _hinter.setData(new Record<>(0));
        checkGroupButton(DataProxy.getInstance().getProductGroupByName(hintName.toString()));
        _selectedHint = true;
    }

    /**
     * Moves the checked mark to the button for the given group and does nothing if it is already
     * checked. The group must be in 0..NUM_GROUP-1 to map to a button.
     */
    private void checkGroupButton(int group) {
        int position = groupToPosition(group);
        if (position != _checkedPosition) {
            if (_checkedPosition != -1)
                _group_buttons[_checkedPosition].setChecked(false);
            _group_buttons[position].setChecked(true);
            _checkedPosition = position;
        }
    }

    /**
     * Group and position mirror each other, so both conversions use the same formula; with five
     * groups, group 0 maps to position 4 and group 4 to position 0.
     */
    private int groupToPosition(int group) {
        return (NUM_GROUP - group - 1);
    }

    private int positionToGroup(int position) {
        return (NUM_GROUP - position - 1);
    }

    /**
     * Loads the hint products for the text into the hinter and returns the group of an exact
     * single match, else -1. For example, "Milk" with the single hint 3 -> "Milk" returns 3, while
     * "Mil" or two hints return -1; the record key is taken as the group. A null record leaves the
     * hinter as it was.
     */
    private int changeHinter(String text) {
        Record<String> list = DataProxy.getInstance().getProductsForHinter(
                validateHintText(text));
        if (list != null)
            _hinter.setData(list);
        return (list != null && list.size() == 1 && text.equals(list.valueAt(0))) ? list
                .keyAt(0) : -1;
    }

    /**
     * Text with ':' already has an amount, so the query becomes empty; otherwise only surrounding
     * spaces are removed.
     */
    private String validateHintText(String text) {
        return (text.contains(SHORT_PRODUCT_SEPARATOR)) ? "" : text.trim();
    }

    /**
     * The button shows checked exactly when adding an amount is not allowed.
     */
    private void actualizationAddAmountButton() {
        String text = _editView.getText().toString();
        _isDisabledAmount = (text.length() == 0 || text
                .contains(SHORT_PRODUCT_SEPARATOR));
        _btnAddAmount.setChecked(_isDisabledAmount);
    }

    /**
     * The group comes from the checked button, not from _userChosenGroup. In add mode, empty text
     * closes the panel, and other text is added to the list captured when the panel opened, then
     * the editor is cleared and the panel stays open. In edit mode the product is renamed and
     * regrouped and the panel closes, while empty text leaves the panel open.
     */
    private void onDone() {
        String name = _editView.getText().toString().trim();
        int group = positionToGroup(_checkedPosition);
        if (name.isEmpty()) {
            if (_mode == MODE_ADD_PRODUCT)
                hideInputPanel();
        } else {
            switch (_mode) {
                case MODE_ADD_PRODUCT:
                    // The raw text goes to DataProxy as typed, commas and ':' amounts included.
                    DataProxy.getInstance().addProducts(name, _listId, group);
                    _editView.setText("");
                    // The next product starts from group 0 again unless a hint or the user picks
                    // another.
                    _userChosenGroup = 0;
                    if (_selectedHint)
                        GA.itemsAddAutocomplete();
                    else
                        GA.itemsAddManually();
                    _selectedHint = false;
                    getCurrentFragment().updateAdapter();
                    // Returning here skips hideInputPanel, so the panel stays open for the next
                    // entry.
                    return;
                case MODE_EDIT_PRODUCT:
                    if (!name.equals(_productName))
                        GA.itemsEditName();
                    DataProxy.getInstance().changeProduct(_productId, name, group);
                    getCurrentFragment().updateAdapter();
                // Edit mode falls through to this break and then reaches hideInputPanel below.
                default:
                    break;
            }
            hideInputPanel();
        }
    }

    /**
     * Opens the panel and captures mode, list, group and product for onDone. _mode is set before
     * setText, so the onTextChanged it fires computes hints for the right mode; the
     * checkGroupButton call afterwards then restores the given group.
     */
    protected void showInputPanel(int mode, String product, int group, long productId) {
        _mode = mode;
        _listId = getCurrentFragment().getListId();
        _userChosenGroup = group;
        _productId = productId;
        _productName = product;
        _editView.setText(product);
        _editView.setSelection(_editView.getText().length());
        actualizationAddAmountButton();
        checkGroupButton(_userChosenGroup);
        _editView.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
        _inputPanel.setVisibility(View.VISIBLE);
    }

    /**
     * In add mode, unfinished text and its group are handed to the current fragment before
     * closing. Resetting _mode to 0 makes later text events belong to neither mode.
     */
    private void hideInputPanel() {
        if (_mode == MODE_ADD_PRODUCT)
            getCurrentFragment().saveNewProductCash(_editView.getText().toString().trim(),
                    positionToGroup(_checkedPosition));
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(_editView.getWindowToken(), 0);
        _inputPanel.setVisibility(View.GONE);
        _mode = 0;
    }

    /**
     * Works only below MAX_LISTS_COUNT. The cursor is refreshed before moving, so the adapter
     * already has the new list when its position is looked up.
     */
    public void handleNewListAdded() {
        if (DataProxy.getInstance().getNumLists() < Config.MAX_LISTS_COUNT) {
            long listId = DataProxy.getInstance().createNewList(true);
            updateCursor();
            moveToList(listId);
        }
    }

    private void moveToList(long listId) {
        try {
            _viewPager
                    .setCurrentItem(_listPagerAdapter.getPositionByListId(listId), true);
        } catch (NullPointerException e) {
        }

    }

    private void moveToLastList() {
        try {
            _viewPager.setCurrentItem(_listPagerAdapter.getCount() - 1, true);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Reloads the adapter's cursor and resizes the page indicator to the new page count; it runs
     * after every list add, delete, clone and sync.
     */
    private void updateCursor() {
        _listPagerAdapter.refresh();
        _listsIndicator.setSectionsCount(_listPagerAdapter.getCount());
    }

    /**
     * Marks the current list for deletion, passing whether the pager has a single child view and
     * the registration status, then shows the previous page and saves its id. At position 0 the
     * target is -1, which ViewPager clamps to the first page.
     */
    public void handleDeleting(View v) {
        boolean isLastList = (_viewPager.getChildCount() == 1);
        int currentPosition = _viewPager.getCurrentItem();

        long deleteListId = _listPagerAdapter.getInternalId(currentPosition);

        DataProxy.getInstance().markForDeletionList(deleteListId, isLastList,
                _appManager.getPreference().getIsRegistered());
        updateCursor();

        _viewPager.setCurrentItem(currentPosition - 1, false);
        saveCurrentListId(_listPagerAdapter.getInternalId(_viewPager
                .getCurrentItem()));
        // Notifies receivers of the title-update action after the current list changed.
        sendBroadcast(new Intent(Config.INTENT_ACTION_UPDATE_TITLE));
    }

    /**
     * Duplicates the current list on a background thread behind a progress dialog, only below the
     * list limit. An adapter id of -1 is replaced by 1 only when exactly one list exists;
     * otherwise the clone is abandoned. The new cursor is applied on the UI thread.
     */
    public void handleCloning() {
        if (DataProxy.getInstance().getNumLists() < Config.MAX_LISTS_COUNT) {
            final CustomProgressDialog pd = new CustomProgressDialog(this);
            pd.show();
            // The pager and its adapter are read here, on the UI thread that changes them.
            final long currentListId = _listPagerAdapter.getInternalId(_viewPager.getCurrentItem());
            final int listCount = _listPagerAdapter.getCount();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        long listId = currentListId;
                        Logger.d("ProductListActivity.handleCloning() listId =", listId);
                        if (listId == -1) {
                            if (listCount != 1) {
                                pd.dismiss();
                                return;
                            }
                            listId = 1;
                        }
                        final long newListId = DataProxy.getInstance().cloneList(listId);
                        pd.dismiss();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _listPagerAdapter.changeCursor(DataProxy.getInstance()
                                        .getListsCursor());
                                // Posting defers the move until after this runnable has finished,
                                // so the position lookup sees the new cursor and updateCursor has
                                // already run.
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        _viewPager.setCurrentItem(_listPagerAdapter
                                                .getItemPositionById(newListId), true);
                                    }
                                });

                                updateCursor();
                            }
                        });
                        sendBroadcast(new Intent(Config.INTENT_ACTION_UPDATE_TITLE));
                    } catch (Exception e) {
                        Logger.d("ProductListActivity.handleCloning() exception =", e.toString());
                        Logger.d("ProductListActivity.handleCloning() exception =", e.getStackTrace());
                        pd.dismiss();
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Back first closes the input panel. Otherwise the fragment may consume it by hiding its
     * panels, and the activity finishes only if isHideKnowPanels returns false or there is no
     * fragment.
     */
    @Override
    public void onBackPressed() {
        if (_inputPanel.getVisibility() == View.VISIBLE)
            hideInputPanel();
        else {
            ProductsListFragment fragment = getCurrentFragment();
            if (fragment == null || !fragment.isHideKnowPanels()) {
                finish();
            }
        }
    }

    /**
     * Gets the fragment for the current page through the adapter; an IllegalStateException yields
     * null, which onBackPressed and onPageSelected check.
     */
    private ProductsListFragment getCurrentFragment() {
        ProductsListFragment fragment = null;
        try {
            fragment = (ProductsListFragment) _listPagerAdapter.instantiateItem(
                    _viewPager, _viewPager.getCurrentItem());
        } catch (IllegalStateException e) {
        }
        return fragment;
    }

    public int getListPosition(long listId) {
        return _listPagerAdapter.getPositionByListId(listId);
    }

    /**
     * A tapped colour button becomes both the user's chosen group and the checked button; in edit
     * mode it is also reported as a colour edit.
     */
    private class OnGroupButtonClicker implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            _userChosenGroup = (Integer) v.getTag();
            checkGroupButton(_userChosenGroup);
            if (_mode == MODE_EDIT_PRODUCT)
                GA.itemsEditColor();
        }
    }

    /**
     * The banner tag is read on every click. The banner cases can only be reached after
     * showEventButton has made the button visible and set the tag.
     */
    @Override
    public void onClick(View v) {
        Banner banner = (Banner) _eventButton.getTag();
        switch (v.getId()) {
            case R.id.btn_close:
                _eventButton.setVisibility(View.GONE);
                // Closing records the banner as shown through DataBanners, while the show case
                // opens it through BannerManager.
                DataBanners.getInstance().changeBannerConfigAfterShow(banner.id);
                break;
            case R.id.show_button:
                _eventButton.setVisibility(View.GONE);
                BannerManager.showBanner(this, banner);
                break;
            case R.id.top_back:
            case R.id.hinter:
                hideInputPanel();
                break;
            case R.id.editor_btn_add_amount:
                // For example, "Milk" becomes "Milk : " with the cursor at the end. The click does
                // nothing when the text is empty or already contains ':'.
                if (!_isDisabledAmount) {
                    String text = _editView.getText().toString() + LONG_PRODUCT_SEPARATOR;
                    _editView.setText(text);
                    _editView.setSelection(text.length());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the advertising-status task id is handled, and only a response with an OK code is
     * parsed.
     */
    @Override
    public void taskHandler(int taskId, Object res) {
        Response respons = (Response) res;
        int code = respons.code;
        switch (taskId) {
            // advertising status request
            case Config.TASK_CODE_GET_ADV_STATUS:
                if (code == Config.CODE_OK) {
                    parseAdvStatus(respons.text);
                }
                break;
        }
    }

    /**
     * Expects JSON such as {"enabled":true,"type":"admob"}. Enabled with type admob shows the ad,
     * enabled with any other type leaves the current state, and disabled hides it. Text that fails
     * to parse changes nothing.
     */
    private void parseAdvStatus(String text) {
        try {
            JsonObject root = JsonObject.readFrom(text);
            boolean enabled = root.get("enabled").asBoolean();
            if (enabled) {
                boolean isAdMob = "admob".equals(root.get("type").asString());
                if (isAdMob)
                    showAdMob();
            } else {
                hideAdMob();
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Creates the smart-banner ad once, loads a request and adds it to the container. Further
     * calls return early while the view exists.
     */
    private void showAdMob() {
        if (_admob != null)
            return;
        _admob = new AdView(this);
        _admob.setAdSize(AdSize.SMART_BANNER);
        _admob.setAdUnitId(getString(R.string.admob_id));
        _admob.loadAd(new AdRequest.Builder().build());
        adContent.addView(_admob);
        adContent.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the container and destroys the ad view, then nulls the field so showAdMob can create a
     * fresh one. With no ad, only the container is hidden.
     */
    private void hideAdMob() {
        adContent.setVisibility(View.GONE);

        if (_admob != null) {
            adContent.removeView(_admob);
            _admob.destroy();
            _admob = null;
        }
    }

    /**
     * Settings-menu handler: each click disables the item for one second against repeated taps and
     * fades it. The action runs after the animation's duration and closes both popups first; the
     * item's text becomes the lite-dialog title.
     */
    private class OnSettingsMenuClicker implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Activity activity = ProductsListActivity.this;
            view.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            }, 1000);
            final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.alpha_out_less);
            view.startAnimation(anim);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hidePanels();
                    CharSequence title = ((MenuItem) view).getText();
                    switch (view.getId()) {
                        case R.id.sm_account:
                            // Pro mode opens the full account screen and lite mode the lite one,
                            // both with the zoom transition.
                            startActivity(new Intent(activity,
                                    _isFullMode ? AccountActivity.class : AccountLiteActivity.class));
                            activity.overridePendingTransition(R.anim.zoom_enter, 0);
                            break;
                        case R.id.sm_new_list:
                            // In pro mode analytics also gets the new total; in lite mode the
                            // upsell dialog is shown instead.
                            if (_isFullMode) {
                                handleNewListAdded();
                                GA.listsNew();
                                GA.listsQuantity(String.valueOf(DataProxy.getInstance().getNumLists()));
                            } else {
                                GA.proOpenNewList();
                                showLiteModeDialog(title);
                            }
                            break;
                        case R.id.sm_feedback:
                            GA.feedback("list_menu");
                            AppManager.instance.sendFeedback(activity);
                            break;
                        case R.id.sm_settings:
                            GA.settingsOpen();
                            startActivity(new Intent(activity, UserSettingsActivity.class));
                            activity.overridePendingTransition(R.anim.zoom_enter, 0);
                            break;
                        case R.id.sm_help:
                            GA.help("list_menu");
                            startActivity(new Intent(activity, HelpsActivity.class));
                            activity.overridePendingTransition(R.anim.zoom_enter, 0);
                            break;
                        case R.id.sm_about_pro:
                            GA.proOpenAbout();
                            showAboutFullVersion();
                            break;
                    }
                }
            }, anim.getDuration());
        }

    }

    /**
     * List-menu handler with the same one-second click guard and delayed action as the settings
     * menu; each action works on the current page's fragment.
     */
    private class OnListMenuClicker implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final ProductsListActivity activity = ProductsListActivity.this;
            view.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            }, 1000);
            final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.alpha_out_less);
            view.startAnimation(anim);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hidePanels();
                    CharSequence title = ((MenuItem) view).getText();
                    switch (view.getId()) {
                        case R.id.lm_rename:
                            getCurrentFragment().onEditListName();
                            break;
                        case R.id.lm_invite:
                            if (_isFullMode) {
                                // Invite needs a registered account. Unregistered users are sent
                                // to the account screen with a toast, and dismissing the sharing
                                // dialog refreshes the list's status icon.
                                if (AppManager.instance.getPreference().getIsRegistered()) {
                                    SharingDialog dialog = new SharingDialog(
                                            ProductsListActivity.this, getCurrentFragment()
                                            .getListId());
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            getCurrentFragment().updateListStatusIcon();
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    startActivity(new Intent(activity, AccountActivity.class));
                                    Toast.makeText(activity, R.string.dialog_register_for_share,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                showLiteModeDialog(title);
                            }
                            break;
                        // The share tap is reported in both modes; only pro mode actually sends
                        // the list.
                        case R.id.lm_send:
                            GA.listsShare();
                            if (_isFullMode) {
                                _appManager.runSharingList(activity, getCurrentFragment()
                                        .getListId());
                            } else {
                                GA.proOpenShare();
                                showLiteModeDialog(title);
                            }
                            break;
                        // Deleting is available in both modes.
                        case R.id.lm_delete:
                            activity.handleDeleting(view);
                            GA.listsDelete();
                            break;
                        case R.id.lm_duplicate:
                            GA.listsDuplicate();
                            if (_isFullMode) {
                                activity.handleCloning();
                            } else {
                                GA.proOpenDuplicate();
                                showLiteModeDialog(title);
                            }
                            break;
                        case R.id.lm_clear_purchased_products:
                            GA.itemsDeletePurchasedClearButton();
                            getCurrentFragment().clearPurchasedProducts();
                            break;
                    }
                }
            }, anim.getDuration());
        }
    }

    /**
     * Both hide calls always run because their results are stored before combining. The result is
     * true if either popup was shown.
     */
    public boolean hidePanels() {
        boolean con1 = hideSettingsMenu();
        boolean con2 = hideListMenu();
        return con1 || con2;
    }

    /**
     * Toggles on visibility alone: a visible menu hides, and anything else opens the menu.
     */
    public void changeSettingsMenu() {
        if (_settingsMenu.getVisibility() == View.VISIBLE)
            hideSettingsMenu();
        else
            showSettingsMenu();
    }

    /**
     * Closes both popups, then sets the pro badge and enables New list only in pro mode under the
     * list limit. About pro is shown only in lite mode.
     */
    private void showSettingsMenu() {
        hidePanels();
        _newListSMItem.setIsProVersion(_isFullMode);
        _newListSMItem.setEnabled(_isFullMode
                && DataProxy.getInstance().getNumLists() < Config.MAX_LISTS_COUNT);
        _aboutProSMItem.setVisibility(_isFullMode ? View.GONE : View.VISIBLE);
        _settingsMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Any state other than INVISIBLE counts as shown, and the menu is switched to INVISIBLE.
     */
    private boolean hideSettingsMenu() {
        if (_settingsMenu != null && _settingsMenu.getVisibility() != View.INVISIBLE) {
            _settingsMenu.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Opening the list menu also reports the last sync result. OK, created or no-data codes show
     * nothing; a missing network shows the network error and any other code the sync error. The
     * stored code is then reset to OK, so the note appears only once.
     */
    public void changeListMenu() {
        if (_listMenu.getVisibility() == View.VISIBLE)
            hideListMenu();
        else {
            showListMenu();
            String msg;
            switch (_appManager.getPreference().getLastSyncStatusCode()) {
                case Config.CODE_OK:
                case Config.CODE_CREATED:
                case Config.CODE_SYNC_NOT_DATA:
                    return;
                case Config.CODE_INTERNET_IS_ABSENT:
                    msg = getResources().getString(R.string.error_network_message);
                    break;
                default:
                    msg = getResources().getString(R.string.notify_error_sync);
            }
            _appManager.showDisplayNotify(msg);
            _appManager.getPreference().setLastSyncStatusCode(Config.CODE_OK);
        }
    }

    /**
     * Send needs pro and at least one non-purchased product, and duplicate needs pro and room
     * under the list limit. Clearing needs at least one purchased product, in either mode; the
     * counts come from the current fragment's adapter.
     */
    private void showListMenu() {
        hidePanels();
        ProductsListFragment fragment = getCurrentFragment();
        _sendLMItem.setIsProVersion(_isFullMode);
        _sendLMItem.setEnabled(_isFullMode && fragment.getListAdapter().getNonPurchasedCount() > 0);
        _inviteLMItem.setIsProVersion(_isFullMode);
        _inviteLMItem.setEnabled(_isFullMode);
        _dublicateLMItem.setIsProVersion(_isFullMode);
        _dublicateLMItem.setEnabled(_isFullMode && DataProxy.getInstance().getNumLists() < Config.MAX_LISTS_COUNT);
        _clearListLMItem.setEnabled(fragment.getListAdapter().getPurchasedCount() > 0);
        _listMenu.setVisibility(View.VISIBLE);
    }

    private boolean hideListMenu() {
        if (_listMenu != null && _listMenu.getVisibility() != View.INVISIBLE) {
            _listMenu.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * In pro mode the dialog is null, so nothing is shown.
     */
    private void showLiteModeDialog(CharSequence title) {
        if (_liteModeDialog != null) {
            _liteModeDialog.setTitle(title);
            _liteModeDialog.show();
        }
    }

    /**
     * Only the positive button does something; the negative one just lets the dialog close.
     */
    private class OnLiteModeDialogClicker implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    showAboutFullVersion();
                    break;
            }
        }
    }

    private void showAboutFullVersion() {
        startActivity(new Intent(this, AboutPaidActivity.class));
        overridePendingTransition(R.anim.zoom_enter, 0);
    }

    /**
     * On each page selection, the fragment at the pager's current item, if any, is told to prepare
     * for closing. The selected list's id is then saved as current and passed to SyncVisualisator.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(final int position) {
            ProductsListFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.preparationForClosing();
            long listId = _listPagerAdapter.getInternalId(position);
            saveCurrentListId(listId);
            SyncVisualisator.showList(getApplicationContext(), listId);
        }

    }
}
