/*
 * Wraps each call the app makes to its remote HTTP API in a static method. Each method builds one
 * request, runs it synchronously on a new Apache HttpClient and turns the outcome into a plain
 * result: a Response holder, an Android Bundle, a status code or a boolean. Endpoint URLs are
 * fixed strings built from one base URL. Most requests carry Basic credentials rebuilt from the
 * stored login and pin, plus an Accept-Language header. Every method catches all exceptions itself
 * and reports failure through a sentinel value instead of throwing, and that sentinel differs from
 * method to method. Each execute call blocks the calling thread until the exchange finishes or a
 * timeout fires.
 */
package com.jalvino.android.bmp.tasks;

import android.os.Bundle;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.database.SyncParser;
import com.jalvino.android.bmp.holders.Response;
import com.jalvino.android.bmp.managers.AppManager;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.android.bmp.managers.RevisionManager;
import com.jalvino.android.bmp.managers.SharedDataManager;
import com.eclipsesource.json.JsonObject;

import it.sauronsoftware.base64.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequests {

    /**
     * The base URL can be replaced through the bmap.api.url system property, which is read once
     * when the class loads. Every endpoint constant below is concatenated onto it at that point,
     * so changing the property later has no effect.
     */
    private static final String API_URL = System.getProperty("bmap.api.url", "http://api.shopping-list.example");

    /**
     * Paths are appended without checking for a trailing slash, so a base URL that ends in one
     * produces a double slash in every endpoint.
     */
    private static final String SYNC_URL = API_URL + "/sync/v2.0";
    private static final String LOGIN_URL = API_URL + "/bauth";
    private static final String SUBSCRIBE_NEWS_URL = API_URL + "/subscribe";
    private static final String SUBSCRIBE_STATUS_URL = API_URL + "/subscribtion";
    /**
     * Ends in an open query parameter; isLoginExist appends the URL-encoded login directly after
     * it.
     */
    private static final String IS_LOGGED_IN_URL = API_URL + "/user/exists?login=";
    private static final String REGISTRATION_URL = API_URL + "/user";
    private static final String TOKEN_URL = API_URL + "/device";
    /**
     * The trailing slash lets logout append the device id as the last path segment.
     */
    private static final String LOGOUT_URL = API_URL + "/bauth/";
    private static final String EVENTS_URL = API_URL + "/banners";

    /**
     * Ends in an open query parameter; getPromoStatus appends the URL-encoded promo code after it.
     */
    private static final String PROMO_URL = API_URL + "/promo?code=";
    private static final String AD_URL = API_URL + "/ad";

    /**
     * Resolved once during class initialization, so AppManager.instance must already exist when
     * this class is first used. If it is null, the static initializer throws and the class cannot
     * load. The same preference object then serves every later call.
     */
    private static SharedDataManager _preference = AppManager.instance.getPreference();



    private static String getAuthorizationToken() {
        String email = _preference.getLogin();
        String password = _preference.getPin();
        return Base64.encode(email + ":" + password, "UTF-8");
    }

    /**
     * Checks a login and pin given by the caller rather than the stored pair, sending them as
     * Basic credentials in a GET to the auth endpoint. On success the Response gets the status
     * code and body text. On any exception, including a bad URI or a timeout, the fresh Response
     * is returned with neither field set by this method.
     */
    protected static Response login(String login, String pin) {
        Response response = new Response();
        try {
            String loginPin = Base64.encode(login + ":" + pin, "UTF-8");
            HttpGet post = new HttpGet();
            post.setURI(new URI(LOGIN_URL));
            post.addHeader("Authorization", "Basic " + loginPin);
            post.addHeader("Accept-Language", Config.getRegion());
            Logger.d("HttpRequests.login.request ", post.getRequestLine());

            // Each request builds its own params: HTTP/1.1, and the same Config value in
            // milliseconds for both the connection and the socket (read) timeout. A stalled server
            // therefore ends in an exception that the catch below handles.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            // execute blocks until the response arrives; EntityUtils then reads the body, which
            // consumes the entity stream.
            HttpResponse httpResponse = httpClient.execute(post);

            // The body is read before the status is copied, so if reading it throws, neither
            // Response field is set.
            String responseText = EntityUtils.toString(httpResponse.getEntity());
            Logger.d("HttpRequests.login.response: ", responseText);
            Logger.d("HttpRequests.login.status: ", httpResponse.getStatusLine());
            response.code = httpResponse.getStatusLine().getStatusCode();
            response.text = responseText;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.login exception =", e.toString());
            Logger.d("HttpRequests.login stackTrace =", e.getStackTrace());
        }
        return response;
    }

    /**
     * Creates an account by POSTing a JSON object with login, pin, email and the news opt-in flag;
     * no Authorization header is sent. Results follow the login pattern: status and body on
     * success, an untouched Response on any exception.
     */
    protected static Response registration(String login, String pin, String email, boolean isSignNews) {
        Response response = new Response();
        try {
            JsonObject object = new JsonObject();
            object.add("login", login);
            object.add("pin", pin);
            object.add("email", email);
            object.add("subscribed", isSignNews);

            // The explicit UTF-8 charset makes non-ASCII logins or emails go out as UTF-8 bytes.
            StringEntity stringEntity = new StringEntity(object.toString(), "UTF-8");
            stringEntity.setContentType("application/json");

            HttpPost post = new HttpPost();
            post.setURI(new URI(REGISTRATION_URL));
            post.addHeader("Accept-Language", Config.getRegion());
            post.setEntity(stringEntity);
            // the body carries the pin, so only the request line is logged
            Logger.d("HttpRequests.registration.request: " + post.getRequestLine());

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);

            HttpResponse httpResponse = httpClient.execute(post);
            // As in login, the body is read before either field is set, so a failure while reading
            // leaves both unset.
            String responseText = EntityUtils.toString(httpResponse.getEntity());
            response.code = httpResponse.getStatusLine().getStatusCode();
            response.text = responseText;
            Logger.d("HttpRequests.registration.response: " + responseText);
            Logger.d("HttpRequests.registration.status: ", httpResponse.getStatusLine());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.registration exception =", e.toString());
            Logger.d("HttpRequests.registration stackTrace =", e.getStackTrace());
        }
        return response;
    }

    /**
     * Calls the same auth endpoint as login, but with the stored credentials, and reports through
     * a Bundle. The status goes under Config.BUNDLE_CODE and the body under
     * Config.BUNDLE_RESPONSE_TEXT. On failure only the code key is set, to 0, so callers cannot
     * rely on the text key being present then.
     */
    public static Bundle getEmail() {
        Bundle resultBundle = new Bundle();
        try {
            HttpGet get = new HttpGet();
            get.setURI(new URI(LOGIN_URL));
            get.addHeader("Authorization", "Basic " + getAuthorizationToken());
            get.addHeader("Accept-Language", Config.getRegion());
            Logger.d("HttpRequests.getEmail.request ", get.getRequestLine());

            HttpParams params = new BasicHttpParams();
            // Setting PROTOCOL_VERSION directly is the same setting that
            // HttpProtocolParams.setVersion makes in login and registration.
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(get);

            // The code is stored before the body is read; if reading the body throws, the catch
            // overwrites the code with 0 and the text key stays absent.
            resultBundle.putInt(Config.BUNDLE_CODE, httpResponse.getStatusLine().getStatusCode());
            resultBundle.putString(Config.BUNDLE_RESPONSE_TEXT, EntityUtils.toString(httpResponse.getEntity()));
            Logger.d("HttpRequests.getEmail.status: ", httpResponse.getStatusLine());
        } catch (Exception e) {
            Logger.d("HttpRequests.getEmail exception =", e.toString());
            Logger.d("HttpRequests.getEmail stackTrace =", e.getStackTrace());
            resultBundle.putInt(Config.BUNDLE_CODE, 0);
        }
        return resultBundle;
    }

    /**
     * Downloads server changes for this device. The query starts with the device id as client_id.
     * The text from RevisionManager.getStringForRequest is appended as-is with no separator added
     * here, so any extra parameters it holds must bring their own '&'.
     */
    public static Bundle syncGet() {
        Bundle resultBundle = new Bundle();
        try {
            String clientId = _preference.getDeviceId();
            String lastClientRevision = RevisionManager.getStringForRequest();
            HttpGet get = new HttpGet();
            // Neither the device id nor the revision text is URL-encoded. Characters that are
            // illegal in a URI make the URI constructor throw URISyntaxException, which ends in
            // the catch with code 0.
            get.setURI(new URI(SYNC_URL + "?client_id=" + clientId + lastClientRevision));
            get.addHeader("Authorization", "Basic " + getAuthorizationToken());
            get.addHeader("Accept-Language", Config.getRegion());
            // Asks for JSON in UTF-8; the body is returned as raw text for the caller to parse.
            get.addHeader("Accept", "application/json;charset=UTF-8");
            Logger.d("HttpRequests.syncGet.request ", get.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(get);

            // Status and body use the same Bundle keys as getEmail, so callers read both results
            // the same way.
            resultBundle.putInt(Config.BUNDLE_CODE, httpResponse.getStatusLine().getStatusCode());
            resultBundle.putString(Config.BUNDLE_RESPONSE_TEXT, EntityUtils.toString(httpResponse.getEntity()));
            Logger.d("HttpRequests.syncGet.status: ", httpResponse.getStatusLine());
            Logger.d("HttpRequests.syncGet.request: ", resultBundle.get(Config.BUNDLE_RESPONSE_TEXT));
        } catch (Exception e) {
            Logger.d("HttpRequests.syncGet() exception =", e.toString());
            Logger.d("HttpRequests.syncGet() stackTrace =", e.getStackTrace());
            resultBundle.putInt(Config.BUNDLE_CODE, 0);
        }
        return resultBundle;
    }

    /**
     * Uploads local changes only when DataProxy reports unsynced data. Otherwise no request is
     * made and the code is Config.CODE_SYNC_NOT_DATA, which lets callers tell "nothing to send"
     * apart from a failure (0) or an HTTP status. The body comes from SyncParser.parseForPut, with
     * isSyncProcess passed through unchanged. Unlike syncGet, this method stores only the status
     * code.
     */
    public static Bundle syncPut(boolean isSyncProcess) {
        Bundle resultBundle = new Bundle();
        try {
            if(DataProxy.getInstance().hasNonSyncedData()) {
                StringEntity stringEntity = new StringEntity(SyncParser.parseForPut(isSyncProcess), "UTF-8");
                stringEntity.setContentType("application/json;charset=UTF-8");
                stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));

                HttpPut put = new HttpPut();
                put.setURI(new URI(SYNC_URL));
                
                put.addHeader("Authorization", "Basic " + getAuthorizationToken());
                put.addHeader("Accept-Language", Config.getRegion());
                put.setEntity(stringEntity);
                // A StringEntity is repeatable, so reading it here for the log leaves its content
                // intact for execute below.
                Logger.d("HttpRequests.syncPut.request: ", EntityUtils.toString(put.getEntity()));

                HttpParams params = new BasicHttpParams();
                params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
                HttpClient httpClient = new DefaultHttpClient(params);
                HttpResponse httpResponse = httpClient.execute(put);

                Logger.d("HttpRequests.syncPut.status: ", httpResponse.getStatusLine());
                // Reading the body consumes the response entity; its text is kept only in the log
                // and never reaches the Bundle.
                Logger.d("HttpRequests.syncPut.response: ", EntityUtils.toString(httpResponse.getEntity()));

                resultBundle.putInt(Config.BUNDLE_CODE, httpResponse.getStatusLine().getStatusCode());

            } else {
                Logger.d("HttpRequests.syncPut() Info : have not synced data. Status code = -100");
                resultBundle.putInt(Config.BUNDLE_CODE, Config.CODE_SYNC_NOT_DATA);
            }
        } catch (Exception e) {
            Logger.d("HttpRequests.syncPut() exception =", e.toString());
            Logger.d("HttpRequests.syncPut() stackTrace =", e.getStackTrace());
            resultBundle.putInt(Config.BUNDLE_CODE, 0);
        }
        return resultBundle;
    }

    /**
     * Registers the device's push token with the server by posting client id, OS name, token, app
     * id, OS version and app version as JSON. os_name is "android-kindle" when the stored
     * preference marks a Kindle device, and "android" otherwise. Returns the HTTP status, or 0 if
     * anything throws before the status is read.
     */
    protected static Integer sendToken(String token) {
        int statusCode = 0;
        try {
            JsonObject data = new JsonObject();
            data.add("client_id", _preference.getDeviceId());
            data.add("os_name", (AppManager.instance.getPreference().isKindle() ? "android-kindle" : "android"));
            data.add("token", token);
            data.add("appid", Config.getAppId());
            data.add("os_version", Config.getOSVersion());
            data.add("app_version", Config.getAppVersion());

            StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
            stringEntity.setContentType("application/json");

            HttpPost post = new HttpPost();
            post.setURI(new URI(TOKEN_URL));

            // if the device is already registered, we are using authorization
            if (_preference.getIsRegistered()) {
                post.addHeader("Authorization", "Basic " + getAuthorizationToken());
            }

            post.addHeader("Accept-Language", Config.getRegion());
            post.setEntity(stringEntity);
            Logger.d("HttpRequests.sendToken.request uri: ", post.getURI());
            // As in syncPut, the repeatable StringEntity can be read for logging before the
            // request is sent.
            Logger.d("HttpRequests.sendToken.request: ", EntityUtils.toString(post.getEntity()));

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(post);

            // Captured before the body is read, and the catch below does not reset it. An
            // exception while reading or logging the body therefore still returns this status
            // rather than 0.
            statusCode = httpResponse.getStatusLine().getStatusCode();

            String responseText = EntityUtils.toString(httpResponse.getEntity());
            Logger.d("HttpRequests.sendToken.response: " + responseText);
            Logger.d("HttpRequests.sendToken.status: ", httpResponse.getStatusLine());
            Logger.d("HttpRequests.sendToken.statusCode: " + statusCode);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.sendToken exception =", e.toString());
            Logger.d("HttpRequests.sendToken stackTrace =", e.getStackTrace());
        }
        return statusCode;
    }

    /**
     * Ends the session for this device with a DELETE to the logout path plus the stored device id,
     * authenticated with the stored credentials. Only 200 and 204 count as success; any other
     * status becomes an IOException inside the try, which the catch maps to 0. Callers therefore
     * receive 200, 204 or 0; a 401 reply, for example, yields 0.
     */
    protected static Integer logout() {
        int statusCode = 0;
        try {
            HttpDelete delete = new HttpDelete();
            delete.setURI(new URI(LOGOUT_URL + _preference.getDeviceId()));
            delete.addHeader("Authorization", "Basic " + getAuthorizationToken());
            delete.addHeader("Accept-Language", Config.getRegion());
            Logger.d("HttpRequests.logout.request: Accept-Language =", Config.getRegion());
            Logger.d("HttpRequests.logout.request: ", delete.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(delete);
            // A 204 reply can carry no entity, so the body is read only when one exists.
            if (httpResponse.getEntity() != null)
                Logger.d("HttpRequests.logout.response: " + EntityUtils.toString(httpResponse.getEntity()));
            Logger.d("HttpRequests.logout.status: ", httpResponse.getStatusLine());

            statusCode = httpResponse.getStatusLine().getStatusCode();

            // Throwing here sends the non-success path through the same catch block, which logs it
            // and resets the code to 0.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT) {
                throw new IOException("HttpRequests.logout: request failed with error code " + statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.logout exception =", e.toString());
            Logger.d("HttpRequests.logout stackTrace =", e.getStackTrace());
            statusCode = 0;
        }
        return statusCode;
    }

    /**
     * Asks whether a login is taken, without sending credentials. The login is URL-encoded as
     * UTF-8, so "a b@c" becomes "a+b%40c". The raw HTTP status is returned for the caller to
     * interpret, or 0 on any exception.
     */
    protected static Integer isLoginExist(String login) {
        int statusCode = 0;
        try {
            HttpGet post = new HttpGet();
            post.setURI(new URI(IS_LOGGED_IN_URL + URLEncoder.encode(login, "UTF-8")));
            Logger.d("HttpRequests.isLoggedIn.request ", post.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(post);

            // The body is read only for the log; the answer is carried by the status code alone.
            Logger.d("HttpRequests.isLoggedIn.response: ", EntityUtils.toString(httpResponse.getEntity()));
            Logger.d("HttpRequests.isLoggedIn.status: ", httpResponse.getStatusLine());
            statusCode = httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.isLoggedIn exception =", e.toString());
            Logger.d("HttpRequests.isLoggedIn stackTrace =", e.getStackTrace());
            statusCode = 0;
        }
        return statusCode;
    }

    /**
     * Sets the newsletter address with an authenticated PUT of a JSON object holding only the
     * email. Returns true only when the status equals Config.CODE_OK; any other status, and any
     * exception, gives false.
     */
    protected static Boolean sendSubscribeNewsEmail(String notificationEmail) {
        boolean isSuccess = false;
        try {
            JsonObject data = new JsonObject();
            data.add("email", notificationEmail);

            StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
            stringEntity.setContentType("application/json");

            HttpPut put = new HttpPut();
            put.setURI(new URI(SUBSCRIBE_NEWS_URL));
            put.addHeader("Authorization", "Basic " + getAuthorizationToken());
            put.addHeader("Accept-Language", Config.getRegion());
            put.setEntity(stringEntity);
            Logger.d("HttpRequests.sendSubscribeNewsEmail.request: " + EntityUtils.toString(put.getEntity()));

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(put);

            String responseText = EntityUtils.toString(httpResponse.getEntity());
            // Set only after the body has been read, so an exception while reading leaves
            // isSuccess false even when the status was OK.
            isSuccess = (httpResponse.getStatusLine().getStatusCode() == Config.CODE_OK);
            Logger.d("HttpRequests.sendSubscribeNewsEmail.response: " + responseText);
            Logger.d("HttpRequests.sendSubscribeNewsEmail.status: ", httpResponse.getStatusLine());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.sendSubscribeNewsEmail exception =", e.toString());
            Logger.d("HttpRequests.sendSubscribeNewsEmail stackTrace =", e.getStackTrace());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Reads the subscription state with an authenticated GET. The result depends on the body
     * alone, whatever the status code: it is true if the text contains "true" anywhere, for
     * example {"subscribed":true}. It is false otherwise or on any exception.
     */
    protected static Boolean getSubscribeNewsStatus() {
        boolean isSuccess = false;
        try {
            HttpGet get = new HttpGet();
            get.addHeader("Authorization", "Basic " + getAuthorizationToken());
            get.setURI(new URI(SUBSCRIBE_STATUS_URL));
            Logger.d("HttpRequests.sendSubscribeNewsEmail.request: " + get.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(get);

            String responseText = EntityUtils.toString(httpResponse.getEntity());
            isSuccess = responseText.contains("true");
            Logger.d("HttpRequests.sendSubscribeNewsEmail.response: " + responseText);
            Logger.d("HttpRequests.sendSubscribeNewsEmail.status: ", httpResponse.getStatusLine());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.sendSubscribeNewsEmail exception =", e.toString());
            Logger.d("HttpRequests.sendSubscribeNewsEmail stackTrace =", e.getStackTrace());
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * Fetches the event configuration for this app build. os_name is URL-encoded, but os_version,
     * app_id and app_version are appended raw; if any of them holds spaces or reserved characters,
     * the URI constructor throws and the code becomes -1. Failures in this method and the three
     * below use -1 instead of 0, and they leave Response.text unset.
     */
    public static Response getEventsConfig() {
        Response response = new Response();
        try {
            String osName = URLEncoder.encode(Config.getOsName(), "UTF-8");
            String osVersion = Config.getOSVersion();
            String appId = Config.getAppId();
            String appVersion = Config.getAppVersion();
            HttpGet get = new HttpGet();
            get.setURI(new URI(EVENTS_URL + "?os_name="+ osName + "&os_version=" + osVersion +"&app_id=" + appId + "&app_version=" + appVersion));
            get.addHeader("Authorization", "Basic " + getAuthorizationToken());
            get.addHeader("Accept-Language", Config.getRegion());
            get.addHeader("Accept", "application/json");
            Logger.d("HttpRequests.getEventsConfig.request: " + get.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(get);

            // A response without an entity yields empty text instead of reaching EntityUtils, so
            // Response.text is always set when the request succeeds.
            String responseText = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity());
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.d("HttpRequests.getEventsConfig.response: " + responseText);
            Logger.d("HttpRequests.getEventsConfig.status: ", httpResponse.getStatusLine());
            response.code = statusCode;
            response.text = responseText;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.getEventsConfig exception =", e.toString());
            Logger.d("HttpRequests.getEventsConfig stackTrace =", e.getStackTrace());
            response.code = -1;
        }
        return response;
    }

    /**
     * Fetches one banner resource by appending resourceUrl after the events path and a '/', with
     * no encoding. The caller must therefore pass a value that is already valid in a URI path; for
     * example, "42/body" gives the events path plus "/42/body".
     */
    public static Response getBannerBody(String resourceUrl) {
        Response response = new Response();
        try {
            HttpGet get = new HttpGet();
            get.setURI(new URI(EVENTS_URL + "/" + resourceUrl));
            get.addHeader("Authorization", "Basic " + getAuthorizationToken());
            get.addHeader("Accept-Language", Config.getRegion());
            get.addHeader("Accept", "application/json");
            // setHeader replaces any earlier Accept-Charset header instead of adding a second one.
            get.setHeader("Accept-Charset", HTTP.UTF_8);
            Logger.d("HttpRequests.getBannerBody() request: " + get.getRequestLine());

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            // The client-level HTTP_CONTENT_CHARSET parameter is set to UTF-8 to match the
            // Accept-Charset header.
            httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
            HttpResponse httpResponse = httpClient.execute(get);

            // The UTF-8 argument is only a fallback, used when the response's Content-Type names
            // no charset; a declared charset still decides the decoding.
            String responseText = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.d("HttpRequests.getBannerBody() response: " + responseText);
            Logger.d("HttpRequests.getBannerBody() status: ", httpResponse.getStatusLine());
            response.code = statusCode;
            response.text = responseText;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("HttpRequests.getBannerBody() exception =", e.toString());
            Logger.d("HttpRequests.getBannerBody() stackTrace =", e.getStackTrace());
            response.code = -1;
        }
        return response;
    }

    /**
     * Checks a promo code without sending credentials; the code is URL-encoded. Accept-Language
     * comes from the stored language preference rather than from Config.getRegion(), which the
     * other requests use.
     */
    public static Response getPromoStatus(String promoCode) {
        Response response = new Response();
        try {
            SharedDataManager sharedDataManager = AppManager.instance.getPreference();
            HttpGet get = new HttpGet();
            get.setURI(new URI(PROMO_URL + URLEncoder.encode(promoCode, "UTF-8")));
            get.addHeader("Accept-Language", sharedDataManager.getLanguage());
            get.addHeader("Accept", "application/json");
            get.setHeader("Accept-Charset", HTTP.UTF_8);
            Logger.d("HttpRequests.getPromoStatus() request: " + get.getRequestLine());

            // Only the connection timeout is configured here; the socket timeout and the protocol
            // version stay at the client defaults.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
            HttpResponse httpResponse = httpClient.execute(get);

            String responseText = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.d("HttpRequests.getPromoStatus() response: " + responseText);
            Logger.d("HttpRequests.getPromoStatus() status: ", httpResponse.getStatusLine());
            response.code = statusCode;
            response.text = responseText;
        } catch (Exception e) {
            Logger.d("HttpRequests.getPromoStatus() exception =", e.toString());
            Logger.d("HttpRequests.getPromoStatus() stackTrace =", e.getStackTrace());
            response.code = -1;
        }
        return response;
    }

    /**
     * Requests ad settings without credentials, sending region, app id, install date, app version,
     * OS name and OS version as query parameters. Only os_name is URL-encoded; install is an int,
     * so it is appended as decimal digits.
     */
    public static Response getAdSettings() {
        Response response = new Response();
        try {
            String regionId = Config.getRegion();
            String appId = Config.getAppId();
            int install = Config.getInstallDate();
            String version = Config.getAppVersion();
            String osName = URLEncoder.encode(Config.getOsName(), "UTF-8");
            String osVersion = Config.getOSVersion();

            HttpGet get = new HttpGet();
            // Region, app id, version and OS version go in raw, so characters that are illegal in
            // a URI make the constructor throw, and the method returns code -1.
            get.setURI(new URI(AD_URL + "?region=" + regionId + "&app_id=" + appId + "&install_date=" + install
                    + "&app_version=" + version + "&os_name=" + osName + "&os_version=" + osVersion));
            get.addHeader("Accept-Language", Config.getRegion());
            get.addHeader("Accept", "application/json");
            get.setHeader("Accept-Charset", HTTP.UTF_8);
            Logger.d("HttpRequests.getAdSettings() request: " + get.getRequestLine());

            // Same reduced params as getPromoStatus: a connection timeout only, with other
            // settings left at the client defaults.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, Config.CONNECTION_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
            HttpResponse httpResponse = httpClient.execute(get);

            // As in getBannerBody, UTF-8 is used only when the response names no charset.
            String responseText = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Logger.d("HttpRequests.getAdSettings() response: " + responseText);
            Logger.d("HttpRequests.getAdSettings() status: ", httpResponse.getStatusLine());
            response.code = statusCode;
            response.text = responseText;
        } catch (Exception e) {
            Logger.d("HttpRequests.getAdSettings() exception =", e.toString());
            Logger.d("HttpRequests.getAdSettings() stackTrace =", e.getStackTrace());
            response.code = -1;
        }
        return response;
    }

}
