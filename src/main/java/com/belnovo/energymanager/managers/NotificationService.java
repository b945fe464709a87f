/*
 * Shows incoming push messages as notifications and reports device registration, unregistration,
 * delivery and clicks to a web API. The framework creates the service through the public
 * constructor, but the user id, remember token, opt-in flag and context live on a separate static
 * INSTANCE built by getInstance; onNewToken and the static methods all go through that instance.
 * Registration is sent only once the instance has a context, notifications are allowed and both
 * the id and token are non-empty, so the setters can be called in any order. Each API call runs on
 * an ApiManagerTask, which posts form-encoded parameters plus an API token and logs the JSON
 * "success" result.
 */
package com.belnovo.energymanager.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.belnovo.energymanager.BuildConfig;
import com.belnovo.energymanager.MainActivity;
import com.belnovo.energymanager.R;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Service extending Firebase Messaging service for sending and receiving notifications
 */
public class NotificationService extends FirebaseMessagingService {
    private static final String TAG = "NotificationService";
    private static final String REGISTER_DEVICE_ENDPOINT = "/api/register-device";
    private static final String UNREGISTER_DEVICE_ENDPOINT = "/api/unregister-device";
    private static final String LOG_CLICK_ENDPOINT = "/api/log-message-clicked";
    private static final String LOG_DELIVERED_ENDPOINT = "/api/log-message-delivered";

    /**
     * Volatile so the double-checked creation in getInstance publishes the fully built instance to
     * other threads.
     */
    private static volatile NotificationService INSTANCE;

    /**
     * Variable for getting context for the service
     */
    private Context ctx = null;

    /**
     * Unique user identifier
     */
    private String userId = null;

    /**
     * Variable for holding the user remember token
     */
    private String rememberToken = "";

    /**
     * Variable that tells if service should send commands to API
     */
    private Boolean allowNotifications = true;

    public NotificationService()
    {
    }

    public void onCreate()
    {
        super.onCreate();
        // Only fills the framework-created object's own ctx; INSTANCE gets its context from
        // getInstance.
        ctx = getApplicationContext();
    }


    private NotificationService(Context ctx)
    {
        this.ctx = ctx;
    }


    public static NotificationService getInstance(Context ctx)
    {
        // Double-checked locking: the first call creates the instance under the class lock, and
        // later calls skip the lock.
        if (INSTANCE == null) {
            synchronized (NotificationService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotificationService(ctx);
                }
            }
        }
        else if (INSTANCE.ctx == null)
        {
            INSTANCE.ctx = ctx;
        }

        return INSTANCE;
    }


    /**
     * Method that does notification device registration if both parameters where set (remember token, user id)
     */
    public static void serverTokenRegistration()
    {
        // Does nothing until getInstance has supplied a context. It reads only the shared INSTANCE
        // fields, so the setters are called on that instance.
        if(INSTANCE == null || INSTANCE.ctx == null)
        {
            return;
        }

        if(!INSTANCE.allowNotifications)
        {
            return;
        }

        String rememberToken = INSTANCE.rememberToken;
        String userId = INSTANCE.userId;

        // Both values must be non-null and non-empty; the token starts as "" and the id as null,
        // so nothing is sent until both setters have run.
        if (rememberToken != null && !rememberToken.isEmpty() && userId != null && !userId.isEmpty())
        {
            registerDevice();
        }
    }


    /**
     * Method for setting user id
     *
     * @param userId String with user unique identifier
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
        serverTokenRegistration();
    }


    /**
     * Method for setting device remember token
     *
     * @param rememberToken String with device remember token
     */
    public void setRememberToken(String rememberToken)
    {
        this.rememberToken = rememberToken;
        serverTokenRegistration();
    }

    /**
     * Method for setting allow notification
     *
     * @param allowNotifications Boolean that says if notifications should be enabled or disabled
     */
    public void setAllowNotifications(Boolean allowNotifications)
    {
        // Turning notifications off only blocks later registrations; it sends no unregistration.
        this.allowNotifications = allowNotifications;

        if(allowNotifications)
        {
            serverTokenRegistration();
        }
    }


    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");
        // Stores the new token on INSTANCE, not on this framework-created object, and re-registers
        // if the user id is already known.
        getInstance(getApplicationContext()).setRememberToken(s);
    }


    @Override
    public void handleIntent(Intent intent) {
        Bundle intentExtras = intent.getExtras();

        // The base class's handleIntent is not called, so every intent delivered here is shown as
        // a notification.
        sendNotification(intentExtras);
    }


    private void sendNotification(Bundle messageData)
    {
        // Falls back to "no_id" so the delivery log and the click extra always carry a value.
        String messageId = messageData.getString("google.message_id", "no_id");

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        // CLEAR_TOP brings an existing MainActivity forward, and the extras let it know it was
        // opened from this notification and by which message.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("fromNotification", true);
        intent.putExtra("messageId", messageId);

        // FLAG_UPDATE_CURRENT with request code 0 means each new notification replaces the extras
        // of the previous pending intent; FLAG_IMMUTABLE stops other apps changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = messageData.getString("gcm.notification.title");
        String text = messageData.getString("gcm.notification.body");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fcm_default_channel")
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.teal_700, getTheme()))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; creating the channel again with the same id does
        // not add a second one.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel("fcm_default_channel", "Energy manager", importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Id 0 is reused, so a new message replaces the notification still on screen instead of
        // stacking.
        notificationManager.notify(0, builder.build());

        logMessageDelivered(messageId);
    }


    /**
     * Register device to web api service method
     */
    private static void registerDevice()
    {
        // A mutable map is required because the ApiManagerTask constructor adds "api_token" to it.
        Map<String, String> params = new HashMap<String, String>(){{
            put("user_id", INSTANCE.userId);
            put("token", INSTANCE.rememberToken);
            put("type", "1");
            // Example: a device reporting model "Pixel", type "user" and id "ABC" yields
            // "Pixel;user;ABC;".
            put("device_id", android.os.Build.MODEL+";"+android.os.Build.TYPE+";"+ android.os.Build.ID+";");
            put("app_version", String.valueOf(BuildConfig.VERSION_CODE));
            put("timezone", TimeZone.getDefault().getID()); // Timezone sent to server
        }};

        try {
            // The task's constructor reads INSTANCE.ctx; serverTokenRegistration checks it before
            // this runs.
            new ApiManagerTask(REGISTER_DEVICE_ENDPOINT, params).execute();
        } catch (Exception e) {
            Log.e(TAG, "Token registration failed");
        }

    }


    /**
     * Unregister device to web api service method
     */
    public static void unregisterDevice()
    {
        if(INSTANCE == null)
        {
            return;
        }

        // Only null is rejected here, so an empty remember token still sends a request.
        if(INSTANCE.userId == null)
        {
            return;
        }

        if(INSTANCE.rememberToken == null)
        {
            return;
        }

        Map<String, String> params = new HashMap<String, String>(){{
            put("user_id", INSTANCE.userId);
            put("token", INSTANCE.rememberToken);
        }};

        try {
            // If INSTANCE has no context, the constructor throws and the catch below only logs it.
            new ApiManagerTask(UNREGISTER_DEVICE_ENDPOINT, params).execute();
        } catch (Exception e) {
            Log.e(TAG, "Token unregistration failed");
        }

    }


    /**
     * Api method to log message clicks
     *
     * @param messageId String with message ID to check which message was clicked
     */
    public static void logMessageClicked(String messageId)
    {
        Map<String, String> params = new HashMap<String, String>(){{
            put("id", messageId);
        }};

        // Nothing checks INSTANCE here, so if it is missing or has no context the exception is
        // caught below and only logged.
        try {
            new ApiManagerTask(LOG_CLICK_ENDPOINT, params).execute();
        } catch (Exception e) {
            Log.e(TAG, "Logging message clicked failed");
        }
    }


    /**
     * Api method to log message deliveries
     *
     * @param messageId String with message ID to check which message was delivered successfully
     */
    private static void logMessageDelivered(String messageId)
    {
        Map<String, String> params = new HashMap<String, String>(){{
            put("id", messageId);
        }};

        try {
            new ApiManagerTask(LOG_DELIVERED_ENDPOINT, params).execute();
        } catch (Exception e) {
            Log.e(TAG, "Logging message delivered failed");
        }
    }


    /**
     * ASYNC TASK CLASS THAT PERFORMS API CALL
     */
    private static class ApiManagerTask extends AsyncTask<String, String, String> {

        private String apiEndpoint;
        private Map<String, String> requestParams;

        public ApiManagerTask(String apiEndpoint, Map<String, String> params)
        {
            // The endpoint path is appended to the base URL from resources, e.g. base plus
            // "/api/log-message-delivered".
            this.apiEndpoint = INSTANCE.ctx.getResources().getString(R.string.notification_service_api) + apiEndpoint;
            this.requestParams = params;

            String token = INSTANCE.ctx.getResources().getString(R.string.notification_service_api_token);

            // Added last so every request carries the API token whatever the caller put in the
            // map.
            this.requestParams.put("api_token", token);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            HttpURLConnection urlConnection = null;

            Log.d(TAG, this.apiEndpoint);

            try {
                urlConnection = (HttpURLConnection) new URL(this.apiEndpoint).openConnection();
                // Read timeout 10 s, connect timeout 15 s; on timeout the catch returns whatever
                // was read so far.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Closing the writer flushes the encoded body before the response is read.
                OutputStream OS = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                writer.write(getPostDataString(this.requestParams));
                writer.flush();
                writer.close();
                OS.close();

                InputStream responseStream = urlConnection.getInputStream();
                InputStreamReader responseStreamReader = new InputStreamReader(responseStream);
                int read = 0;

                // Reads one char at a time using the platform default charset and builds the body
                // by string concatenation.
                while ((read = responseStreamReader.read()) != -1) {
                    response += (char)read;
                }

                return response;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the result is the partial or empty response, which then fails
                // JSON parsing in onPostExecute.
                return response;
            }
            finally {
                try {
                    if(urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A return inside finally replaces the value returned by the try or catch
                    // block.
                    return "Exception: " + e.getMessage();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = null;

                try {
                    // An empty or non-JSON body throws here and ends in onFail(null).
                    json = new JSONObject(result);

                } catch (Exception e1) {
                    throw e1;
                }

                // getBoolean throws if "success" is missing or not a boolean, which also leads to
                // onFail(null).
                Boolean succ = json.getBoolean("success");

                if (succ)
                {
                    this.onResponse(json);
                }
                else
                {
                    this.onFail(json);
                }

            } catch (Exception e) {
                this.onFail(null);

                e.printStackTrace();
            }
        }

        /**
         * Encodes each key and value as UTF-8 form data joined by "&"; the order follows HashMap
         * iteration. Example: {"id": "a b", "api_token": "t"} gives "id=a+b&api_token=t" or the
         * reverse. A null value throws inside URLEncoder, which doInBackground catches.
         */
        private String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        private void onResponse(JSONObject response)
        {
            try {
                Log.d(TAG, "API CALL SUCCESSFUL");
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error while parsing JSON response");
            }
        }

        private void onFail(JSONObject response)
        {
            // Logs the JSON body, or "response fail" when parsing failed and no JSON object
            // exists.
            Log.e(TAG, "API CALL SUCCESSFUL: " + (response == null ? "response fail" : response.toString()));
        }
    }

}
