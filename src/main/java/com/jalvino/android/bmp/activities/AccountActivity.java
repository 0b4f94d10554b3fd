/*
 * Drives the account screen through three states: login, registration and registered, each showing
 * a different mix of panels. Clicks, the keyboard action and back presses lead to sendLogin,
 * sendRegistration or sendLogout, which validate input, show a progress dialog and start a
 * background task. Results return through taskHandler, which routes them by task id to a listener.
 * A failed login starts an existence check that either reports an error or switches to
 * registration. _progressDialogVisible blocks a second login or registration request while one
 * runs, and a sync-finished broadcast, received between onResume and onStop, also closes the
 * dialog.
 */
package com.jalvino.android.bmp.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.helpers.NoInternetDialog;
import com.jalvino.android.bmp.holders.Response;
import com.jalvino.android.bmp.managers.AccountManager;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.GA;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.android.bmp.tasks.IsLoginExistTask;
import com.jalvino.android.bmp.tasks.LoginTask;
import com.jalvino.android.bmp.tasks.LogoutTask;
import com.jalvino.android.bmp.tasks.RegistrationTask;
import com.jalvino.android.bmp.utils.NetworkUtil;
import com.jalvino.android.bmp.utils.Validator;
import com.jalvino.android.bmp.widgets.CustomTextProgressDialog;
import com.jalvino.android.bmp.widgets.MenuItem;
import com.jalvino.bmap.pro.R;
import com.eclipsesource.json.JsonObject;

import java.util.List;

public class AccountActivity extends BmpActivity implements View.OnClickListener, TextView.OnEditorActionListener, ITaskHandler, View.OnTouchListener {

    private final int ACC_STATUS_LOGIN = 0;
    private final int ACC_STATUS_REGISTRATION = 1;
    private final int ACC_STATUS_REGISTERED = 2;

    /**
     * Starts at -1, which matches none of the three status constants, so the first setStatus call
     * in onCreate always differs and runs updateStatus.
     */
    private int _status = -1;
    private InputMethodManager _imm;
    private AppManager _appManager;

    private View _login_panel;
    private View _registration_panel;
    private View _registered_panel;

    private EditText _login_input;
    private EditText _pin_input;
    private EditText _email_input;
    private CheckBox _sign_news_check;
    private TextView _login_tv;
    private TextView _email_tv;

    private Button _btn_login;
    private Button _btn_logout;

    private CustomTextProgressDialog _progressDialog;
    // Closes the progress dialog of a request that never ends; one timeout is pending at most.
    private final Handler _progressTimeout = new Handler();
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog or the timeout; while it is
     * true, sendLogin and sendRegistration return at once.
     */
    private boolean _progressDialogVisible = false;

    private LinearLayout _settingsMenu;

    /**
     * After a successful login the dialog is left open with the getting-data message, so this
     * broadcast or the timeout is what closes it; logout's reset also sends this action.
     */
    private final BroadcastReceiver _syncFinishedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgressDialog();
        }
    };

    /**
     * unregisterReceiver throws when the receiver is not registered, so the call is wrapped and
     * the exception is only printed.
     */
    public void unregisterSyncFinishedReceiver() {
        try {
            unregisterReceiver(_syncFinishedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        _appManager = AppManager.instance;
        _imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = findViewById(R.id.acc_background);
        view.setOnClickListener(this);

        _login_panel = findViewById(R.id.acc_login);
        // The registration panel is looked up inside the login panel, so it can show only while
        // the login panel is visible; the registration state shows both.
        _registration_panel = _login_panel.findViewById(R.id.acc_registration);
        _registered_panel = findViewById(R.id.acc_registered);

        _login_input = (EditText)_login_panel.findViewById(R.id.acc_login_input);
        _login_input.setOnClickListener(this);

        _pin_input = (EditText)_login_panel.findViewById(R.id.acc_pin_input);
        _pin_input.setOnEditorActionListener(this);
        _pin_input.setOnClickListener(this);

        _email_input = (EditText)_login_panel.findViewById(R.id.acc_email_input);
        _email_input.setOnEditorActionListener(this);
        _email_input.setOnClickListener(this);

        // On Kindle the PIN and email fields ask the keyboard for no editor action.
        if(_appManager.getPreference().isKindle()){
            _pin_input.setImeOptions(EditorInfo.IME_ACTION_NONE);
            _email_input.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        _sign_news_check = (CheckBox)_login_panel.findViewById(R.id.acc_signing_news_check);
        _sign_news_check.setOnClickListener(this);

        _btn_login = (Button)_login_panel.findViewById(R.id.acc_btn_login);
        _btn_login.setOnClickListener(this);
        _btn_login.setOnTouchListener(this);

        _login_tv = (TextView)_registered_panel.findViewById(R.id.acc_login_tv);
        _email_tv = (TextView)_registered_panel.findViewById(R.id.acc_email_tv);
        _btn_logout = (Button)_registered_panel.findViewById(R.id.acc_btn_logout);
        _btn_logout.setOnClickListener(this);
        _btn_logout.setOnTouchListener(this);

        ImageButton btn = (ImageButton)findViewById(R.id.acc_btn_settings_menu);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);

        TextView linked_text = (TextView)_login_panel.findViewById(R.id.acc_linked_text);
        linked_text.setMovementMethod(LinkMovementMethod.getInstance());
        linked_text.setOnClickListener(this);

        createMenu();
        // The stored registration flag picks the first screen: registered if a login was saved
        // earlier, login otherwise.
        setStatus(getIsRegistered() ? ACC_STATUS_REGISTERED : ACC_STATUS_LOGIN);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registered on every resume and removed in onStop, so sync-finished broadcasts only close
        // the dialog while the activity is in front.
        IntentFilter filter = new IntentFilter(Config.INTENT_ACTION_SYNC_FINISHED);
        registerReceiver(_syncFinishedReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterSyncFinishedReceiver();
        super.onStop();
    }

    /**
     * Создание меню настроек.
     */
    private void createMenu(){
        _settingsMenu = (LinearLayout)findViewById(R.id.settings_menu);
        // One shared listener serves the feedback and help items; the account, new list, about and
        // settings items are hidden on this screen.
        OnSettingsMenuClicker smClicker = new OnSettingsMenuClicker();

        // Account
        MenuItem sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_account);
        sm.setVisibility(View.GONE);

        // FeedBack
        sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_feedback);
        sm.setOnClickListener(smClicker);

        // New List
        sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_new_list);
        sm.setVisibility(View.GONE);

        // Help
        sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_help);
        sm.setOnClickListener(smClicker);

        // About
        sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_about_pro);
        sm.setVisibility(View.GONE);

        // Settings
        sm = (MenuItem)_settingsMenu.findViewById(R.id.sm_settings);
        sm.setVisibility(View.GONE);

        // Sets the menu INVISIBLE, the value hideSettingsMenu later treats as closed.
        hideSettingsMenu();
    }

    /**
     * Задает статус аккаунта. После изменения статуса вызывается метод обновления интерфейса.
     * @param value Значение статуса.
     */
    private void setStatus(int value){
        // Setting the same status again does nothing, so fields are not cleared and focus is not
        // moved a second time.
        if(_status != value){
            _status = value;
            updateStatus();
        }
    }

    /**
     * Обновление данных интерфейса, который зависит от статуса аккаунта.
     */
    private void updateStatus(){
        // Every status change re-enables both buttons, undoing the setEnableButtons(false) done
        // before a request.
        setEnableButtons(true);
        switch (_status){
            case ACC_STATUS_LOGIN:
                // Only the login state clears the fields; logout and backing out of registration
                // both land here.
                clearInputFields();
                _login_panel.setVisibility(View.VISIBLE);
                _registration_panel.setVisibility(View.GONE);
                _registered_panel.setVisibility(View.GONE);
                _btn_login.setText(getResources().getText(R.string.btn_login));
                break;
            // Fields are not cleared here, so after a failed login the typed login and PIN carry
            // over into the registration form.
            case ACC_STATUS_REGISTRATION:
                _login_panel.setVisibility(View.VISIBLE);
                _registration_panel.setVisibility(View.VISIBLE);
                _registered_panel.setVisibility(View.GONE);
                _btn_login.setText(getResources().getText(R.string.btn_register));

                _email_input.requestFocus();
                break;
            case ACC_STATUS_REGISTERED:
                // The registration panel is not touched because it sits inside the now hidden
                // login panel.
                _login_panel.setVisibility(View.GONE);
                _registered_panel.setVisibility(View.VISIBLE);
                _login_tv.setText(_appManager.getPreference().getLogin());
                _email_tv.setText(_appManager.getPreference().getAccountEmail());
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Assumes every view given this listener (login, logout and settings-menu buttons) has a
        // TransitionDrawable background; press starts the transition, release or cancel reverses
        // it.
        TransitionDrawable background = (TransitionDrawable) view.getBackground();

        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                background.startTransition(Config.BUTTON_START_ANIMATION_DURATION);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                background.reverseTransition(Config.BUTTON_REVERSE_ANIMATION_DURATION);
                break;
        }
        // Returns false so the event is not consumed and onClick still fires.
        return false;
    }

    @Override
    public void onClick(View view) {
        // When the settings menu was showing, the click only closes it and is not handled further.
        if(!hideSettingsMenu()){
            switch (view.getId()){
                case R.id.acc_btn_login:
                    // Buttons are disabled before the request; the send methods re-enable them on
                    // offline or invalid input, and the listeners do so on errors.
                    setEnableButtons(false);
                    if(_status == ACC_STATUS_LOGIN){
                        sendLogin();
                    }
                    else{
                        sendRegistration();
                    }
                    break;
                case R.id.acc_btn_logout:
                    setEnableButtons(false);
                    sendLogout();
                    break;
                case R.id.acc_background:
                    hideKeyboard();
                    break;
                case R.id.acc_btn_settings_menu:
                    showSettingsMenu();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the menu, then steps from registration back to login, and finishes
        // only from the login or registered state.
        if(!hideSettingsMenu()){
            if(_status == ACC_STATUS_REGISTRATION){
                setStatus(ACC_STATUS_LOGIN);
            }
            else{
                finish();
            }
        }
    }

    /**
     * Убрать клавиатуру если она договорилась вылезти.
     */
    private void hideKeyboard(){
        // The focused view supplies the window token, so nothing is hidden when no view has focus.
        if(_imm != null && getCurrentFocus() != null){
            _imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Очистка всех данных в полях ввода.
     */
    private void clearInputFields(){
        _login_input.setText("");
        _pin_input.setText("");
        _email_input.setText("");
    }

    /**
     * Блокировка кнопок.
     * @param value Блокировать или разблокировать.
     */
    private void setEnableButtons(boolean value){
        _btn_login.setEnabled(value);
        _btn_logout.setEnabled(value);
    }

    /**
     * Validates the trimmed login and PIN with Validator; if both pass it shows the dialog and
     * starts LoginTask, whose Response comes back through taskHandler to loginListener. When
     * offline, isOnline shows a dialog, and offline or invalid input only re-enables the buttons.
     */
    private void sendLogin(){
        // Запрос уже выполняется.
        if(_progressDialogVisible) return;

        if(getCurrentFocus() != null){
            hideKeyboard();
            getCurrentFocus().requestFocus();
        }

        if(!isOnline()){
            setEnableButtons(true);
            return;
        }

        String login = _login_input.getText().toString().trim();
        String pin = _pin_input.getText().toString().trim();
        boolean loginIsValid = Validator.loginIsCorrect(login);
        boolean pinIsValid = Validator.pinIsCorrect(pin);

        if(loginIsValid && pinIsValid){
            showProgressDialog(R.string.dialog_logging_in);
            LoginTask loginTask = new LoginTask(this);
            loginTask.execute(login, pin);
        }
        else{
            setEnableButtons(true);
        }
    }

    /**
     * Callback авторизации. Если авторизация прошла успешно, то данные очищаются,
     * сохраняются логин и пароль и происходит переход на скрин зарегистрированного аккаунта.
     * Если статус кода ответа не 200, то далее идет проверка наличия такого аккаунта,
     * и в зависимости от результата идет переключение скрина.
     * @param response Ответ сервера.
     */
    private void loginListener(Response response){
        if(response.code == Config.CODE_OK){
            // Local data is cleared before the new account's email and credentials are saved.
            DataProxy.getInstance().cleanData();

            String email = AccountManager.getEmailFromResponse(response.text);
            AccountManager.saveAccountEmail(email, AccountManager.STATUS_LOGIN_OR_REGISTRATION);

            // Untrimmed field text is passed; saveLoginAndPin trims it before storing.
            saveLoginAndPin(_login_input.getText().toString(), _pin_input.getText().toString());
            setStatus(ACC_STATUS_REGISTERED);

            Intent intent = new Intent(Config.INTENT_ACTION_ACCOUNT_STATUS_CHANGED);
            intent.putExtra(Config.ACCOUNT_STATUS, Config.ACCOUNT_STATUS_LOGIN);
            sendBroadcast(intent);

            // The dialog stays open with a new message; the sync-finished receiver or the timeout
            // closes it.
            _progressDialog.setMessage(R.string.dialog_getting_data);

            GA.accountLoginWithSuccess();
        }
        else {
            // Any non-OK code triggers an existence check on the same login while the dialog stays
            // open; its result arrives in isLoginExistListener.
            String login = _login_input.getText().toString().trim();
            IsLoginExistTask isLoginExistTask = new IsLoginExistTask(this);
            isLoginExistTask.execute(login);

            // Unauthorized replies are not sent to GA as errors; every other failure code is.
            if(response.code != Config.CODE_UNAUTHORIZED){
                GA.accountLoginWithError(response.code);
            }
        }
    }

    /**
     * Callback проверки наличия аккаунта.
     * Если такого аккаунта нет, то происходит переключение на вкладку регистрации,
     * в противном случае, сообщение об ошибке авторизации.
     * @param statusCode Код ответа сервера.
     */
    private void isLoginExistListener(Integer statusCode){
        // OK means the login exists, so the failure was a wrong PIN: the user stays on login with
        // an error. Any other code, including a failed request, opens registration with the typed
        // values kept.
        if(statusCode == Config.CODE_OK){
            hideProgressDialog();
            setEnableButtons(true);
            _appManager.showDisplayNotify(R.string.notify_error_logining);
        }
        else{
            hideProgressDialog();
            setStatus(ACC_STATUS_REGISTRATION);
        }
    }

    /**
     * Same flow as sendLogin with the email also validated; the checkbox is sent as the string
     * "true" or "false" along with login, PIN and email to RegistrationTask.
     */
    private void sendRegistration(){
        // Запрос уже выполняется.
        if(_progressDialogVisible) return;

        if(getCurrentFocus() != null){
            hideKeyboard();
            getCurrentFocus().requestFocus();
        }

        if(!isOnline()){
            setEnableButtons(true);
            return;
        }

        String login = _login_input.getText().toString().trim();
        String pin = _pin_input.getText().toString().trim();
        String email = _email_input.getText().toString().trim();
        String isSignNews = String.valueOf(_sign_news_check.isChecked());

        boolean loginIsValid = Validator.loginIsCorrect(login);
        boolean pinIsValid = Validator.pinIsCorrect(pin);
        boolean emailIsValid = Validator.emailIsCorrect(email, true);

        if(loginIsValid && pinIsValid && emailIsValid)
        {
            showProgressDialog(R.string.dialog_registering);
            RegistrationTask registrationTask = new RegistrationTask(this);
            registrationTask.execute(login, pin, email, isSignNews);
        }
        else{
            setEnableButtons(true);
        }

        // The subscribed-registration event is sent when a valid request with the box ticked is
        // submitted, before the server replies.
        if(loginIsValid && pinIsValid && emailIsValid && _sign_news_check.isChecked()){
            GA.subscribedRegistration();
        }
    }

    /**
     * Callback регистрации. Если регистрация прошла успешно, то сохраняются данные аккаунта
     * и происходит переход на скрин зарегистрированного аккаунта.
     * Если произошла ошибка, то отображается сообщение.
     * @param response Ответ сервера.
     */
    private void registerListener(Response response){
        // OK and CREATED both count as success; on success the dialog is not hidden here and is
        // left to the sync-finished receiver or the timeout.
        switch (response.code){
            case Config.CODE_OK:
            case Config.CODE_CREATED:
                String email = AccountManager.getEmailFromResponse(response.text);
                AccountManager.saveAccountEmail(email, AccountManager.STATUS_LOGIN_OR_REGISTRATION);

                saveLoginAndPin(_login_input.getText().toString(), _pin_input.getText().toString());
                setStatus(ACC_STATUS_REGISTERED);

                Intent intent = new Intent(Config.INTENT_ACTION_ACCOUNT_STATUS_CHANGED);
                intent.putExtra(Config.ACCOUNT_STATUS, Config.ACCOUNT_STATUS_REGISTRATION);
                sendBroadcast(intent);

                GA.accountRegisterWithSuccess();
                // Subscribes the email field's text only if the news box is ticked.
                subscribeNews();
                break;

            case Config.CODE_UNPROCESSABLE_ENTITY:
                GA.accountRegisterWithError(response.code);
                hideProgressDialog();
                setEnableButtons(true);
                try{
                    // Each entry of the errors object becomes one line "key : value", with the
                    // value as JSON text; e.g. {"errors":{"login":["taken"]}} gives login :
                    // ["taken"]. Without an errors key nothing is shown, and a parse failure shows
                    // the raw response text.
                    JsonObject root = JsonObject.readFrom(response.text);

                    if(root.names().contains("errors")){
                        JsonObject errors = root.get("errors").asObject();
                        List<String> keys = errors.names();
                        String error = "";
                        for(String key : keys){
                            String value = errors.get(key).toString();
                            error += key + " : " + value + "\n";
                        }
                        _appManager.showDisplayNotify(error);
                    }
                }
                catch (Exception exception){
                    exception.printStackTrace();
                    _appManager.showDisplayNotify(response.text);
                }
                break;

            default:
                // Any other code shows the generic connection error.
                hideProgressDialog();
                setEnableButtons(true);
                _appManager.showDisplayNotify(R.string.notify_error_connection);
                break;
        }
    }

    private void subscribeNews(){
        if(_sign_news_check.isChecked()){
            _appManager.subscribeNews(_email_input.getText().toString());
        }
    }

    /**
     * В запросе отправляется заглушка.
     */
    private void sendLogout(){
        // Connectivity is only logged, and _progressDialogVisible is not checked on this path.
        Logger.d("AccountActivity.sendLogout online status =", NetworkUtil.isOnline(this));

        showProgressDialog(R.string.dialog_logging_out);
        try {
            // Sync is stopped before the logout request starts.
            _appManager.stopSync();

            LogoutTask logoutTask = new LogoutTask(this);
            logoutTask.execute("");
        }
        catch (Exception exception){
            Logger.d("AccountActivity.sendLogout exception =", exception.toString());
            Logger.d("AccountActivity.sendLogout stackTrace =", exception.getStackTrace());
        }
        finally {
            // Runs whatever the task or an exception does: the user is marked logged out and the
            // login screen, with cleared fields and enabled buttons, shows before the server
            // answers.
            setIsRegistered(false);
            setStatus(ACC_STATUS_LOGIN);
        }
    }

    /**
     * Перезагружает все данные и отсылает об этом ивент.
     */
    private void sendEventsReset(){
        // Runs on a background thread from logoutListener; the broadcast it sends reaches
        // _syncFinishedReceiver, which closes the logout dialog.
        DataProxy.getInstance().resetData();
        Intent intent = new Intent();
        intent.setAction(Config.INTENT_ACTION_SYNC_FINISHED);
        sendBroadcast(intent);
    }

    /**
     * Callback выхода из аккаунта. Сбрасывает данные в фоне, рассылает изменение статуса аккаунта,
     * очищает email аккаунта и убирает все уведомления.
     */
    private void logoutListener(){
        // Only the data reset runs in the background; the broadcast, email reset and notification
        // removal below run on the calling thread.
        AsyncTask<Void, Void, Void> eventsReset = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendEventsReset();
                return null;
            }
        };
        eventsReset.execute();

        Intent intent = new Intent(Config.INTENT_ACTION_ACCOUNT_STATUS_CHANGED);
        intent.putExtra(Config.ACCOUNT_STATUS, Config.ACCOUNT_STATUS_LOGOUT);
        sendBroadcast(intent);

        // Clears the stored account email, saved with the logout status.
        AccountManager.saveAccountEmail("", AccountManager.STATUS_LOGOUT);

        NotificationManager mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        mManager.cancelAll();
    }

    /**
     * Просто удобный метод для определения наличия интернета.
     * Если интернета нет - отображается уведомлялка.
     * @return Наличие подключения.
     */
    private boolean isOnline(){
        // Uses the application context; a false result also shows the no-internet dialog.
        boolean result = NetworkUtil.isOnline(getApplicationContext());

        if(!result){
            showNoInternetDialog();
        }

        return result;
    }

    /**
     * Отображение диалогового окна нет интернета.
     */
    private void showNoInternetDialog(){
        NoInternetDialog dialog = new NoInternetDialog(this);
        dialog.show();
    }

    /**
     * Сохранение логина и пароля в настройках. Задать значение,
     * что юзер успешно подключен.
     * @param login Логин
     * @param pin Пароль.
     */
    private void saveLoginAndPin(String login, String pin){
        _appManager.getPreference().saveLoginAndPin(login.trim(), pin.trim());
        setIsRegistered(true);

    }

    private boolean getIsRegistered(){
        return _appManager.getPreference().getIsRegistered();
    }

    /**
     * Keeps the stored registration flag and AppManager.userLoggedOut opposite to each other, then
     * reports the new user state to GA.
     */
    private void setIsRegistered(boolean value){
        _appManager.getPreference().setIsRegistered(value);
        _appManager.userLoggedOut = !value;
        GA.sendUserStateDimension();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A null event comes with editor actions, so a null event, DONE, or an Enter key-down all
        // submit. The PIN field logs in only in the login state; the email field, shown only
        // during registration, registers.
        if(event == null ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            switch (view.getId()){
                case R.id.acc_pin_input:
                    if(_status == ACC_STATUS_LOGIN){
                        setEnableButtons(false);
                        sendLogin();
                    }
                    break;
                case R.id.acc_email_input:
                    setEnableButtons(false);
                    sendRegistration();
                    break;
            }
        }
        // Returns false so the action is not reported as consumed.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu key toggles the custom settings menu in place of a system menu.
        if(_settingsMenu.getVisibility() == View.VISIBLE){
            hideSettingsMenu();
        }
        else{
            showSettingsMenu();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Показать меню настроек.
     */
    private void showSettingsMenu(){
        _settingsMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Спрятать меню настроек.
     * @return Если меню было отображено, то возвращается положительный результат.
     */
    private boolean hideSettingsMenu(){
        // The null check covers calls before createMenu has run. Any visibility other than
        // INVISIBLE, GONE included, counts as shown, and true is returned only when this call hid
        // the menu.
        if(_settingsMenu != null && _settingsMenu.getVisibility() != View.INVISIBLE){
            _settingsMenu.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * The dialog is created once and reused. Earlier pending timeouts are removed so only the
     * latest request's LOGIN_TIMEOUT runs; when it fires it closes the dialog and clears the flag
     * but does not re-enable the buttons.
     */
    private void showProgressDialog(int message){
        _progressDialogVisible = true;
        if(_progressDialog == null){
            _progressDialog = new CustomTextProgressDialog(this);
        }
        _progressDialog.setMessage(message);
        _progressDialog.show();

        _progressTimeout.removeCallbacksAndMessages(null);
        _progressTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        }, Config.LOGIN_TIMEOUT);
    }

    private void hideProgressDialog(){
        // The flag is cleared first; dismiss is wrapped because no dialog may exist yet, e.g. a
        // sync broadcast before any request leaves _progressDialog null.
        _progressDialogVisible = false;
        try{
            _progressDialog.dismiss();
        }
        catch (Exception exception){}
    }

    @Override
    public void taskHandler(int taskId, Object result) {
        switch (taskId){
            case Config.TASK_CODE_LOGIN:
                loginListener((Response)result);
                break;
            case Config.TASK_CODE_LOGIN_EXIST:
                isLoginExistListener((Integer)result);
                break;
            case Config.TASK_CODE_REGISTRATION:
                registerListener((Response)result);
                break;
            case Config.TASK_CODE_LOGOUT:
                logoutListener();
                break;
        }
    }

    /**
     * Fades the tapped item with alpha_out_less, then after the animation's duration closes the
     * menu and opens feedback or help; other items only close the menu.
     */
    private class OnSettingsMenuClicker implements View.OnClickListener{
        @Override
        public void onClick(final View view) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out_less);
            view.startAnimation(anim);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSettingsMenu();
                    switch (view.getId()){
                        case R.id.sm_feedback:
                            AppManager.instance.sendFeedback(AccountActivity.this);
                            GA.feedback("account_menu");
                            break;
                        case R.id.sm_help:
                            startActivity(new Intent(AccountActivity.this, HelpsActivity.class));
                            GA.help("account_menu");
                            break;
                    }
                }
            }, anim.getDuration());
        }
    }
}
