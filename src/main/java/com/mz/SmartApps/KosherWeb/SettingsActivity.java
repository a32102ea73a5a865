/*
 * Shows two switches for blocking images and videos and keeps each one's state as a boolean in the
 * private preferences file "file1". onCreate loads the stored values into the switches, then
 * attaches listeners that write every later toggle back under the same key. The static
 * getSwitchValue reads those keys with any Context, so the flags can be checked without this
 * screen open.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

        /**
         * Keys shared by saveSwitchValue and getSwitchValue; renaming either string orphans values
         * already stored.
         */
        public static final String KEY_BLOCK_IMG = "blockImg";
        public static final String KEY_BLOCK_VIDEO = "blockVideo";
        SharedPreferences
                settingsPreferences;
        private Switch
                blockImgSwitch,
                blockVideoSwitch;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_settings);
            setTitle("הגדרות");
            settingsPreferences = getSharedPreferences("file1", MODE_PRIVATE);

            blockImgSwitch = findViewById(R.id.block_img_switch);
            blockVideoSwitch = findViewById(R.id.block_video_switch);
            // Switches are restored before listeners are attached, so restoring state triggers no
            // save.
            blockImgSwitch.setChecked(getSwitchValue(this, KEY_BLOCK_IMG));
            blockVideoSwitch.setChecked(getSwitchValue(this, KEY_BLOCK_VIDEO));

            blockImgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveSwitchValue(KEY_BLOCK_IMG, isChecked);
                }
            });

            blockVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveSwitchValue(KEY_BLOCK_VIDEO, isChecked);
                }
            });
        }

        private void saveSwitchValue(String switchId, boolean value) {
            SharedPreferences.Editor editor = settingsPreferences.edit();
            editor.putBoolean(switchId, value);
            // commit writes synchronously, so a later getSwitchValue call already sees the new
            // value.
            editor.commit();
        }

        public static boolean getSwitchValue(Context context, String switchId) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "file1", MODE_PRIVATE);
            // A key never written reads as false, so both kinds of blocking start off.
            return sharedPref.getBoolean(switchId, false);
        }
    }
