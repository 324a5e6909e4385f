/*
 * Schedules the two daily reminder alarms and posts their notifications. It works from an
 * application context and a permission callback that initAndroidReminders must store first; until
 * then, requestNotificationPermission returns false and platformSyncReminders does nothing.
 * scheduleAndroidReminders builds one broadcast PendingIntent per kind for ReminderReceiver, then
 * either cancels it or arms it for the next time the set clock time comes round.
 * postReminderNotification turns a kind into a notification on the reminders channel. On Android 8
 * and later, ensureReminderChannel must create that channel first.
 */
package kz.syranor.renvotia

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.TimeZone
import kotlin.coroutines.resume

private const val REMINDER_CHANNEL_ID = "reminders"
/**
 * FLAG_IMMUTABLE is required for PendingIntents on recent Android releases. FLAG_UPDATE_CURRENT
 * lets a rebuilt intent replace the extras of one already registered.
 */
private const val PENDING_FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

/** App context and MainActivity's permission request; null until [initAndroidReminders] runs. */
private var reminderContext: Context? = null
/**
 * Takes a callback and later calls it with whether the permission was granted.
 */
private var permissionRequest: (((Boolean) -> Unit) -> Unit)? = null

fun initAndroidReminders(context: Context, requestPermission: ((Boolean) -> Unit) -> Unit) {
    reminderContext = context.applicationContext
    permissionRequest = requestPermission
}

/** Asks for the notification permission and suspends until the answer; false when not initialised. */
suspend fun requestNotificationPermission(): Boolean {
    val request = permissionRequest ?: return false
    return withContext(Dispatchers.Main) {
        // The request runs on the main thread. If the caller was cancelled in the meantime, the
        // answer is dropped, so a late callback cannot resume a finished coroutine.
        suspendCancellableCoroutine { cont -> request { granted -> if (cont.isActive) cont.resume(granted) } }
    }
}

/** Schedules the reminders with the kept context; the receiver itself skips a finished day. */
@Suppress("UNUSED_PARAMETER")
suspend fun platformSyncReminders(settings: ReminderSettings, finished: Boolean) {
    // Before initAndroidReminders there is no context, and nothing is scheduled or cancelled.
    reminderContext?.let { scheduleAndroidReminders(it, settings) }
}

/** Arms (or cancels when disabled) the daily reminder (kind 1) and the last call (kind 2). */
fun scheduleAndroidReminders(context: Context, settings: ReminderSettings) {
    val alarms = context.getSystemService(AlarmManager::class.java) ?: return
    fun arm(kind: Int, enabled: Boolean, zone: TimeZone, hour: Int, minute: Int) {
        val intent = Intent(context, ReminderReceiver::class.java).putExtra("reminder_kind", kind)
        // Intent equality ignores extras, so the request code, set to the kind, is what keeps the
        // two alarms apart and lets cancel find the matching one.
        val pending = PendingIntent.getBroadcast(context, kind, intent, PENDING_FLAGS)
        if (!enabled) { alarms.cancel(pending); return }
        val at = Calendar.getInstance(zone).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // A time already past today moves to tomorrow. For example, at 21:30 a 21:00 reminder
            // is set for 21:00 the next day.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        // The alarm is inexact but may fire while the device is idle, and each call arms one
        // firing only.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.timeInMillis, pending)
    }
    arm(1, settings.dailyEnabled, TimeZone.getDefault(), settings.dailyHour, settings.dailyMinute)
    // The last call uses a fixed UTC+5 zone, so it fires at the same Astana time whatever the
    // device zone is. The daily reminder follows the device zone.
    arm(2, settings.lastCallEnabled, TimeZone.getTimeZone("GMT+05:00"), LAST_CALL_HOUR_ASTANA, LAST_CALL_MINUTE_ASTANA)
}

fun ensureReminderChannel(context: Context) {
    // Notification channels exist only from Android 8 (API 26); earlier versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(REMINDER_CHANNEL_ID, "Еске салу", NotificationManager.IMPORTANCE_DEFAULT)
    )
}

/** Posts reminder [kind] (1 daily, 2 last call); a tap opens MainActivity. */
fun postReminderNotification(context: Context, kind: Int) {
    // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings a
    // running MainActivity forward instead of stacking another one.
    val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val notification = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(if (kind == 1) REMINDER_DAILY_TITLE else REMINDER_LAST_CALL_TITLE)
        .setContentText(if (kind == 1) REMINDER_DAILY_BODY else REMINDER_LAST_CALL_BODY)
        .setContentIntent(PendingIntent.getActivity(context, kind, open, PENDING_FLAGS))
        .setAutoCancel(true)
        .build()
    // The notification id is the kind, so a new reminder replaces the earlier one of the same
    // kind, while the two kinds can show together.
    context.getSystemService(NotificationManager::class.java)?.notify(kind, notification)
}
