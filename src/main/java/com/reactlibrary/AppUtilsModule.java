/*
 * Exposes native Android helpers to React Native JavaScript under the module name returned by
 * getName. It can launch another installed app by package, open a store details page through a
 * caller-chosen store activity, read the device's line-one phone number (asking for permission
 * first when needed), and report whether given packages are installed. Calls share no state beyond
 * the application context and the foreground Activity, which getCurrentActivity may return as
 * null.
 */
package com.reactlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AppUtilsModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public static final String PACKAGE_WECHAT = "com.tencent.mm";
  public static final String PACKAGE_QQ = "com.tencent.mobileqq"; // 手机QQ
  public static final String PACKAGE_SINA = "com.sina.weibo"; // 微博

  public static final String PACKAGE_QZONG = "com.qzone"; // QQ空间

  public static final String ACTIVITY_SHARE_QQ_FRIEND = "com.tencent.mobileqq.activity.JumpActivity";
  public static final String ACTIVITY_SHARE_QQ_ZONE = "com.qzonex.module.operation.ui.QZonePublishMoodActivity";
  public static final String ACTIVITY_SHARE_SINA_FRIEND = "com.sina.weibo.weiyou.share.WeiyouShareDispatcher";
  public static final String ACTIVITY_SHARE_SINA_CONTENT = "com.sina.weibo.composerinde.ComposerDispatchActivity";
  public static final String ACTIVITY_SHARE_WECHAT_FRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
  public static final String ACTIVITY_SHARE_WECHAT_MOMENT = "com.tencent.mm.ui.tools.ShareToTimeLineUI";


  public AppUtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module through NativeModules under this exact key, so renaming it
    // breaks every caller.
    return "AppUtils";
  }

  /**
   * Any failure, such as a package with no launch intent (getLaunchIntentForPackage gives null) or
   * no foreground activity, ends in the empty catch, so nothing opens and nothing is reported
   * back.
   */
  @ReactMethod
  /**
   *  打开外部应用
   *  @param packageName 应用包名
   */

  public void openApp(String packageName) {
    Activity currentActivity = getCurrentActivity();
    PackageManager pm = reactContext.getPackageManager(); // 获得PackageManager对象
    try {
      Intent mainActivityIntent = pm.getLaunchIntentForPackage(packageName); // 获得启动外部APP对应的Intent
      currentActivity.startActivity(mainActivityIntent);
    } catch (Exception e) {
    }
  }

  @ReactMethod
  /**
   *  跳转到应用市场
   *  @param options 应用市场的包名和类名
   *  @param appId 要在市场中打开的应用包名
   */
  public void goToMarket(ReadableMap options, String appId) {
    Uri uri = Uri.parse("market://details?id=" + appId);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      Activity currentActivity = getCurrentActivity();
      // Pins the intent to one store activity: options.appID is its package and options.className
      // its activity class. If that activity is missing, startActivity throws and the error is
      // only printed.
      intent.setClassName(options.getString("appID"), options.getString("className"));
      currentActivity.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  /**
   * 获取手机号码
   * !! 因权限敏感性，用此方法返回的手机号需前端判空处理
   */
  public void getPhoneNumber(Promise promise) {
    // 如果没有权限，先请求权限，再次调用
    String phoneNumber = _getPhoneNumber();
    // An empty string means no permission was granted. requestPermissions returns before the user
    // answers, so the second read normally still sees the old state, and JavaScript has to call
    // again after granting.
    if ("".equals(phoneNumber)) {
      initPermission();
      phoneNumber = _getPhoneNumber();
    }

    // getLine1Number can return null, so the promise may resolve with null as well as with an
    // empty string.
    promise.resolve(phoneNumber);
  }

  private String _getPhoneNumber() {
    String phoneNumber = "";

    // && binds tighter than ||, so the number is read only when an activity exists and at least
    // one of the three phone or SMS permissions is granted.
    if (!(getCurrentActivity() == null || getCurrentActivity()
        .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
        && getCurrentActivity().checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
        && getCurrentActivity().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)) {
      TelephonyManager telephonyManager = (TelephonyManager) reactContext.getApplicationContext()
          .getSystemService(Context.TELEPHONY_SERVICE);
      phoneNumber = telephonyManager.getLine1Number();
    }
    return phoneNumber;
  }

  private void initPermission() {
    // Only READ_PHONE_STATE is ever requested, and the request is skipped when it is already
    // granted or there is no activity.
    List<String> mPermissionList = new ArrayList<>();

    if (ActivityCompat.checkSelfPermission(reactContext,
        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      mPermissionList.add(Manifest.permission.READ_PHONE_STATE);
    }
    String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
    if (!mPermissionList.isEmpty() && getCurrentActivity() != null) {
      // Request code 1. No permission-result callback in this class reads it.
      ActivityCompat.requestPermissions(getCurrentActivity(), permissions, 1);
    }
  }

  /**
   * The callback, when given, receives the same boolean that is returned. An empty packageName
   * throws inside the try, so the result stays false and the callback still fires.
   */
  @ReactMethod
  /**
   *  判断是否安装指定包名的应用
   *  @param packageName 必传参数，应用包名
   *  @return
   */
  public boolean isInstalled(String packageName, @Nullable Callback callback) {
    boolean result = false;

    try {

      if (TextUtils.isEmpty(packageName)) {
        throw new Exception("请传入指定包名！");
      }

      PackageManager packageManager = reactContext.getPackageManager();
      // On Android 11 and later this list holds only packages visible to this app, so an installed
      // app can be missed unless the manifest declares it.
      List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
      if (packInfos != null) {
        for (int i = 0; i < packInfos.size(); i++) {
          if (packageName.equals(packInfos.get(i).packageName)) {
            result = true;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (callback != null) {
      callback.invoke(result);
    }

    return result;
  }

  /**
   * Same full scan as isInstalled, fixed to PACKAGE_WECHAT. There is no try here, so an exception
   * from the package manager reaches the bridge.
   */
  @ReactMethod
  /**
   *  判断是否安装微信
   *  @return
   */
  public boolean isWeChatAvailable(@Nullable Callback callback) {
    boolean result = false;

    PackageManager packageManager = reactContext.getPackageManager();
    List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
    if (packInfos != null) {
      for (int i = 0; i < packInfos.size(); i++) {
        if (packInfos.get(i).packageName.equals(PACKAGE_WECHAT)) {
          result = true;
        }
      }
    }

    if (callback != null) {
      callback.invoke(result);
    }

    return result;
  }

  /**
   * Same scan again, fixed to PACKAGE_QQ.
   */
  @ReactMethod
  /**
   *  判断是否安装QQ
   *  @return
   */
  public boolean isQQClientAvailable(@Nullable Callback callback) {
    boolean result = false;

    PackageManager packageManager = reactContext.getPackageManager();
    List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
    if (packInfos != null) {
      for (int i = 0; i < packInfos.size(); i++) {
        if (packInfos.get(i).packageName.equals(PACKAGE_QQ)) {
          result = true;
        }
      }
    }

    if (callback != null) {
      callback.invoke(result);
    }

    return result;
  }

  @ReactMethod
  public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
    // callback must be non-null. For example ("a", 3) yields "Received numberArgument: 3
    // stringArgument: a".
    callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
  }
}
