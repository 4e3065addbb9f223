/*
 * Turns saved game state into a local reminder notification and keeps it rescheduled.
 * scheduleNotification picks a message index through calculateContent and stores it in a
 * PendingIntent that AlarmManager fires at the time saved under "NotificationTime". onReceive
 * rebuilds the text from that index and posts it as notification 1. Dismissing it sends the
 * restart broadcast, which sets a new time from "Delay" and schedules again. The boot action moves
 * an overdue time forward before scheduling. Both times are shared through the app preferences, so
 * storeNotificationTime must run before scheduleNotification reads them.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Parallel to options: position i in both arrays describes the same message, and that position
     * is the "Index" extra carried by the alarm and the startup intent.
     */
    private final int[] messages = {
            R.string.vegasOffer,
            R.string.vegasContinue,
            R.string.vegasRecoup,
            R.string.tryVegas,
            R.string.newHiScore,
            R.string.cardsOnTable,
            R.string.continueGame,
            R.string.tryMultiplay
    };
    
    /**
     * Passed to the startup activity as the "Option" extra; an empty string means the message
     * carries no option.
     */
    private final String[] options = {
    		"VegasOffer", "", "", "Vegas", "", "", "", "Multiplay"
    };

    private static final CharSequence NOTIFICATION_CHANNEL_NAME = "russiancell";

    /**
     * Only the one-argument constructor sets this. An instance built with the no-argument
     * constructor keeps false, so calculateContent never offers index 7 from it.
     */
    private boolean mMultiplayEnabled;

    public NotificationPublisher() {
    }

    public NotificationPublisher(boolean isMultiplayEnabled) {
        mMultiplayEnabled = isMultiplayEnabled;
    }

    /**
     * A negative delay leaves the stored "Delay" as it is. Both values go into one editor, so the
     * single apply writes them together.
     */
    public void storeNotificationTime(long notificationTime, long delay) {
        SharedPreferences.Editor prefEditor = CardGameApplication.getAppPrefsEditor();

        if( delay >= 0 )
            prefEditor.putLong("Delay", delay );
        prefEditor.putLong("NotificationTime", notificationTime ).apply();
    }

    public void storeNotificationTime(long notificationTime) {
        storeNotificationTime(notificationTime, -1);
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        if( action == null )
            return;

        switch(action) {
            case "com.quameto.solitaire.notification": {
                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager == null)
                    return;
                // The index comes from the alarm's extras, so it is checked against the array
                // bounds before messages and options are read with it.
                int index = intent.getIntExtra("Index", -1);
                if(index < 0 || index >= messages.length)
                    return;
                // The high score is passed along because message 4 takes it as a format argument.
                NotificationParams params = createParams(context, index, prefs.getInt("HiScore", 0));
                Notification ntf = getNotification(context, params);
                if(ntf == null)
                    return;
                manager.notify(intent.getIntExtra("notification-id", 0), ntf);
                break;
            }

            case "android.intent.action.BOOT_COMPLETED":

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        prefs.getBoolean("localNotificationsConfig", false)) {

                    long notificationTime = prefs.getLong("NotificationTime", 0);
                    long systemTime = System.currentTimeMillis();

                    // A stored zero means no time was ever set, so it is left alone. For example,
                    // a time of 10:00 found at boot at 11:00 becomes 11:00:05.
                    if( notificationTime < systemTime && notificationTime != 0 ) {
                        // Update notification time in five seconds after system boot
                        storeNotificationTime(systemTime + 5000);
                    }
                    scheduleNotification(context, false);
                }
                break;

            case "com.quameto.restartNotification":

                // The default is 14 days: 14*24*3600*1000 = 1,209,600,000 ms, which still fits in
                // an int.
                long delay = prefs.getLong("Delay", 14 * 24 * 3600 * 1000);

                storeNotificationTime(System.currentTimeMillis() + delay);
                // Removes the posted notification 1 before the next one is scheduled.
                cancelCurrentNotification(context);
                scheduleNotification(context, false);
                break;

            case "android.intent.action.MY_PACKAGE_REPLACED":
                // Cancel current notifications after application update
                try {
                    cancelCurrentNotification(context);
                }
                catch(Throwable e) {
                }
                break;
        }
    }

    public void scheduleNotification(Context context, boolean cancel) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.setAction("com.quameto.solitaire.notification");

        // A cancel request needs no extras. PendingIntent matching ignores extras, so the bare
        // intent still matches the scheduled one by action, component and request code 0.
        if( !cancel ) {
            NotificationParams params = calculateContent(context);

            notificationIntent.putExtra("notification-id", 1);
            notificationIntent.putExtra("Index", params.index);
        }

        // FLAG_UPDATE_CURRENT puts the new Index into an existing matching PendingIntent, so a
        // reschedule replaces the old message choice.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null)
            return;
        if(cancel == true) {
            alarmManager.cancel(pendingIntent);
        }
        else {
            long time = CardGameApplication.getAppPrefs().getLong("NotificationTime",0);
            // RTC fires at the stored wall-clock time without waking the device.
            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        }
    }

    public void cancelCurrentNotification(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null)
            return;
        try {
            manager.cancel(1);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Immutable holder that carries the chosen message from createParams to getNotification.
     */
    private static class NotificationParams {
        final int index;
        final String text;
        final String option;

        NotificationParams( int index, String text, String option ) {
            this.index = index;
            this.text = text;
            this.option = option;
        }
    }

    /**
     * Calculate notification content based on current application state.
     *
     * @param context Context.
     *
     * @return Notification parameters.
     */
    private NotificationParams calculateContent(Context context) {
        CardGameApplication.SolitairePreferences sPrefs = CardGameApplication.getAppPrefs();

        // Collects every message index that fits the saved state; one of them is then picked at
        // random.
        ArrayList<Integer> availableNotifications = new ArrayList<>(4);

        boolean isKlondike = sPrefs.getBoolean("Klondike", false);
        boolean isVegas = sPrefs.getBoolean("Vegas", false);
        boolean gameFinished = sPrefs.getBoolean("GameFinished",false);
        int hiScore = sPrefs.getInt("HiScore", 0);
        int bankValue = sPrefs.getInt("BankValue", 0);
        int moves = sPrefs.getInt("Moves", 0);

        // Example: Klondike with multiplay enabled, Vegas on, bank 0, unfinished with 12 moves
        // gives [7, 0, 2, 6]. A non-Klondike game with high score 0 that is finished gives only
        // [5].
        if( isKlondike ) {
            if (mMultiplayEnabled) {
                availableNotifications.add(7);
            }

            if (isVegas) {
                availableNotifications.add(0);

                if (bankValue > 0)
                    availableNotifications.add(1);
                else
                    availableNotifications.add(2);
            } else {
                availableNotifications.add(3);
            }
        } else {
            if (hiScore > 0)
                availableNotifications.add(4);
        }

        // One of 5 or 6 is added in every case, so the list is never empty and nextInt always gets
        // a positive bound.
        if( !gameFinished && moves != 0 )
            availableNotifications.add(6);
        else
            availableNotifications.add(5);

        int randomIndex = new Random().nextInt(availableNotifications.size());

        int index = availableNotifications.get(randomIndex);

        return createParams(context, index, hiScore);
    }

    private NotificationParams createParams(Context context, int index, int hiScore) {
        String text;
        // Only message 4 takes the high score as its format argument; the others are loaded as
        // plain strings.
        if( index == 4 )
            text = context.getString(messages[index], hiScore);
        else
            text = context.getString(messages[index]);
        
        return new NotificationParams(index, text, options[index]);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification getNotification(Context context, NotificationParams params) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return null;


        // Creating a channel that already exists with the same values does nothing, so this can
        // run on every notification. Below Android O, the builder ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("com.quameto.solitaire.notification.channel",
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "com.quameto.solitaire.notification.channel");

        // The activity receives the option and index, so it can tell which message the user
        // tapped.
        Intent startupIntent = new Intent(context, StartupV2.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startupIntent.putExtra("StartFromNotification",true);
        startupIntent.putExtra("Option", params.option);
        startupIntent.putExtra("Index", params.index);

        Intent restartIntent = new Intent();
        restartIntent.setAction("com.quameto.restartNotification");

        // FLAG_ONE_SHOT lets the startup intent be sent only once. FLAG_CANCEL_CURRENT replaces
        // any earlier restart intent.
        PendingIntent startupActivity = PendingIntent.getActivity(context, 0, startupIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent restartNotification = PendingIntent.getBroadcast(context, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        builder.setContentText(params.text);

        builder.setSmallIcon(R.drawable.notifiicon);
        builder.setContentIntent(startupActivity);
        // Dismissing the notification sends the restart broadcast, which onReceive turns into the
        // next schedule.
        builder.setDeleteIntent(restartNotification);
        builder.setAutoCancel(true);

        return builder.build();
    }
}
