/*
 * Runs one config refresh on demand and turns its outcome into a WorkManager result, so failures
 * are retried on the backoff set when the work was enqueued.
 */
package com.elvelin.inventory.navidad.a11.config.work.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.di.global.NavidadRuntime

class A11ConfigImmediateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Succeeds without refreshing if the runtime is not set up, so the work does not keep
        // retrying.
        if (!NavidadRuntime.isInitialized) return Result.success()
        val service = NavidadRuntime.a11ConfigService
        return when (val result = service.refreshOnce()) {
            is SiriusResult.Success -> Result.success()
            is SiriusResult.Failure -> if (result.error.code == ConfigCode.APP_KEY_MISMATCH) {
                Result.success()
            } else {
                Result.retry()
            }
        }
    }
}
