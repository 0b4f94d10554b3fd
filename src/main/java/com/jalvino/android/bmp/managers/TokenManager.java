/*
 * Obtains this device's push registration id, reading the Nokia push registrar first and falling
 * back to GCM. When neither has an id it registers for push; otherwise it uploads the id to the
 * server. The work runs in two async tasks started by runnables posted on two handlers. Each task
 * reports back through taskHandler, which clears the matching busy flag and chains the next step:
 * a finished registration leads to a send, and a failed send leads to a limited retry. The two
 * flags stop a second registration or send from starting while one is in flight.
 */
package com.jalvino.android.bmp.managers;

import android.content.Context;
import android.os.Handler;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.tasks.ITaskHandler;
import com.jalvino.android.bmp.tasks.PushRegistrationTask;
import com.jalvino.android.bmp.tasks.SendTokenTask;
import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;

public class TokenManager implements ITaskHandler {

    // region Variables

    private final String EMPTY_REG_ID = "";
    /**
     * Number of retries allowed after failed sends before the counter resets; see taskHandler.
     */
    private final int ATTEMPT_LIMIT = 3;
    /**
     * A Handler made this way binds to the constructing thread's looper, so both runnables run on
     * that thread.
     */
    private Handler _sendHandler = new Handler();
    private Handler _pushHandler = new Handler();
    private Context _context;
    private boolean _isRegisteringPush = false;
    private boolean _isTokenSending = false;
    private int _numAttempt = 0;

    // endregion

    // region Constructor

    public TokenManager(Context context) {
        _context = context;
    }

    // endregion

    // region Runnables

    private Runnable startTokenSending = new Runnable() {
        public void run() {
            Logger.d("TokenManager.startTokenSending");
            _isTokenSending = true;
            SendTokenTask task = new SendTokenTask(TokenManager.this);
            task.execute(getRegId());
        }
    };

    private Runnable startRegistrationTask = new Runnable() {
        public void run() {
            Logger.d("TokenManager.startRegistrationTask");
            _isRegisteringPush = true;
            PushRegistrationTask task = new PushRegistrationTask(TokenManager.this, _context);
            task.execute();
        }
    };

    // endregion

    // region Sending

    public void send() {
        Logger.d("TokenManager.send() _isRegisteringPush =", _isRegisteringPush);
        if (!_isRegisteringPush) {
            // With no id yet, registration starts at once, and its completion in taskHandler then
            // sends the token.
            if (hasNotRegIdForPush()) {
                registerPush(0);
            } else {
                sendToken(Config.FORCED_SEND_TOKEN_DELAY);
            }
        }
    }

    // endregion

    // region Registration

    private boolean hasNotRegIdForPush() {
        return getRegId().isEmpty();
    }

    private String getRegId() {
        String result = PushRegistrar.getRegistrationId(_context);
        // An empty Nokia id falls back to the GCM one; an empty result from both means not
        // registered.
        if (result.isEmpty()) {
            result = GCMRegistrar.getRegistrationId(_context);
        }
        return result;
    }

    private void sendToken(int delay) {
        Logger.d("TokenManager.sendToken() delay =", delay, "_isTokenSending =", _isTokenSending);
        if (!_isTokenSending && !hasNotRegIdForPush()) {
            // Removing the callback before posting keeps at most one pending send, so repeated
            // calls restart the delay.
            _sendHandler.removeCallbacks(startTokenSending);
            _sendHandler.postDelayed(startTokenSending, delay);
        }
    }

    private void registerPush(int delay) {
        Logger.d("TokenManager.registerPush() delay =", delay, "_isRegisteringPush =", _isRegisteringPush);
        if (!_isRegisteringPush) {
            if (hasNotRegIdForPush()) {
                _pushHandler.removeCallbacks(startRegistrationTask);
                _pushHandler.postDelayed(startRegistrationTask, delay);
            }
        }
    }

    // endregion

    // region Handling

    @Override
    public void taskHandler(int taskId, Object result) {
        Logger.d("TokenManager.taskHandler() task id =", taskId, "result =", result);
        switch (taskId) {
            case Config.TASK_CODE_GCM_REGISTRATION:
                _isRegisteringPush = false;
                if (hasNotRegIdForPush()) {
                    // Still no id after the task, so registration is retried in ten seconds. This
                    // repeats until an id appears.
                    registerPush(10 * 1000);
                } else {
                    sendToken(Config.FORCED_SEND_TOKEN_DELAY);
                }
                break;
            case Config.TASK_CODE_SEND_TOKEN:
                _isTokenSending = false;
                try {
                    int status = (Integer) result;
                    if (status != Config.CODE_CREATED && status != Config.CODE_OK) {
                        // The post-increment compares the old count. Failures seen with counts 0,
                        // 1 and 2 each schedule a retry. The fourth failure sees 3, is not
                        // retried, and falls through to reset the counter to 0. A success also
                        // resets it.
                        if (_numAttempt++ < ATTEMPT_LIMIT) {
                            sendToken(Config.WAIT_SEND_TOKEN_DELAY);
                            break;
                        }
                    }
                    _numAttempt = 0;
                } catch (Exception e) {
                }
                break;
        }
    }

    // endregion
}
