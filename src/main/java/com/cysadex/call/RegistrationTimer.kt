package com.cysadex.call

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.content.ContextCompat

import com.cysadex.common.TimeUtils
import com.cysadex.engine.AppService
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

import java.util.Random

import kotlin.math.min

/**
 * Like an [AlarmManager], but only creates the alarm when
 * [scheduleNext] is used.
 */
class RegistrationTimer(private val context: EngineContext) {
    /**
     * Counts consecutive failures. It is cleared on success or by resetFailureCount().
     */
    private var failureCount: Int = 0

    // used to control the intent from RegistrationTimer
    private val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
    private val random = Random()
    private val intent: Intent
    private var operation: PendingIntent

    init {
        intent = Intent(context, AppService::class.java)
                .setAction("com.cysadex.cp.Telkomsel_12501.call.action.REGISTER")
        // This is created up front with no flags, so cancelScheduled() has a PendingIntent to
        // cancel even before anything is scheduled.
        operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent, 0)
    }

    /**
     * Scheduling logic for registration. After a success, the next registration
     * is scheduled [REGISTER_EARLY_OFFSET] seconds before the registration expires
     * (half way through one that lasts no longer than that).
     * After the first failure, registration is retried immediately; after further
     * failures, the retry is backed off by [REGISTER_BACKOFF_INTERVAL] seconds per
     * failure, capped at half the expires value, plus a random offset.
     *
     * @param expires     the duration to live, in seconds, of a successful
     * registration (typically returned from the registrar)
     * @param succeeded   Whether the registration succeeded.
     * Used to determine whether to reset [failureCount].
     */
    fun scheduleNext(expires: Int, succeeded: Boolean) {
        val intervalMillis: Long
        if (succeeded) {
            resetFailureCount()
            // Remove the early renewal offset, or half of a lifetime no longer than that offset.
            intervalMillis = (expires - if (expires > REGISTER_EARLY_OFFSET) REGISTER_EARLY_OFFSET else expires / 2) * 1000L
            scheduleIn(intervalMillis)
            log.i("Scheduled normal registration in $intervalMillis ms")
        } else {
            failureCount++
            if (failureCount <= 1) {
                // The first failure sends the intent at once and sets neither an alarm nor a
                // backup start command.
                log.i("Registration failure number $failureCount; retrying immediately")
                // Send the registration intent immediately
                try {
                    // The extra is set before getService, so FLAG_UPDATE_CURRENT replaces the
                    // extras stored in the existing PendingIntent.
                    intent.putExtra("registration_log", "Immediate retry")
                    operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT)
                    operation.send()
                } catch (ex: PendingIntent.CanceledException) {
                    // If the intent is cancelled, schedule an immediate retry instead
                    scheduleIn(0)
                    log.exception("SIP Registration intent has been cancelled", ex)
                }

            } else {
                // nextInt(21) yields 0..20, so the offset is a uniform value from -10 to +10
                // seconds.
                val offsetSeconds = random.nextInt(2 * REGISTER_BACKOFF_RANDOMIZATION_RANGE + 1) - REGISTER_BACKOFF_RANDOMIZATION_RANGE
                // Example: failure 3 with expires 600 gives min(60, 300) = 60, plus the offset, so
                // 50..70 s. Failure 15 is capped at 300 s.
                val backoffInterval = min(REGISTER_BACKOFF_INTERVAL * (failureCount - 1),
                        expires / 2) + offsetSeconds
                intervalMillis = backoffInterval * 1000L
                scheduleIn(intervalMillis)
                log.i("Registration failure number $failureCount; scheduled retry for $intervalMillis ms")
            }
        }
    }

    /**
     * Schedule the alarm to occur the given number of milliseconds
     * from now, and schedule a backup start command for slightly later in case
     * the main one does not run.
     */
    private fun scheduleIn(intervalMillis: Long) {
        // PendingIntent copies the intent when it is created, so changing the extra after
        // getService leaves the alarm's "Alarm Manager Callback" label in place.
        intent.putExtra("registration_log", "Alarm Manager Callback")
        operation = PendingIntent.getService(context, REQUEST_CODE_ALARM, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        TimeUtils.scheduleAlarm(alarmManager, operation, intervalMillis)
        intent.putExtra("registration_log", "Delayed Start Command")
        // The backup start command fires 500 ms after the alarm and uses its own request code, so
        // it does not clash with the alarm.
        context.service.onDelayedStartCommand(intent, REQUEST_CODE_BACKUP,
                intervalMillis + REGISTER_BACKUP_DELTA)
    }

    /**
     * Cancel any scheduled registration alarms.
     */
    fun cancelScheduled() {
        // Every PendingIntent here uses the same request code and intent, and extras are ignored
        // when matching, so cancelling the latest one cancels the scheduled alarm.
        alarmManager.cancel(operation)
        context.service.cancelDelayedStartCommand(intent)
        log.i("Cancelled scheduled registration attempts")
    }

    /**
     * Resets the failure count of a RegistrationTimer to zero.
     */
    fun resetFailureCount() {
        log.i("Resetting registration failure count")
        failureCount = 0
    }

    companion object {

        /**
         * The number of seconds before the expiry of the current registration
         * at which to register again.
         */
        private const val REGISTER_EARLY_OFFSET = 90

        /**
         * The number of seconds to back off per registration failure.
         * (The actual backoff increases proportional to this amount.)
         */
        private const val REGISTER_BACKOFF_INTERVAL = 30

        /**
         * The number of seconds range for which to randomize the backoff for
         * registration failures.
         */
        private const val REGISTER_BACKOFF_RANDOMIZATION_RANGE = 10

        /**
         * Milliseconds after the alarm at which the backup start command runs.
         */
        private const val REGISTER_BACKUP_DELTA = 500

        /**
         * Request Code for Alarm
         */
        const val REQUEST_CODE_ALARM = 2586

        /**
         * Request Code for Backup
         */
        const val REQUEST_CODE_BACKUP = 2988

        private val log = Logger(RegistrationTimer::class.java)
    }

}
