/*
 * Shows a waiting screen while the site list updates, then after three seconds switches to a
 * finished state with a done image, success texts and a coloured OK button. Leaving by back or by
 * OK is blocked until that switch sets the finish flag.
 */
package com.mz.SmartApps.KosherWeb;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UpdaterActivity extends AppCompatActivity {
    ImageView imgTitle;
    TextView subTitle;
    TextView title;
    ProgressBar progressBar;
    Button okBtn;
    /**
     * Gate read by onBackPressed; only setFinish sets it.
     */
    private boolean finish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater);
        imgTitle = findViewById(R.id.title_img_updater);
        subTitle = findViewById(R.id.subtitle_tv_updater);
        title = findViewById(R.id.title_tv_updater);
        progressBar = findViewById(R.id.progress_updater);
        okBtn = findViewById(R.id.ok_button_updater);
        Bundle bundle = getIntent().getExtras();
        // Without extras no timer starts, so finish stays false and the screen cannot be left by
        // back or OK.
        if (bundle != null) {
            int newVersion = bundle.getInt("newVersion");
            // Handler() binds to this thread's Looper, the main one in onCreate, so setFinish runs
            // where views can be changed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFinish();
                }
            }, 3000);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the OK button obeys the same finish gate.
                onBackPressed();
            }
        });
    }

    private void setFinish() {
        finish = true;
        imgTitle.setImageResource(R.drawable.ic_done);
        title.setText("הדפדפן עודכן בהצלחה!");
        subTitle.setText("אתרים חדשים נוספו למאגר האתרים הכשרים שלנו");
        progressBar.setVisibility(View.GONE);
        okBtn.setClickable(true);
        okBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onBackPressed() {
        if (finish) super.onBackPressed();
    }
}
