/*
 * Runs closures either on the Android main thread, through a Handler created on first use, or on a
 * shared pool of five threads. Each closure is wrapped in a Task whose single Runnable catches any
 * Throwable and passes it to the error callback, which does nothing by default. Because every post
 * reuses that same Runnable, cancel removes pending main-thread posts of the task but has no
 * effect on work already given to the pool. The top-level doAsync and onUI wrap a plain block with
 * Unit as its target.
 */
package ru.rentaza.installer.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * 扩展工具
 */
object ExpandUtils {
    class Task<out T>(private val target: T, private val err: (Throwable) -> Unit = { _ -> }, private val run: (T) -> Unit) {
        // Built once per Task, so every post has the same Runnable identity, which removeCallbacks
        // matches on.
        val runnable = Runnable {
            try {
                run.invoke(target)
            } catch (e: Throwable) {
                err.invoke(e)
            }
        }

        fun sync() = ExpandUtils.onUI(this)

        fun run() = ExpandUtils.doAsync(this)

        fun cancel() {
            ExpandUtils.remove(this)
        }

        fun delay(time: Long) {
            ExpandUtils.delay(time, this)
        }
    }

    private val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val threadPool: Executor by lazy { Executors.newScheduledThreadPool(5) }

    fun <T> onUI(task: Task<T>) {
        mainThread.post(task.runnable)
    }

    fun <T> remove(task: Task<T>) {
        mainThread.removeCallbacks(task.runnable)
    }

    fun <T> delay(delay: Long, task: Task<T>) {
        mainThread.postDelayed(task.runnable, delay)
    }

    fun <T> doAsync(task: Task<T>) {
        threadPool.execute(task.runnable)
    }

    /**
     * Joins each element's toString with single spaces, so [1, "a"] gives "1 a" and an empty array
     * gives "".
     */
    fun print(value: Array<Any>): String {
        if (value.isEmpty()) {
            return ""
        }
        val iMax = value.size - 1
        val b = StringBuilder()
        var i = 0
        while (true) {
            b.append(value[i].toString())
            // Returning right after the last element leaves no trailing space.
            if (i == iMax)
                return b.toString()
            b.append(" ")
            i++
        }
    }
}

fun doAsync(run: () -> Unit) = ExpandUtils.Task(Unit) { run() }.run()

fun onUI(run: () -> Unit) = ExpandUtils.Task(Unit) { run() }.sync()
