/*
 * Common base for the app's activities: it registers each screen with EventBus only while started,
 * offers helpers for views, network type, permissions, dialogs and logging, and keeps one
 * process-wide location fix. initLocation asks for location permission when it is missing;
 * onRequestPermissionsResult calls it again once granted, after which a static listener overwrites
 * the static locations field on every update, and screens such as MapActivity read that field.
 */
package com.solnoria.xh.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.solnoria.xh.util.ToastUtils;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends Activity {

    /**
     * Request code tying the location permission prompt to its result callback.
     */
    private static final int LOCATION_REQUEST = 1000;

    /** 最新定位，启动页开始定位后各页面共用 */
    public static Location locations;

    /**
     * Created in a static initializer, so it holds no reference to any activity instance.
     */
    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locations = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the application context ToastUtils uses each time any screen is created, so toasts
        // work from the first activity onward.
        ToastUtils.context = getApplicationContext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so events posted while the screen is stopped are
        // not delivered to it.
        if (hasSubscriber()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The isRegistered check covers screens that were never registered because they have no
        // subscriber method.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** EventBus 不接受没有 @Subscribe 方法的类 */
    private boolean hasSubscriber() {
        // getMethods sees only public methods, inherited ones included, so a subscriber must be
        // public to be detected.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }

    public View getViewById(int id) {
        return findViewById(id);
    }

    /** 0：无网络，1：WIFI，2：其他网络 */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means no network; a network that exists but is not connected also
        // yields 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public boolean isCheckPermisson(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    public void showPromptDialog(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", null).show();
    }

    public void ii(String msg) {
        Log.i(getClass().getSimpleName(), msg);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /** 没有定位权限时先申请，有权限后监听定位，最新结果存入 locations */
    public void initLocation() {
        // Only fine location is checked; when it is missing, both fine and coarse are requested
        // and the method returns, to be re-entered from onRequestPermissionsResult.
        if (!isCheckPermisson(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            }, LOCATION_REQUEST);
            return;
        }
        LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider with a last known fix overwrites locations, so the last non-null
        // one in provider order wins until a live update arrives.
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                locations = last;
            }
            // Asks for updates at most every 1000 ms with no minimum distance; the shared listener
            // stores each one in locations.
            manager.requestLocationUpdates(provider, 1000, 0, locationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which is the fine-location entry in the request built
        // above; a denied or empty result leaves location off and shows no message.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLocation();
        }
    }
}
