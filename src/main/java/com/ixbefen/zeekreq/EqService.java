package com.ixbefen.zeekreq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** 前景服務：保住已掛上嘅系統 EQ；全個程序共用一個 SysEq。 */
public class EqService extends Service {
    private static SysEq sys;

    public static synchronized SysEq get(Context c) {
        if (sys == null) sys = SysEq.create();
        return sys;
    }

    public static void start(Context c) {
        c.startForegroundService(new Intent(c, EqService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("eq", "系統 EQ", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "eq")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("車機 EQ")
                .setContentText(get(this).status())
                .setOngoing(true).build();
        startForeground(1, n);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
