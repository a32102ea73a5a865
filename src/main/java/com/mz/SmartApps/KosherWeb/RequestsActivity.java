/*
 * Collects a site request (email, site name, URL and notes) and posts it as form-encoded fields to
 * a form-response URL. On an HTTP 200 it stores the request locally through MyRequestActivity's
 * database helper and then opens that screen. A text watcher on the email and site-name fields
 * keeps the send button enabled only while both fields pass validation. Request ids combine a
 * per-install user id, created once and kept in the "file1" preferences, with the send time.
 * SendRequestTask makes the network call off the main thread, shows a blocking progress dialog
 * meanwhile, and hands the status code, or -1 on any exception, to a listener on the main thread.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class RequestsActivity extends AppCompatActivity {
    Button sendBtn;
    EditText mail, siteName, siteUrl, notes;
    SharedPreferences sharedPreferences;
    String userMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests_acrivity);
        setTitle("בקשה להוספת אתרים");

        // An incoming "blockedUrl" extra pre-fills the URL field; without it the field starts
        // empty.
        String url = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("blockedUrl", null);
        }

        sharedPreferences = getSharedPreferences("file1", MODE_PRIVATE);

        sendBtn = findViewById(R.id.sendButton);
        mail = findViewById(R.id.mailET);
        siteName = findViewById(R.id.siteNameET);
        siteUrl = findViewById(R.id.siteUrlET);
        notes = findViewById(R.id.notesET);

        // Only email and site name are watched because only they are validated; URL and notes may
        // be left empty.
        mail.addTextChangedListener(myTextWatcher);
        siteName.addTextChangedListener(myTextWatcher);

        userMail = sharedPreferences.getString("userMail", null);

        // Setting the saved email fires the watcher, but the button is disabled again just below,
        // so the form starts disabled until the user edits a watched field.
        mail.setText(userMail);
        siteUrl.setText(url);

        setSendBtnEnabled(false);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first stops a second tap from sending a duplicate while the task runs;
                // the button is re-enabled only on failure.
                setSendBtnEnabled(false);
                // The id is generated once and captured, so the posted form and the locally stored
                // Request carry the same request_id, which setApprovedByRequestId later matches
                // on.
                final String requestId = generateRequestId(RequestsActivity.this);
                // Each value is URL-encoded because the body is a series of key=value pairs joined
                // by "&"; an unencoded "&" or "=" in the notes would split the field.
                String mailS = getEncodedString(mail);
                String nameS = getEncodedString(siteName);
                String urlS = getEncodedString(siteUrl);
                String notesS = getEncodedString(notes);
                String data = "entry.1425956967=" + requestId + "&entry.1991090952=" + mailS + "&entry.173856998=" + nameS + "&entry.1211801882=" + urlS + "&entry.1525668632="+ notesS;
                SendRequestTask.OnGetResultListener listener = new SendRequestTask.OnGetResultListener() {
                    @Override
                    public void onGetResult(int result) {
                        // Only 200 counts as success. Any other code, including -1 from a failed
                        // connection, shows the failure message and re-enables the button for
                        // another try.
                        if(result == HttpURLConnection.HTTP_OK){
                            if(userMail == null || !userMail.equals(mail.getText().toString()))
                                saveMail();
                            // Save Request.
                            final MyRequestActivity.Request requestObj = new MyRequestActivity.Request(requestId, siteName.getText().toString(), siteUrl.getText().toString(), notes.getText().toString(),
                                    System.currentTimeMillis(), false);
                            // The local copy is built from the raw field text rather than the
                            // encoded values. It starts as pending and records the time the
                            // response arrived rather than the time of the tap.
                            MyRequestActivity.RequestDatabaseHelper requestDB = new MyRequestActivity.RequestDatabaseHelper(RequestsActivity.this);
                            requestDB.addRequest(requestObj);
                            // Open MyRequest Activity
                            Toast.makeText(RequestsActivity.this, "בקשתך התקבלה בהצלחה", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(RequestsActivity.this, MyRequestActivity.class);
                            startActivity(intent);
                        }
                        else{
                            Toast.makeText(RequestsActivity.this, "הבקשה נכשלה, נסה שוב.", Toast.LENGTH_LONG).show();
                            setSendBtnEnabled(true);
                        }
                    }
                };
                new SendRequestTask(RequestsActivity.this, listener).execute(data);
            }
        });
    }

    /**
     * apply writes in the background, but the in-memory preferences already return the new email
     * to the next read.
     */
    private void saveMail(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userMail", mail.getText().toString());
        editor.apply();
    }

    /**
     * Re-runs validation on every text change in either watched field.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            setSendBtnEnabled(isProperInput());
        }
        @Override public void afterTextChanged(Editable editable) {}
    };

    private void setSendBtnEnabled(boolean enable){
        sendBtn.setEnabled(enable);
        if(enable)
            sendBtn.setBackgroundResource(R.drawable.button_primary_color);
        else
            sendBtn.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    /**
     * Checks the email first and returns at the first failure, so while the email is invalid the
     * site-name tint is left as it was. A site name needs at least 2 characters: "ab" passes and
     * "a" fails. Each field that passes is tinted black, which clears an earlier red.
     */
    private boolean isProperInput(){
        if(mail.getText() == null || mail.getText().toString().isEmpty() || !isValidEmail(mail.getText().toString())) {
            mail.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            return false;
        }
        mail.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        if(siteName.getText() == null || siteName.getText().length() < 2){
            siteName.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            return false;
        }
        siteName.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        return true;
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * UTF-8 is always supported in Java, so the empty-string fallback is reached only if encoding
     * throws anyway.
     */
    private String getEncodedString(EditText et){
        try {
            return URLEncoder.encode(et.getText().toString(), "UTF-8");
        }catch (UnsupportedEncodingException e){
            Log.e("outputmz", "getEncodedString: " + e.toString());
            return "";
        }
    }

    /**
     * Two ids from the same install differ only when they are generated in different milliseconds,
     * because the user id part stays the same.
     */
    public static String generateRequestId(Context context) {
        return getUserId(context) + "-" + System.currentTimeMillis();
    }

    /**
     * The first call creates and saves three random letters followed by the current milliseconds;
     * later calls return the saved value. apply saves in the background, but the in-memory
     * preferences already hold the new id for any call that follows.
     */
    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("file1", MODE_PRIVATE);
        String userId = sp.getString("user_id", null);

        if (userId != null) {
            return userId;
        }

        // Generate a user-specific suffix
        StringBuilder userIdBuilder = new StringBuilder();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random random = new Random();

        for (int i = 0; i < 3; i++) {
            userIdBuilder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }

        userIdBuilder.append(System.currentTimeMillis());
        userId = userIdBuilder.toString();

        // Save the user ID for future use
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("user_id", userId);
        spe.apply();

        return userId;
    }

    // SendRequestTask class
    public static class SendRequestTask extends AsyncTask<String, Void, Integer> {
        /**
         * Used as an Activity: onPostExecute casts it to check isDestroyed, and the progress
         * dialog is built on it.
         */
        private final Context context;
        private OnGetResultListener onGetResultListener;
        private ProgressDialog progressDialog;

        public interface OnGetResultListener {
            void onGetResult(int result);
        }

        public SendRequestTask(Context context, OnGetResultListener onGetResultListener) {
            this.context = context;
            this.onGetResultListener = onGetResultListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("שולח בקשה");
            progressDialog.setMessage("שליחת הבקשה מתבצעת...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close it while the request is in progress; only
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1 if any step throws, for example when no connection can be opened; the
            // listener then treats it as a failure.
            int responseCode = -1;
            try {
                URL url = new URL("https://docs.google.com/forms/d/e/YOUR_FORM_ID/formResponse");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                try (OutputStream os = urlConnection.getOutputStream();
                     OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    // params[0] is the body already joined and encoded by the caller, and it is
                    // written unchanged; closing the writer flushes it to the connection.
                    osw.write(params[0]);
                }

                // getResponseCode completes the exchange and returns the status code from the
                // response.
                responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
            } catch (Exception e) {
                Log.e("outputmz", "sendRequest: " + e.toString());
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A destroyed activity's window is gone; the result is still stored below.
            if (!((Activity) context).isDestroyed())
                progressDialog.dismiss();
            Log.d("outputmz","Result: " + result);
            onGetResultListener.onGetResult(result);
        }
    }
}
