/*
 * Runs every method of the module once on a Robolectric device, as a host app would, and prints
 * what each one gives back. Started activities are read off the resumed activity's shadow, and
 * callback or promise results are printed through labelled callbacks. The package name and store
 * options come from system properties.
 */
package com.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Does the host app's part, with Robolectric standing in for the device, and prints what each
 * method of the module gives back. Run: mvn test -Dtest=AppUtilsExample -Dpackage=... -Dstore=... -Dstoreclass=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsExample {

  @Test
  public void run() {
    Application application = RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(application);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Making this activity the current one lets the module start activities from it, and started()
    // then reads them from its shadow.
    context.onHostResume(activity);
    AppUtilsModule appUtils = (AppUtilsModule) new AppUtilsPackage().createNativeModules(context).get(0);
    // Without -Dpackage this falls back to the test application's own package name.
    String packageName = System.getProperty("package", application.getPackageName());

    appUtils.openApp(packageName);
    System.out.println("openApp(" + packageName + "): " + started(activity));

    JavaOnlyMap options = new JavaOnlyMap();
    options.putString("appID", System.getProperty("store"));
    options.putString("className", System.getProperty("storeclass"));
    appUtils.goToMarket(options, packageName);
    System.out.println("goToMarket(" + options + ", " + packageName + "): " + started(activity));

    // Resolve and reject each print under their own label, so the output shows which way the
    // promise settled.
    appUtils.getPhoneNumber(new PromiseImpl(print("getPhoneNumber resolved"), print("getPhoneNumber rejected")));
    appUtils.isInstalled(packageName, print("isInstalled(" + packageName + ")"));
    appUtils.isWeChatAvailable(print("isWeChatAvailable"));
    appUtils.isQQClientAvailable(print("isQQClientAvailable"));
    appUtils.sampleMethod("hello", 42, print("sampleMethod"));
  }

  private static String started(Activity activity) {
    // getNextStartedActivity takes the intent off the shadow's queue, so each call reports only
    // what started since the previous call.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? "no activity started" : "started " + intent;
  }

  private static Callback print(String label) {
    return args -> System.out.println(label + ": " + Arrays.toString(args));
  }
}
