/*
 * Sends GET, PUT and POST requests to the dispatch API in the background and reports each result
 * to an ApiCommunicatorReceiver. Each receive method builds the URL from the base URL, a path, an
 * optional action and query parameters, then starts a fresh AsyncTask that runs the blocking HTTP
 * call off the main thread. The shared retrievingResponse stores the status line in the task.
 * onPostExecute then runs on the main thread and uses that status line to pick receiveResponse for
 * 200 or 201 and receiveError for anything else. It passes the caller's tag back unchanged so one
 * receiver can tell its requests apart.
 */
package com.LanriTra.Tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCommunicator {

    private final static String TAG = ".Tools.ApiCommunicator";

    /**
     * Reads the system property on every call and falls back to the built-in default when it is
     * unset. prepareUrl concatenates destinationURL directly, with no separator added.
     */
    public static String getApiUrl(){
          return System.getProperty("dispatch.api.url", "http://android.cabs-dispatch.example:7200/api/");
    }


    //Make singleton
    private static ApiCommunicator instance;
    /**
     * Created lazily on first use. It holds no per-request state, because each task carries its
     * own receiver, headers and tag.
     */
    public static ApiCommunicator sharedInstance(){
        if (instance==null) { instance = new ApiCommunicator(); }
        return instance; }



    /**
     * Returns at once; the result arrives later through the receiver. A new task is created per
     * call because an AsyncTask instance can be executed only once.
     */
    public void receiveGet(ApiCommunicatorReceiver receiver, String destinationURL, String action,
                           Map<String, String> paramValues, Map<String, String> headersParams, String tag)
    {
        String url = prepareUrl(destinationURL, action, paramValues);
        new ApiRequestGetTask(receiver, headersParams, tag).execute(url);
    }

    public void receivePut(ApiCommunicatorReceiver receiver, String destinationURL, String action,
                           Map<String, String> paramValues, Map<String, String> headersParams, String tag)
    {
        String url = prepareUrl(destinationURL, action, paramValues);
        new ApiRequestPutTask(receiver, headersParams, tag).execute(url);
    }

    public void receivePost(ApiCommunicatorReceiver receiver, String destinationURL, String action,
                            Map<String, String> paramValues, Map<String, String> headersParams, Map<String, ?> bodyParams, String tag)
    {
        String url = prepareUrl(destinationURL, action, paramValues);
        new ApiRequestPostTask(receiver, tag, headersParams, bodyParams).execute(url);
    }

    /**
     * Example: destinationURL "orders", action "cancel" and params {id=5} give the base URL +
     * "orders/cancel/?id=5". Only values are URL-encoded as UTF-8; keys are appended as they are.
     */
    private String prepareUrl(String destinationURL, String action, Map<String, String> paramValues){

        StringBuilder urlBuilder = new StringBuilder(ApiCommunicator.getApiUrl().concat(destinationURL));
        // A null or empty action adds no path segment.
        if (action!=null && !action.equals("")) { urlBuilder.append("/").append(action); }

        try{
            if ((paramValues!=null) && (paramValues.size()>0)){

                // Parameter order follows the map's iteration order, so a HashMap gives no fixed
                // order.
                Object[] keys = paramValues.keySet().toArray();
                int paramsNumber = keys.length;

                String currentKey = keys[0].toString();

                urlBuilder.append("/?").append(currentKey).append("=")
                        .append(URLEncoder.encode(paramValues.get(currentKey), "utf-8"));
                for(int i=1;i<paramsNumber; i++){
                    currentKey = keys[i].toString();
                    urlBuilder.append("&").append(currentKey).append("=")
                            .append(URLEncoder.encode(paramValues.get(currentKey), "utf-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e){
            Log.d(TAG, "Error while preforming URL");
            e.printStackTrace();
        }

        return urlBuilder.toString();
    }


    /**
     * statusLine is written by the background request and read in onPostExecute. It stays null
     * when no response was received, and onPostExecute treats that as a failure with code 0.
     */
    private abstract class AbstractApiRequestTask extends AsyncTask <String, Integer, String>{

        private StatusLine statusLine;
        private ApiCommunicatorReceiver receiver;
        private String tag;

        protected AbstractApiRequestTask(ApiCommunicatorReceiver receiver, String tag){
            this.receiver = receiver;
            this.tag = tag;
        }

        @Override
        protected abstract String doInBackground(String... params);

        /**
         * Uses a new DefaultHttpClient for each request and buffers the whole body in memory.
         * ByteArrayOutputStream.toString() decodes it with the platform default charset. Returns
         * null on IOException.
         */
        public String retrievingResponse(HttpRequestBase httpRequestBase){

            HttpClient client = new DefaultHttpClient();

            String response = null;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                HttpResponse httpresponse = client.execute(httpRequestBase);
                statusLine = httpresponse.getStatusLine();
                // A response without a body (204) gives an empty text.
                if (httpresponse.getEntity() != null) httpresponse.getEntity().writeTo(out);
                out.close();
                response = out.toString();
            }
            catch (IOException e) {

                // Handle on UI thread; a body cut off after the status line is an error too.
                e.printStackTrace();
                statusLine = null;

                // The Handler is bound to the main looper, so isOnlineCheck runs on the main
                // thread rather than on the background thread.
                Handler mainHandler = new Handler(AppDelegate.getContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ServerCommunicator.isOnlineCheck();
                    }
                };
               mainHandler.post(myRunnable);

            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Example: a 404 with reason "Not Found" and body "x" gives receiveError(404, "Not
            // Found:x", tag). A 204 also goes to receiveError, because only 200 and 201 count as
            // success.
            if (result==null) { result=""; }

            if (statusLine==null){
                receiver.receiveError(0, "status line is null:", tag);
            }
            else{
                if ((statusLine.getStatusCode()!=HttpStatus.SC_OK) && (statusLine.getStatusCode()!=HttpStatus.SC_CREATED)){
                    receiver.receiveError(statusLine.getStatusCode(),statusLine.getReasonPhrase() + ":" + result,  tag);
                }
                else{
                    receiver.receiveResponse(result, tag);
                }
            }


        }
    }


    private class ApiRequestGetTask extends AbstractApiRequestTask {

        Map<String, String> headersParams;

        protected ApiRequestGetTask(ApiCommunicatorReceiver receiver, Map<String, String> headersParams,  String tag) {
            super(receiver, tag);
            this.headersParams = headersParams;
        }

        /**
         * HttpGet throws IllegalArgumentException for a malformed URL. That case returns null with
         * statusLine never set, so the receiver gets error code 0. setHeader keeps only the last
         * value for any header name.
         */
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                HttpGet request = new HttpGet(params[0]);

                if (headersParams!=null){
                    for (String key : headersParams.keySet()) {
                        Log.e(TAG, "Header: " + key);
                        request.setHeader(key, headersParams.get(key));
                    }
                }
                response = retrievingResponse(request);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Adds nothing; the base class turns the result into a receiver callback.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private class ApiRequestPutTask extends AbstractApiRequestTask{

        Map<String, String> headersParams;

        protected ApiRequestPutTask(ApiCommunicatorReceiver receiver, Map<String, String> headersParams, String tag) {
            super(receiver, tag);
            this.headersParams = headersParams;
        }

        /**
         * Sends no body; paramValues reach the server only through the query string.
         */
        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                HttpPut request = new HttpPut(params[0]);

                if (headersParams!=null){
                    for (String key : headersParams.keySet()) {
                        request.setHeader(key, headersParams.get(key));
                    }
                }
                response = retrievingResponse(request);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    private class ApiRequestPostTask extends AbstractApiRequestTask {

       Map<String, ?> bodyParams;
       Map<String, String> headersParams;

        public ApiRequestPostTask(ApiCommunicatorReceiver receiver, String tag, Map<String, String> headersParams, Map<String, ?> bodyParams) {
            super(receiver, tag);
            this.headersParams = headersParams;
            this.bodyParams = bodyParams;
        }

        /**
         * Builds the body as a flat JSON object from bodyParams. An empty or null map still sends
         * "{}".
         */
        @Override
        protected String doInBackground(String... params) {

            JSONObject jsonBody = new JSONObject();

            HttpPost request = new HttpPost(params[0]);

            try {

                if (bodyParams!=null){
                    for (String key : bodyParams.keySet()) {
                        Log.e(TAG, "Body: " + key);
                        jsonBody.put(key, bodyParams.get(key));
                    }
                }

                StringEntity stringEntity = new StringEntity(jsonBody.toString(), "UTF-8");
                request.setEntity(stringEntity);

                // The defaults are set before the caller's headers, so a caller header with the
                // same name replaces them.
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json; charset=utf-8");

                if (headersParams!=null){
                    for (String key : headersParams.keySet()) {
                        Log.e(TAG, "Header: " + key);
                        request.setHeader(key, headersParams.get(key));
                    }
                }

                return retrievingResponse(request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }



}
