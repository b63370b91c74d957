/*
 * Declares a started service with no work of its own; it does not allow binding.
 */
package com.gardadex.app.yangcongtongxue.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 随MainActivity启动和停止的后台服务
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
