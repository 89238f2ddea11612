/*
 * Singleton HTTP client for the app's API: callers issue GET or POST through get/post, and all of
 * them funnel into execute. execute refreshes the shared header map, copies it into an ApiRequest,
 * starts that task and tracks it in requestMap under a millisecond ID. ApiRequest performs the
 * blocking OkHttp call in the background, packs status, parsed JSON and a success flag into a
 * result map, and special-cases a body code of 512 by dropping stored credentials before
 * answering. A wrapping callback in execute then untracks the request, re-shows another running
 * request's spinner, alerts on network errors and forwards the result. init must be called first,
 * because it creates both shared maps.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.model.VPProgressBar;
import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

public class VPPublicApiClient {

    private static final String _TAG = VPPublicApiClient.class.getName();

    /**
     * Created lazily by getInstance; the constructor builds neither map, so execute,
     * clearRequestMap and cancelAllHttpOperations depend on init having run.
     */
    private static VPPublicApiClient ourInstance;
    private VPProgressBar progressBar;
    /**
     * Tasks started by execute, keyed by the ID it returns. An entry leaves when its task delivers
     * a non-null result, or when clearRequestMap or init empties the map.
     */
    private HashMap<Long, AsyncTask> requestMap;
    /**
     * Headers for every request. init fills the app/version entries, and each execute call
     * rewrites the credential, platform and token entries before copying the map.
     */
    private HashMap<String, String> defaultHeaders;

    /**
     * One OkHttp client shared by every ApiRequest, with 60-second connect, read and write
     * timeouts.
     */
    private final OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private VPPublicApiClient() {
    }

    public static VPPublicApiClient getInstance() {
        if (ourInstance == null) {
            ourInstance = new VPPublicApiClient();
        }
        return ourInstance;
    }

    /**
     * Puts the stored hashed password and the client ID into the headers. When either is missing,
     * its key is kept with a null value rather than removed, so the curl log and the request still
     * list that header.
     */
    private void refreshCredentialsWithInstance(Context context) {

        //load stored user
        HashMap<String, Object> storedUser = KeystoreUserPass.getInstance().load(context);

        //set stored user credentials
        if (storedUser != null && storedUser.containsKey("hashedPass")) {
            defaultHeaders.put("x-app-secret", HashMapHelper.getString(storedUser, "hashedPass"));
        } else {
            defaultHeaders.put("x-app-secret", null);
        }

        String clientId = DataManager.getInstance().getClientId();
        if (clientId != null && StringHelper.isStringValid(clientId)) {
            defaultHeaders.put("x-app-userid", clientId);
        } else {
            defaultHeaders.put("x-app-userid", null);
        }
    }

    private void refreshTokenWithInstance(final Context context) {

        VPLog.d(_TAG, "--- Start refreshTokenWithInstance ---");

        // Builds the platform header; for example, a phone on SDK 33 gives
        // "[0]_[<manufacturer>]_[<model>]_[33]", and a tablet starts with "[1]".
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);

        //add header for platform
        StringBuilder appPlatform = new StringBuilder();
        appPlatform
                .append("[").append(isTablet ? "1":"0").append("]_")
                .append("[").append(Build.MANUFACTURER).append("]_")
                .append("[").append(Build.MODEL).append("]_")
                .append("[").append(Build.VERSION.SDK_INT).append("]");

        defaultHeaders.put("x-app-platform", appPlatform.toString());

        String notificationToken = AccountHelper.getInstance().fetchNotificationToken(context);

        // Unlike the credential headers, an invalid token removes the key entirely, so that header
        // is left out of the request.
        if (StringHelper.isStringValid(notificationToken)) {
            defaultHeaders.put("x-app-notificationtoken", notificationToken);
        } else {
            //remove header
            defaultHeaders.remove("x-app-notificationtoken");
        }
    }

    /**
     * Resets the client for a new configuration. It creates or empties requestMap without
     * cancelling anything, and rebuilds defaultHeaders from scratch with the four fixed entries.
     * Credential, platform and token headers are added later by each execute.
     */
    public void init(int apiVersionNumber,
                     String appVersion,
                     String appBuild,
                     String apiSite) {

        VPLog.d(_TAG, "--- Start init ---");

        //init hashmap
        if (requestMap == null) {
            requestMap = new HashMap<>();
        } else {
            requestMap.clear();
        }

        //init headers
        if (defaultHeaders == null) {
            defaultHeaders = new HashMap<>();
        } else {
            defaultHeaders.clear();
        }
        defaultHeaders.put("x-app-version", appVersion);
        defaultHeaders.put("x-app-build", appBuild);
        defaultHeaders.put("x-api-site", apiSite);
        defaultHeaders.put("x-platform-type", "android");
    }


    /**
     * GET without any progress UI; passing null post data is what makes ApiRequest choose GET.
     */
    public long get(final Context context, final String path, VPCallback callback) {
        return execute(context, path, null, null, null, callback);
    }

    /**
     * GET that shows a spinner with message on the given view while the request runs.
     */
    public long get(final Context context, final String path, View progressBar, String message, VPCallback callback) {
        return execute(context, path, null, progressBar, message, callback);
    }

    /**
     * POST with fields in query-string form, such as "a=1&b=2", and no progress UI.
     */
    public long post(final Context context, final String path, String fields, VPCallback callback) {
        return post(context, path, fields, null, null, callback);
    }

    /*
     * Converts fields from the url to a hashmap
     */
    public long post(final Context context, final String path, String fields, View progressBar, String message, VPCallback callback) {
        // The fields are appended to the path after "?" only so that URLHelper can parse them into
        // a map; the request itself is still sent to the path.
        HashMap<String, Object> postData = URLHelper.mapWithContentsOfURL(path + "?" + fields);
        return execute(context, path, postData, progressBar, message, callback);
    }

    /**
     * Values may be strings, boxed numbers, or ArrayLists of those; ApiRequest skips nulls and
     * other types. A null map turns the call into a GET.
     */
    public long post(final Context context, final String path, HashMap<String, Object> postData, View progressBar, String message, VPCallback callback) {
        return execute(context, path, postData, progressBar, message, callback);
    }

    /**
     * Shared path for every request. It picks a free ID, refreshes the headers, resolves the URL,
     * wraps the caller's callback, then starts the AsyncTask and records it. Must run on the main
     * thread, since AsyncTask.execute requires it and requestMap is also touched from the
     * main-thread callbacks.
     */
    private long execute(final Context context, final String path, final HashMap<String, Object> postData, final View progressBar, final String message, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start execute ---");

        // The start time, moved past any request still tracked under it, is both the ID returned
        // to the caller and the requestMap key.
        long start = System.currentTimeMillis();
        while (requestMap.containsKey(start)) start++;
        // For example, if a request is still tracked under 1000 and another starts in that same
        // millisecond, the new one gets 1001.
        final long now = start;

        // The task gets a copy of the header map as refreshed here, so a later request's refresh
        // neither changes what it sends nor races its background thread's reading.
        refreshCredentialsWithInstance(context);
        refreshTokenWithInstance(context);

        String actualPath = path;
        // Relative paths are prefixed with the agent API base URL; any path beginning with "http"
        // is used as given.
        if (!path.startsWith("http")) actualPath = AppDefaults.getInstance().getVpAgentAPIBaseURLString() + path;

        // The wrapper runs from ApiRequest.onPostExecute on the main thread, after that task has
        // hidden its own spinner. It does the client-level bookkeeping first and calls the
        // caller's callback last.
        ApiRequest task = new ApiRequest(client, new HashMap<>(defaultHeaders), postData, progressBar, message, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String, Object> responseMap = (HashMap<String, Object>)response;
                if (responseMap != null) {
                    requestMap.remove(now);

                    // The first unfinished request found, in HashMap order, shows its spinner
                    // again; at most one is re-shown.
                    if (requestMap.size() > 0) {
                        Set<Long> keys = requestMap.keySet();
                        Iterator<Long> iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            Long key = iterator.next();
                            AsyncTask value = requestMap.get(key);
                            if (value != null && value.getStatus() != AsyncTask.Status.FINISHED) {
                                // Show progress spinner again if task is still running
                                ((ApiRequest) value).showProgressBar();
                                break;
                            }
                        }
                    }

                    // A network failure arrives as a result map holding only the "IOException"
                    // entry. Failures while showing the alert are caught and logged, so the
                    // caller's callback still runs.
                    if (responseMap.containsKey("IOException") && responseMap.get("IOException") != null) {
                        IOException exception = (IOException)responseMap.get("IOException");
                        try {
                            String message = "Error communicating: " + exception.toString() + "\n\nCheck your connection and try again.";
                            DialogHelper.showAlert(context, message, null);
                        } catch (Exception alertException) {
                            VPLog.e(_TAG, "Unexpected error while showing alert: " + alertException.toString());
                        }
                    }

                    if (callback != null) {
                        callback.onPostExecute(response);
                    }
                } else {
                    //It's probably an error, or unexpected result
                    VPLog.e(_TAG, "responseMap is null, unexpected error executing request.");
                }
            }
        });

        //kick off
        AsyncTask ret = task.execute(actualPath);
        //and cache the result
        requestMap.put(now, ret);

        return now;
    }

    /**
     * Cancels every unfinished task with interruption and forgets all IDs. Cancelled tasks get
     * onCancelled instead of onPostExecute, so their callbacks never fire.
     */
    public void clearRequestMap() {
        Collection<AsyncTask> values = requestMap.values();
        for (AsyncTask value : values) {
            if (value != null && value.getStatus() != AsyncTask.Status.FINISHED) {
                value.cancel(true);
            }
        }
        requestMap.clear();
    }

    /**
     * Cancels unfinished requests whose HTTP method matches method ignoring case and whose URL
     * contains api as a substring. For example, ("get", "account/") matches every GET under that
     * segment. Matching entries stay in requestMap.
     */
    public void cancelAllHttpOperations(String method, String api) {
        VPLog.d(_TAG,"--- Start cancelAllHttpOperations ---");
        Collection<AsyncTask> values = requestMap.values();
        for (AsyncTask task : values) {
            if (task instanceof ApiRequest) {
                ApiRequest request = (ApiRequest)task;
                if (request.getStatus() != AsyncTask.Status.FINISHED && request.getMethod().equalsIgnoreCase(method) && request.getPath().contains(api)) {
                    VPLog.d(_TAG, "Cancelling request with method " + method + " and path " + api);
                    // cancelCall aborts the blocking OkHttp call right away; task.cancel(true)
                    // marks the task cancelled so onPostExecute is skipped.
                    request.cancelCall();
                    task.cancel(true);
                }
            }
        }
    }

    /**
     * AsyncTask performing one HTTP request. The URL comes as the single execute parameter, and
     * postData decides between GET and POST. It owns the header copy and post data given at
     * construction and reports through the callback on the main thread.
     */
    public static class ApiRequest extends AsyncTask<String, String, HashMap<String, Object>> {

        private static final String _TAG = ApiRequest.class.getName();

        private OkHttpClient client;
        private View progressBar;
        private VPCallback callback;
        /**
         * Set on the background thread in run and read by cancelCall from the main thread; null
         * until the request has been started.
         */
        private Call call;
        private HashMap<String, String> defaultHeaders;
        private HashMap<String, Object> postData;
        private String message;
        /**
         * path and method are filled in doInBackground, so before then getPath and getMethod see
         * null values passed through strSafe.
         */
        private String path;
        private String method;

        public ApiRequest(
                OkHttpClient client,
                HashMap<String, String> defaultHeaders,
                HashMap<String, Object> postData,
                View progressBar,
                String message,
                VPCallback callback) {
            this.client = client;
            this.callback = callback;
            this.defaultHeaders = defaultHeaders;
            this.postData = postData;
            this.progressBar = progressBar;
            this.message = message;
        }

        /**
         * GET with the default headers. It blocks the calling thread until the response arrives
         * and lets network errors propagate as IOException to doInBackground.
         */
        HashMap<String, Object> run(String url) throws IOException {

            VPLog.d(_TAG, "Performing GET request");

            Request.Builder builder = new Request.Builder()
                    .url(url);

            // The same loop adds each header to the request and to a curl line for the debug log;
            // only the x-app-secret value is masked, and only in the log.
            StringBuilder curlCommand = new StringBuilder("curl -s");
            Set<String> keys = defaultHeaders.keySet();
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                String value = defaultHeaders.get(key);
                curlCommand.append(" ");
                curlCommand.append("-H ");
                curlCommand.append(key);
                curlCommand.append(":");
                // keep the credential out of the log
                curlCommand.append("x-app-secret".equals(key) ? "<redacted>" : value);
                builder.addHeader(key, StringHelper.strSafe(value));
            }
            curlCommand.append(" \"").append(url).append("\" | python -m json.tool | less");
            VPLog.d(_TAG, "API REQUEST: " + curlCommand.toString());

            final Request request = builder.build();

            long start = System.currentTimeMillis();
            call = client.newCall(request);
            Response response = call.execute();
            long end = System.currentTimeMillis();
            VPLog.d(_TAG, "Request took: " + (end - start) + "ms");

            // Result map: HTTP status, the parsed JSON body (an empty object when it can't be
            // parsed) and OkHttp's 2xx success flag.
            HashMap<String, Object> ret = new HashMap<>();
            ret.put(VPPublicApiClient._RESPONSE_CODE, response.code());
            ret.put(VPPublicApiClient._RESPONSE_JSON, jsonObjectFromResponse(response.body()));
            ret.put(VPPublicApiClient._IS_SUCCESSFULL, response.isSuccessful());

            return ret;
        }

        /**
         * POST sending postData as a URL-encoded form with the default headers; it blocks like the
         * GET variant and returns a result map of the same shape.
         */
        HashMap<String, Object> run(String url, HashMap<String, Object> postData) throws IOException {

            VPLog.d(_TAG, "Performing POST request");

            Request.Builder builder;

            FormBody.Builder formBuilder = new FormBody.Builder();

            Set<String> keys = postData.keySet();
            Iterator<String> iterator = keys.iterator();
            StringBuilder curlFormData = new StringBuilder();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Object value = postData.get(key);
                if (value != null) {
                    // A list becomes one form field per item under the same key: {"ids": [3, 7]}
                    // sends ids=3 and ids=7. List items of other types are logged and skipped.
                    if (value instanceof ArrayList) {
                        ArrayList<Object> array = (ArrayList<Object>) value;
                        for (Object listItem : array) {
                            if (listItem instanceof String || listItem instanceof Integer || listItem instanceof Double || listItem instanceof Long || listItem instanceof Float) {
                                String stringified = listItem.toString();
                                formBuilder.add(key, stringified);
                                if (curlFormData.length() > 0) curlFormData.append("&");
                                curlFormData.append(Uri.encode(key)).append("=").append(Uri.encode(stringified));
                            } else {
                                VPLog.w(_TAG,"Warn: cannot process postData listItem of type : " + listItem.getClass().getName());
                            }
                        }
                    } else if (value instanceof String || value instanceof Integer || value instanceof Double || value instanceof Long || value instanceof Float) {
                        String stringified = value.toString();
                        formBuilder.add(key, stringified);
                        if (curlFormData.length() > 0) curlFormData.append("&");
                        curlFormData.append(Uri.encode(key)).append("=").append(Uri.encode(stringified));
                    } else {
                        VPLog.w(_TAG,"Warn: cannot process postData element of type : " + value.getClass().getName());
                    }
                } else {
                    // A null value drops the key from the form entirely rather than sending an
                    // empty field.
                    VPLog.w(_TAG,"request parameter " + key + " has a value of null, ignoring " + key);
                }
            }

            builder = new Request.Builder()
                    .url(url)
                    .post(formBuilder.build());

            StringBuilder curlCommand = new StringBuilder("curl -s");
            keys = defaultHeaders.keySet();
            iterator = keys.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                String value = defaultHeaders.get(key);
                curlCommand.append(" ");
                curlCommand.append("-H ");
                curlCommand.append(key);
                curlCommand.append(":");
                // keep the credential out of the log
                curlCommand.append("x-app-secret".equals(key) ? "<redacted>" : value);
                builder.addHeader(key, StringHelper.strSafe(value));
            }
            curlCommand.append(" \"").append(url).append("\"");
            // The form data was built with Uri.encode above so the logged curl --data argument
            // holds the same fields in encoded form.
            curlCommand.append(" --data \"").append(curlFormData).append("\"");
            curlCommand.append(" | python -m json.tool | less");
            VPLog.d(_TAG, "API REQUEST: " + curlCommand.toString());

            final Request request = builder.build();

            long start = System.currentTimeMillis();
            call = client.newCall(request);
            Response response = call.execute();
            long end = System.currentTimeMillis();
            VPLog.d(_TAG, "Request took: " + (end - start) + "ms");

            HashMap<String, Object> ret = new HashMap<>();
            ret.put(VPPublicApiClient._RESPONSE_CODE, response.code());
            ret.put(VPPublicApiClient._RESPONSE_JSON, jsonObjectFromResponse(response.body()));
            ret.put(VPPublicApiClient._IS_SUCCESSFULL, response.isSuccessful());

            return ret;
        }

        /**
         * Runs on the main thread before doInBackground; shows the spinner if a view was given.
         */
        @Override
        protected void onPreExecute() {
            VPLog.d(_TAG, "--- Start onPreExecute ---");
            showProgressBar();
        }

        /**
         * Runs on the worker thread. It records the URL and method for cancelAllHttpOperations,
         * then performs the blocking call.
         */
        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            VPLog.d(_TAG, "--- Start doInBackground ---");

            path = params[0];
            HashMap<String, Object> ret = null;

            try {
                if (postData == null) {
                    method = "GET";
                    ret = run(path);
                } else {
                    method = "POST";
                    ret = run(path, postData);
                }
            } catch (IOException exception) {
                VPLog.d(_TAG, "Error executing request for path " + path + ": " + exception.toString());
                ret = new HashMap<>();
                ret.put("IOException", exception);
            } finally {
                VPLog.d(_TAG, "Done executing request");
            }

            return ret;
        }

        /**
         * Hides the spinner, then decides how the result reaches the callback. A JSON body with a
         * "C" field is checked for the 512 code. Any other non-null result is passed on directly
         * unless the task was cancelled. A null result reaches no callback.
         */
        @Override
        protected void onPostExecute(final HashMap<String, Object> response) {
            VPLog.d(_TAG, "--- Start onPostExecute ---");

            ProgressBarHelper.hide(progressBar);

            if (response != null) {

                JSONObject json = (JSONObject) response.get(VPPublicApiClient._RESPONSE_JSON);
                // Results without JSON, such as network failures, or with JSON but no "C", such as
                // an unparseable body, take the direct branch.
                if (json != null && json.has("C")) {
                    try {
                        final String responseCode = json.get("C").toString();
                        // Code 512 (as an integer) clears the stored credentials and client ID,
                        // triggers account validation and alerts the user before answering; any
                        // other code answers at once.
                        if (StringHelper.isStringValid(responseCode) && StringHelper.intValue(responseCode) == 512) {

                            // The context comes from the spinner view when there is one, else from
                            // ContextManager; if both are null, nothing is cleared, no alert is
                            // shown and the callback is never called.
                            Context context;
                            if (progressBar != null) {
                                context = progressBar.getContext();
                            } else {
                                context = null;
                            }

                            if (context == null) {
                                context = ContextManager.getContext();
                            }

                            // Marked unsuccessful whatever the HTTP status was, so callers treat a
                            // 512 body as a failure.
                            response.put(VPPublicApiClient._IS_SUCCESSFULL, false);
                            if (context != null) {
                                //remove stored credentials
                                KeystoreUserPass.getInstance().delete(context);

                                //validate the account again
                                AccountHelper.getInstance().validateAccount(context);

                                //clear the stored client id
                                DataManager.getInstance().setClientId(null);

                                //Show alert and then hand the response back
                                String title = json.has("E") ? json.getString("E") : "";
                                String msg = json.has("M") ? json.getString("M") : "";
                                // The alert uses "E" as its title and "M" as its message,
                                // defaulting to empty strings. The callback is deferred until OK
                                // is tapped, and then receives the response with "C" added as a
                                // string.
                                DialogHelper.showAlert(context, title, msg, null, null, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //Now end flow and return what we were asked to return
                                        if (!ApiRequest.this.isCancelled() && ApiRequest.this.callback != null) {
                                            response.put("C", responseCode);
                                            ApiRequest.this.callback.onPostExecute(response);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (!ApiRequest.this.isCancelled() && ApiRequest.this.callback != null) {
                                ApiRequest.this.callback.onPostExecute(response);
                            }
                        }
                    } catch (JSONException exception) {
                        // A JSON read error ends handling here with only a warning; the callback
                        // is not called.
                        VPLog.w(_TAG, "Could not parse JSON: " + exception.toString());
                    }
                } else if (!isCancelled()) {
                    if (ApiRequest.this.callback != null)
                        ApiRequest.this.callback.onPostExecute(response);
                }
            }
        }

        /**
         * Runs instead of onPostExecute for a cancelled task, so neither execute's wrapper nor the
         * caller's callback runs; it also aborts the HTTP call if that is still open.
         */
        @Override
        protected void onCancelled() {
            VPLog.d(_TAG, "--- Start onCancelled ---");
            cancelCall();
            super.onCancelled();
        }

        /**
         * Does nothing when no call has started yet or the call is already cancelled.
         */
        public void cancelCall() {
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }

        public void showProgressBar() {
            VPLog.d(_TAG,"--- Start showProgressBar ---");
            ProgressBarHelper.showSpinnerWithMessage(progressBar, message);
        }

        /**
         * Reads the whole body as one string and parses it as a JSON object. An empty body, a
         * non-object body such as an array, or a read failure yields an empty JSONObject instead
         * of an exception.
         */
        public static JSONObject jsonObjectFromResponse(ResponseBody responseBody) {
            VPLog.d(_TAG,"--- Start jsonObjectFromResponse ---");
            JSONObject json;
            try {
                json = new JSONObject(responseBody.string());
            } catch (JSONException | IOException exception) {
                json = new JSONObject();
                VPLog.w(_TAG,"--- Warn: could not parse response JSON: " + exception.toString());
            }
            return json;
        }

        public String getPath() {
            return StringHelper.strSafe(path);
        }

        public String getMethod() {
            return StringHelper.strSafe(method);
        }
    }

    /**
     * Keys of the result map that run builds and onPostExecute and callers read; note the stored
     * text of _IS_SUCCESSFULL is "IS_SUCCESSFUL".
     */
    public final static String _IS_SUCCESSFULL = "IS_SUCCESSFUL";
    public final static String _RESPONSE_CODE = "RESPONSE_CODE";
    public final static String _RESPONSE_JSON = "RESPONSE_JSON";
}
