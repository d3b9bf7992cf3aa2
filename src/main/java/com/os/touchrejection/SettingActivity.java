/*
 * Hosts the preference screen, preceded by a full-screen intro dialog whenever the "conduction"
 * flag is true. The nested fragment loads the preference XML and fills the app-selection list with
 * launcher activities at runtime. It also ties switches together: turning some on clears others.
 * Switches that need overlay or write-settings permission are refused and send the user to the
 * system page until that permission is granted. Some options are hidden depending on the Android
 * version.
 */
package com.os.touchrejection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.util.List;
import java.util.Random;

public class SettingActivity extends AppCompatActivity {

    /**
     * Static so the fragment's listeners can reach a Context. It holds the application context,
     * so no finished SettingActivity is kept, and is assigned only in onCreate.
     */
    private static Context main_context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true, and MainActivity sets it true on each version change, so the
        // intro shows on every creation of this activity until the user picks "never open".
        Boolean conduction = pref.getBoolean("conduction", true);

        if(conduction){

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setNegativeButton(R.string.never_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The false value is written first, so recreate() re-runs onCreate without the
                    // dialog and rebuilds the preference fragment.
                    pref.edit().putBoolean("conduction", false).apply();
                    dialog.dismiss();
                    recreate();
                }
            });

            // Close only dismisses the dialog, so it appears again the next time this activity is
            // created.
            ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Returning true consumes every key, including Back, so only the two buttons can close
            // the dialog.
            ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });

            View layout = getLayoutInflater().inflate(R.layout.custom_dialog, null);

            TextView textview = layout.findViewById(R.id.textview_conduction);
            String str_org = getString(R.string.conduction);
            textview.setText(Html.fromHtml(str_org, Html.FROM_HTML_MODE_COMPACT));

            ImageView imageview = layout.findViewById(R.id.imageview_conduction);
            // nextInt(8) yields 0 to 7, so one of the drawables conduction0 to conduction7 is
            // looked up by field name on R.drawable; for example, 3 becomes "conduction3". If the
            // lookup fails, image_id keeps conduction0.
            String image_name = "conduction"+Integer.toString(new Random().nextInt(8));
            int image_id = R.drawable.conduction0;
            try{
                image_id = R.drawable.class.getField(image_name).getInt(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            imageview.setImageResource(image_id);

            Button button_link_original = layout.findViewById(R.id.bt_link_original);
            button_link_original.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://original-site.example/5"));
                    startActivity(intent);
                }
            });

            ad.setView(layout);

            AlertDialog dlg = ad.create();
            // The window attributes are copied and widened to MATCH_PARENT on the created dialog
            // before show(), which makes the intro fill the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dlg.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dlg.getWindow().setAttributes(params);

            dlg.show();
        }

        // Set before the fragment is added, so the preference listeners below can use it when the
        // user changes a switch.
        main_context = getApplicationContext();

        // replace rather than add, so after recreate() the restored fragment is swapped out and
        // the container holds only one SettingsFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference, rootKey);



            MultiSelectListPreference multi_select_allow_app_preference = findPreference("allowApp");

            // Builds one entry per launcher activity of the current user: the label is shown and
            // the package name is stored. An app with several launcher activities therefore
            // appears several times with the same value.
            List<LauncherActivityInfo> activities = ((LauncherApps) super.getContext().getSystemService(Context.LAUNCHER_APPS_SERVICE)).getActivityList(null, Process.myUserHandle());
            CharSequence[] entries = new CharSequence[activities.size()];
            CharSequence[] entry_values = new CharSequence[activities.size()];
            for(int i = 0; i < activities.size(); i++){
                LauncherActivityInfo info = activities.get(i);
                entry_values[i] = info.getComponentName().getPackageName();
                entries[i] = info.getLabel();
            }
            multi_select_allow_app_preference.setEntries(entries);
            multi_select_allow_app_preference.setEntryValues(entry_values);


            SwitchPreference switch_floating_icon_preference = findPreference("floating_icon");
            switch_floating_icon_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (boolean) newValue;
                    // Returning false rejects the change, so the switch stays off while overlay
                    // permission is missing; the user must grant it and then toggle the switch
                    // again.
                    if(value && !Settings.canDrawOverlays(main_context)) {
                        Toast.makeText(main_context, R.string.canDrawOverlays_request,Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + main_context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);

                        return false;
                    }else {

                        // Any accepted change, whether on, or off with permission missing, clears
                        // allow, hover and auto_rejection, so those modes never stay on together
                        // with the floating icon.
                        SwitchPreference switch_allow_preference = findPreference("allow");
                        switch_allow_preference.setChecked(false);

                        SwitchPreference switch_hover_preference = findPreference("hover");
                        switch_hover_preference.setChecked(false);

                        SwitchPreference switch_auto_rejection = findPreference("auto_rejection");
                        switch_auto_rejection.setChecked(false);

                        return true;
                    }
                }
            });

            SwitchPreference switch_air_command_preference = findPreference("air_command");
            switch_air_command_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Any change to air_command, on or off, clears the allow, hover,
                    // auto_rejection and floating_icon switches.
                    SwitchPreference switch_allow_preference = findPreference("allow");
                    switch_allow_preference.setChecked(false);

                    SwitchPreference switch_hover_preference = findPreference("hover");
                    switch_hover_preference.setChecked(false);

                    SwitchPreference switch_auto_rejection = findPreference("auto_rejection");
                    switch_auto_rejection.setChecked(false);

                    SwitchPreference switch_floating_icon_preference = findPreference("floating_icon");
                    switch_floating_icon_preference.setChecked(false);

                    return true;
                }
            });
            // Hidden on every API level; the listener is still attached, and the stored value
            // stays in the preferences.
            switch_air_command_preference.setVisible(false);



            SwitchPreference display_timeout_preference = findPreference("display_timeout");
            EditTextPreference default_display_off_time_preference = findPreference("default_display_off_time");
            display_timeout_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning the switch off is always accepted, and turning it on needs
                    // write-settings permission. In both accepted cases, the current system
                    // screen-off timeout, in milliseconds, is saved as the value to fall back to.
                    if(!(boolean) newValue || Settings.System.canWrite(main_context)) {
                        try {
                            default_display_off_time_preference.setText(Integer.toString(Settings.System.getInt(main_context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT)));
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                            // When the system has no timeout value stored, 30000 ms (30 s) is
                            // saved instead.
                            default_display_off_time_preference.setText(Integer.toString(30000));
                        }

                        return true;
                    }else{

                        // Rejecting the change keeps the switch off; the user is sent to the
                        // write-settings page and must toggle the switch again afterwards.
                        Toast.makeText(main_context,R.string.setting_write_permission,Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + main_context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                        return false;
                    }
                }
            });


            // The all_touch_sec option is shown only on Android 11 (API level R) and later.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                SwitchPreference switch_all_touch_sec_preference = findPreference("all_touch_sec");
                switch_all_touch_sec_preference.setVisible(false);
            }
        }
    }
}
