/*
 * Checks the AppUtils module against Robolectric fakes. setUp builds a fresh context, resumes a
 * real activity as the host and takes the one module from AppUtilsPackage. Each test then arranges
 * the fake package manager, telephony service or permissions before calling the module. Values
 * handed to callbacks and promises are appended to a shared list, and started activities are read
 * off the activity's shadow.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsModuleTest {

  private Application application;
  private ReactApplicationContext context;
  private Activity activity;
  private AppUtilsModule appUtils;
  /**
   * Filled by collect in call order and cleared by tests that check more than one step; JUnit's
   * fresh instance per test starts it empty.
   */
  private final List<Object> results = new ArrayList<>();
  /**
   * Serves as both resolve and reject of a PromiseImpl, so only the asserted value tells a
   * resolved string from a rejection.
   */
  private final Callback collect = args -> results.addAll(Arrays.asList(args));

  @Before
  public void setUp() {
    application = RuntimeEnvironment.getApplication();
    context = new ReactApplicationContext(application);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Resuming with the activity makes it the host's current activity; the phone-number test
    // destroys and resumes it to cover both states.
    context.onHostResume(activity);
    appUtils = (AppUtilsModule) new AppUtilsPackage().createNativeModules(context).get(0);
  }

  private ShadowPackageManager packages() {
    return shadowOf(application.getPackageManager());
  }

  /**
   * Registers a bare PackageInfo with the fake package manager, which is enough for the module's
   * install checks to find the package.
   */
  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    packages().installPackage(info);
  }

  @Test
  public void packageHandsOverOneModuleNamedAppUtilsAndNoViews() {
    List<NativeModule> modules = new AppUtilsPackage().createNativeModules(context);
    assertEquals(1, modules.size());
    assertEquals("AppUtils", modules.get(0).getName());
    assertTrue(new AppUtilsPackage().createViewManagers(context).isEmpty());
  }

  @Test
  public void openAppStartsTheLaunchActivityOfAnInstalledAppAndNothingForAnUnknownOne() {
    // The app counts as launchable only once an activity with a MAIN/LAUNCHER filter is registered
    // for it.
    ComponentName main = new ComponentName("com.example.app", "com.example.app.MainActivity");
    packages().addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages().addIntentFilterForActivity(main, launcher);

    appUtils.openApp("com.example.app");
    assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

    // The first intent was already taken off the queue, so null here means the missing package
    // started nothing.
    appUtils.openApp("com.example.missing");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void goToMarketOpensTheAppPageInTheNamedStoreAndNothingWithoutClassName() {
    JavaOnlyMap options = JavaOnlyMap.of("appID", "com.store", "className", "com.store.Details");
    appUtils.goToMarket(options, "com.example.app");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("market://details?id=com.example.app", started.getDataString());
    assertEquals(new ComponentName("com.store", "com.store.Details"), started.getComponent());

    // Without className no intent is started, even though appID is given.
    appUtils.goToMarket(JavaOnlyMap.of("appID", "com.store"), "com.example.app");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void getPhoneNumberResolvesTheNumberWhenGrantedAndRequestsThePermissionOtherwise() {
    TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setLine1Number("13800138000");

    // With no current activity the promise still resolves an empty string.
    context.onHostDestroy();
    appUtils.getPhoneNumber(new PromiseImpl(collect, collect));
    assertEquals(Arrays.asList(""), results);
    results.clear();
    context.onHostResume(activity);

    // With an activity but no READ_PHONE_STATE grant, the promise resolves an empty string and the
    // module asks the activity for that permission.
    appUtils.getPhoneNumber(new PromiseImpl(collect, collect));
    assertEquals(Arrays.asList(""), results);
    assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
        Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

    results.clear();
    // Once the permission is granted, the number set on the fake TelephonyManager comes back.
    shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    appUtils.getPhoneNumber(new PromiseImpl(collect, collect));
    assertEquals(Arrays.asList("13800138000"), results);
  }

  @Test
  public void isInstalledTellsAnInstalledPackageFromAMissingOrEmptyName() {
    install("com.example.app");
    // Each call both returns its answer and hands it to collect, so results mirrors the three
    // assertions.
    assertTrue(appUtils.isInstalled("com.example.app", collect));
    assertFalse(appUtils.isInstalled("com.example.missing", collect));
    assertFalse(appUtils.isInstalled("", collect));
    assertEquals(Arrays.asList(true, false, false), results);
  }

  @Test
  public void isWeChatAvailableAndIsQQClientAvailableFollowTheirOwnPackages() {
    // With only the WeChat package installed the QQ check stays false, so each check looks at its
    // own package.
    install(AppUtilsModule.PACKAGE_WECHAT);
    assertTrue(appUtils.isWeChatAvailable(collect));
    assertFalse(appUtils.isQQClientAvailable(collect));
    install(AppUtilsModule.PACKAGE_QQ);
    assertTrue(appUtils.isQQClientAvailable(collect));
    assertEquals(Arrays.asList(true, false, true), results);
  }

  @Test
  public void sampleMethodEchoesItsArguments() {
    appUtils.sampleMethod("hello", 7, collect);
    // The echo string puts the number before the string, whatever order the arguments came in.
    assertEquals(Arrays.asList("Received numberArgument: 7 stringArgument: hello"), results);
  }
}
