// Stand-in for androidx.work, which only Google's Maven serves: a unique work runs off the caller's
// thread, once or every interval, while its constraints hold.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }
enum class ExistingWorkPolicy { REPLACE }
enum class ExistingPeriodicWorkPolicy { REPLACE }

class Constraints(val requiredNetworkType: NetworkType? = null) {
    class Builder {
        private var networkType: NetworkType? = null
        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }
        fun build() = Constraints(networkType)
    }
}

/**
 * Carries nothing and needs no arguments, unlike the library's, whose constructor takes the work's
 * id, input data, tags and more.
 */
class WorkerParameters

abstract class Worker(context: Context, workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    abstract fun doWork(): Result

    object Result {
        fun success() = this
    }
}

class WorkRequest(val workerClass: Class<out Worker>, val intervalMillis: Long, var constraints: Constraints = Constraints()) {
    fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
    fun build() = this
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = WorkRequest(W::class.java, 0)

/**
 * Any interval is accepted here and checked once a second. The library raises periodic intervals
 * below 15 minutes to 15 minutes.
 */
inline fun <reified W : Worker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) = WorkRequest(W::class.java, unit.toMillis(interval))

class WorkManager(private val context: Context) {
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) = enqueue(name, request)
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) = enqueue(name, request)
    fun cancelUniqueWork(name: String) = works.remove(name)?.cancel(false)

    private fun enqueue(name: String, request: WorkRequest) {
        var due = 0L
        works.put(name, executor.scheduleWithFixedDelay({
            val now = System.currentTimeMillis()
            if (now >= due && (request.constraints.requiredNetworkType == null ||
                    context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true)) {
                due = if (request.intervalMillis > 0) now + request.intervalMillis else Long.MAX_VALUE
                runCatching { (request.workerClass.constructors[0].newInstance(context, WorkerParameters()) as Worker).doWork() }
            }
        }, 0, 1, TimeUnit.SECONDS))?.cancel(false)
    }

    companion object {
        private val works = ConcurrentHashMap<String, Future<*>>()
        private val executor = Executors.newSingleThreadScheduledExecutor()
        fun getInstance(context: Context) = WorkManager(context)
    }
}
