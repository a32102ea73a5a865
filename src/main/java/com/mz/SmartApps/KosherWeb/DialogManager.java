/*
 * Runs a staged series of one-time prompts across app launches, keeping its progress in the
 * "file1" preferences. openDialogIfNeeded reads the stage counter "currentDialog" and the time of
 * the last prompt, "lastDialog", runs at most one stage per call, and moves forward through
 * nextDialog. Stage 0 offers default-browser settings, stage 1 shows a non-cancelable help
 * message, stage 2 shows the rating dialog and stage 3 shows a share prompt. Once all stages are
 * done, or while a stage is still waiting, it checks for an immediate update at most every 12
 * hours. The update and review flows cast the context to Activity, so the context must be an
 * Activity.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.Calendar;
import java.util.Iterator;

public class DialogManager {
    private Context context;
    SharedPreferences sharedPreferences;
    /**
     * Minimum hours since the previous prompt, indexed by stage. Index 0 is never read because
     * stage 0 returns before the time check. For example, stage 2 waits 24 hours after the stage 1
     * prompt.
     */
    int[] hoursBetweenDialog = {0, 1, 24, 24};//לכל דיאלוג צריכה לעבור כמות שעות מסוימת
    /**
     * Static, so it is shared across every rating dialog in the process. After the first submit
     * sets it, a later rating dialog in the same process skips the first-click branch and acts on
     * the old rating.
     */
    static float rating=-1;//בהתחלה לא דירגנו
    private static final int REQUEST_CODE_UPDATE = 1515;
    public DialogManager(Context context) {
        this.context = context;
        // Uses the same preferences file as FaviconDownloader, which stores its "firstDownloading"
        // flag there.
        sharedPreferences = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
    }
    public void openDialogIfNeeded(){//חוק פתיחת הדיאלוגים באפליקציה
        // A fresh install has no stored value, so it starts at stage 0.
        int typeShow = sharedPreferences.getInt("currentDialog", 0);//מספר עונה מ 0 עד 4
        if(typeShow < 4){//מצב רגיל
            long lastTimeShown = sharedPreferences.getLong("lastDialog", 0);//זמן אחרון שהדיאלוג הוצג
            // Stage 0 has no wait. The dialog appears only on API 24+ and only when this app is
            // not already the default browser. The stage moves forward either way, so the offer is
            // made once.
            if(typeShow==0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isDefaultBrowser()) {
                    showDefaultBrowserDialog();
                }
                nextDialog(typeShow);
                return;
            }
            // For stage 1, the stage 0 timestamp must be at least 1 hour (3,600,000 ms) old. If it
            // is not, the call falls through to the update check below.
            if(hasPassedHours(lastTimeShown, hoursBetweenDialog[typeShow])){//עברה כמות השעות הנדרשת מאז הדיאלוג האחרון
                if(typeShow==1)
                    openDialogAskUser(false);
                else if(typeShow==2)
                    openRateUsDialog(context);
                else
                    openDialogAskUser(true);

                // The stage moves forward as soon as the dialog is shown, whatever the user then
                // does with it.
                nextDialog(typeShow);
                return;
            }
        }
        // "lastCheck" defaults to 0, so the first check runs right away. The timestamp is written
        // only in the success listener, so a failed lookup is retried on the next call.
        if(hasPassedHours(sharedPreferences.getLong("lastCheck", 0), 12))
            checkUpdateAvailable();//איתור עדכון גרסה
    }
    private void nextDialog(int typeShow){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("currentDialog", typeShow + 1);
        editor.putLong("lastDialog", Calendar.getInstance().getTimeInMillis());
        // commit writes synchronously, so the next call already sees the new stage and time.
        editor.commit();
    }
    private void setLastCheckForUpdate(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastCheck", System.currentTimeMillis());
        editor.commit();
    }

    private boolean hasPassedHours(long time, int hoursDif) {//בדיקה האם מאז עבר כמות שעות מסוימת
        long passedTime = System.currentTimeMillis()-time;

        // The long literal makes the multiplication 64-bit. For example, 24 hours is 86,400,000
        // ms. A stored time of 0 always counts as passed.
        return passedTime >= hoursDif * 3600000L;
    }

    private void showDefaultBrowserDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle);
        builder.setTitle(context.getResources().getString(R.string.default_browser_title));
        builder.setMessage(context.getResources().getString(R.string.default_browser_msg));

        // כפתור חיובי - "הגדר כברירת מחדל"
        builder.setCancelable(false);
        builder.setPositiveButton("הגדר כברירת מחדל", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // פתיחת הגדרות ברירת המחדל של המכשיר
                openDefaultBrowserSettings();
                dialog.dismiss();
            }
        });

        // כפתור שלילי - "ביטול"
        builder.setNegativeButton("ביטול", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss(); // סגירת הדיאלוג
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void openDefaultBrowserSettings() {
        // Opens the system default-apps screen, which exists from API 24. The only caller is
        // guarded by that SDK check.
        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        context.startActivity(intent);
    }

    private boolean isDefaultBrowser() {
        // Resolves the apps that handle a plain http view intent and takes the first one that has
        // a package name. If no app resolves, packageName stays empty and the result is false.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        PackageManager pm = context.getPackageManager();
        Iterator<ResolveInfo> iterator = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator();
        String packageName = "";
        while (iterator.hasNext()) {//האפליקציה הראשונה ברשימה שיש לה שם חבילה
            ResolveInfo resolveInfo = iterator.next();
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                packageName = resolveInfo.activityInfo.packageName;
                break;
            }
        }
        return packageName.equals("com.mz.SmartApps.KosherWeb");
    }
    //בדיקה האם יש עדכון חדש באפליקציה
    public void checkUpdateAvailable() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        // Runs asynchronously. Only the immediate update type is started. Any exception from the
        // Activity cast or from startUpdateFlow is logged and the app carries on.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            setLastCheckForUpdate();
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();
                try {
                    appUpdateManager.startUpdateFlow(appUpdateInfo, (Activity) context, options);
                }catch (Exception e){
                    Log.e("outputmz", "checkUpdateAvailable: "+e.toString());
                }
            }
        });
    }

    //דיאלוג בקשת האתר
    public static void openRequestSiteDialog(Context context, String url){//פתיחת דיאלוג להוספת אתר
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.add_site_dialog);
        // The add-site dialog stretches to the full screen width.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        AdManager adManager = new AdManager(context);
        Button watchVideo = dialog.findViewById(R.id.as_dialog_watch_btn);
        watchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the reward ad loads. RequestsActivity opens only
                // from the earned-reward callback, not from the click itself.
                dialog.dismiss();
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adManager.loadAndShowRewardAd(context.getString(R.string.reward_request_new_site));
                    }
                });
                adManager.setOnEarnedRewardListener(new AdManager.OnEarnedRewardListener() {
                    @Override
                    public void onEarned() {
                        Intent intent = new Intent(context, RequestsActivity.class);
                        // With a null url, RequestsActivity is started without the "blockedUrl"
                        // extra.
                        if(url != null)
                            intent.putExtra("blockedUrl", url);
                        context.startActivity(intent);
                    }
                });

            }
        });

        dialog.show();

    }

    //הצגת דיאלוג אם המשתמש רוצה לתרום לנו
    private void openDialogAskUser(boolean isRare) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialod_help_us);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.2f);
        TextView dialogDescription = dialog.findViewById(R.id.dialogDescription);
        Button closeButton = dialog.findViewById(R.id.closeButton);

        // In the rare variant the button shares the app and leaves the dialog open, so the user
        // closes it by back or by tapping outside. In the other variant only the button can close
        // it.
        if(isRare) {
            dialogDescription.setText(context.getResources().getString(R.string.helpus_grow_msg));
            closeButton.setText("שתף עם חברים");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.shareText(context, context.getResources().getString(R.string.share_app_str));
                }
            });
            dialog.setCancelable(true);
        }
        else {
            dialog.setCancelable(false);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    };

    //דיאלוג דירוג
    public static void openRateUsDialog(Context context) {
        ReviewManager reviewManager = ReviewManagerFactory.create(context);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rate_us_dialog);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        Button submitButton = dialog.findViewById(R.id.submitButton);
        TextView msgTitle = dialog.findViewById(R.id.rate_d_title);
        TextView msgText = dialog.findViewById(R.id.rate_d_msg);

        // The button works in two clicks. The first click records the rating and changes the
        // texts. The second click closes the dialog, and it also opens the store page when the
        // rating was 4 or more.
        submitButton.setOnClickListener(v -> {
            if(rating==-1) {
                rating = ratingBar.getRating();
                msgTitle.setText("תודה רבה על המשוב!");
                msgText.setText(context.getResources().getString(R.string.msg_rate));
                ratingBar.setVisibility(View.GONE);
                // A rating of 4 or more starts the in-app review and relabels the button so the
                // second click opens the store listing. Lower ratings just get a close button.
                if (rating >= 4) {
                    msgText.setText(context.getResources().getString(R.string.rate_positive));
                    requestReview(reviewManager, context);
                    submitButton.setText(context.getResources().getString(R.string.rate_on_google_play));
                } else {
                    submitButton.setText("סגור");
                }
            }else{
                if(rating>=4){
                    dialog.dismiss();
                    // Builds the store listing address from this app's own package name.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }else{
                    dialog.dismiss();
                }
            }
        });


        dialog.show();
    }
    private static void requestReview(ReviewManager reviewManager,Context context) {
        // Asks for review info asynchronously and launches the review flow only if that request
        // succeeds. The completion of the flow is ignored.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    // Start the in-app review flow
                    Task<Void> flow = reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished; no matter the result, we continue our app flow.
                        }
                    });
                }
            }
        });
    }

}
