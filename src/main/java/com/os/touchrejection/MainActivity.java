/*
 * Decides at launch what the user still has to set up, and otherwise closes at once. A
 * version-code check first re-arms the "goToSetting" and "conduction" preference flags after an
 * install or update. Then the steps run in a fixed order: overlay permission, a one-time trip to
 * SettingActivity, and the accessibility-service check. When every step is already satisfied, it
 * sends the running service an accessibility event and finishes without showing any screen.
 */
package com.os.touchrejection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

//起動時にアクセシビリティサービスを有効にすべきか確認し、構成を促すクラス

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.activity_main);

        // 設定の読み込み
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //アプリとバージョンチェック
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = packageInfo.versionCode;

        // The stored code defaults to 0, so it differs on a first install as well as after an
        // update; both flags are then set true, so SettingActivity and its intro dialog appear
        // again.
        int pref_version = pref.getInt("versionCode", 0);
        if(pref_version != versionCode){
            pref.edit().putInt("versionCode", versionCode).apply();

            pref.edit().putBoolean("goToSetting", true).apply();

            pref.edit().putBoolean("conduction", true).apply();
        }

        // 設定画面を開くべきかを表す変数
        boolean goToSetting = pref.getBoolean("goToSetting", true);

        // While overlay permission is missing, neither the settings step nor the accessibility
        // step runs; the dialog's OK opens this package's permission page and closes the activity.
        if(!Settings.canDrawOverlays(this)){
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())) ;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;

            alertDialog(R.string.canDrawOverlays_title, R.string.canDrawOverlays_request, intent);

        } else if (goToSetting){
            // The flag is cleared before SettingActivity starts, so the next launch skips straight
            // to the accessibility check.
            pref.edit().putBoolean("goToSetting", false).apply();
            Intent intent = new Intent(this, SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {
            // アクセシビリティ設定のOnOff状態を取得
            String enabled_accessibility_services = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null setting is treated as an empty list, so the contains check below fails and
            // the user is asked to enable the service.
            if (enabled_accessibility_services == null) {
                enabled_accessibility_services = "";
            }
            // これは自分のサービスを指す文字列
            String my_service = this.getPackageName() + "/" + TouchRejectService.class.getName();

            // 有効になっていないなら通知し，アクセシビリティの設定を開いてあげる
            if (!enabled_accessibility_services.contains(my_service)) {
                // The system stores enabled services as package/class names, so the match string
                // here is, for example,
                // "com.os.touchrejection/com.os.touchrejection.TouchRejectService".
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                alertDialog(R.string.accessibility_title, R.string.accessibility_request, intent);
            }

            // すでにONになっているので，サービスにイベントを送って閉じる
            else {
                AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
                // The synthetic window-state event names this package and activity class, so the
                // enabled service receives an event for this launch before the activity finishes.
                AccessibilityEvent ev = AccessibilityEvent.obtain();
                ev.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                ev.setPackageName(this.getPackageName());
                ev.setClassName(this.getClass().getName());
                try {
                    am.sendAccessibilityEvent(ev);
                } catch (IllegalStateException ignored) {
                    // Accessibilityが使えない状態だと例外が出る
                }
                finish();
            }
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by touching outside it; its only button starts
     * start_intent and then finishes this activity, so the activity stays open until OK is
     * pressed.
     */
    private void alertDialog(int title, int message, Intent start_intent){
        // ダイアログを表示してユーザに通知
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(start_intent);
                finish();
            }
        });
        // ダイアログの外を押されても無視してほしい
        builder.setCancelable(false);
        builder.show();
    }
}
