/*
 * Looks up the device's city once per start command and publishes it. If coarse location
 * permission is granted, it takes the last known network location and reverse-geocodes it to one
 * address. It stores the locality in Constant.locationCity and broadcasts it only while
 * Constant.locateOrChoose is true.
 */
package com.gardadex.app.yangcongtongxue.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Process;

import com.gardadex.app.yangcongtongxue.util.Constant;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位当前城市，未手动选择城市时更新Constant.locationCity并广播给首页
 */
public class LocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without permission, no location is read and the command ends quietly.
        if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            // Uses only the cached network fix and makes no new request, so it can be null, for
            // example on a fresh device.
            Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                try {
                    // Asks for at most one address; geocoding failures such as no network raise
                    // IOException and leave the city unchanged.
                    List<Address> addresses = new Geocoder(this, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null && Constant.locateOrChoose) {
                        Constant.locationCity = addresses.get(0).getLocality();
                        sendBroadcast(new Intent(Constant.LOCATION_ACTION).putExtra(Constant.LOCATION, Constant.locationCity));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The system will not recreate this service after killing it, so the lookup runs again
        // only on a new start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
