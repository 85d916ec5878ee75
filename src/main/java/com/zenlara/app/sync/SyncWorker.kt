/*
 * Runs as a background WorkManager job: reads the userId from its input data, builds an expense
 * repository on the app database, and syncs that user's pending cache.
 */
package com.zenlara.app.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.ExpenseRepository

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Without a userId, the job fails at once and no sync is attempted.
        val userId = inputData.getString("userId") ?: return ListenableWorker.Result.failure()
        val db = DatabaseProvider.get(applicationContext)
        val repository = ExpenseRepository(db)
        repository.syncPendingCache(userId)
        return ListenableWorker.Result.success()
    }
}
