/*
 * Tests the core utility extensions under Robolectric: digests, installed-package signatures,
 * compat lookups on bundles, intents and the package manager, file locking within one process,
 * type-safe preference reads, thread checks, a named dispatcher, timing logs, the full display
 * size and naming threads by category. Most checks read results directly, and logging is checked
 * through ShadowLog.
 */
package com.elvelin.felis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import com.elvelin.felis.base.logger.MarkerFactory
import com.elvelin.felis.base.utils.Logger
import com.elvelin.felis.core.threadstatistics.ThreadIdentifier
import com.elvelin.felis.core.util.ConcurrencyUtil
import com.elvelin.felis.core.util.SignatureUtil
import com.elvelin.felis.core.util.getActivityInfoCompat
import com.elvelin.felis.core.util.getApplicationInfoCompat
import com.elvelin.felis.core.util.getBooleanSafe
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize
import com.elvelin.felis.core.util.getIntSafe
import com.elvelin.felis.core.util.getPackageInfoCompat
import com.elvelin.felis.core.util.getParcelableCompat
import com.elvelin.felis.core.util.getParcelableExtraCompat
import com.elvelin.felis.core.util.getStringSafe
import com.elvelin.felis.core.util.lockPerProcess
import com.elvelin.felis.core.util.queryIntentActivitiesCompat
import com.elvelin.felis.core.util.toMd5
import com.elvelin.felis.core.util.toSha1Hash
import com.elvelin.felis.core.util.toSha256Hash
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

@RunWith(RobolectricTestRunner::class)
class FelisCoreTest {

    /**
     * The Robolectric application, whose package manager the tests install packages and activities
     * into.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun hashesAndInstalledPackageSignatures() {
        // Known digests of "abc"; the String and ByteArray forms give the same SHA-1 for this
        // ASCII input.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".toSha1Hash())
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".toByteArray().toSha1Hash())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".toSha256Hash())
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".toMd5())

        // The signature is built from three raw bytes, so the expected list is one SHA-1 of those
        // same bytes.
        val signature = Signature(byteArrayOf(1, 2, 3))
        val info = PackageInfo().apply {
            packageName = "com.example.signed"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        }
        shadowOf(context.packageManager).installPackage(info)
        assertEquals(listOf(byteArrayOf(1, 2, 3).toSha1Hash()), SignatureUtil.getSignatures(context, "com.example.signed"))
        // A package that is not installed gives an empty list instead of an exception, and the
        // error goes to the Logger tag, as checked next.
        assertEquals(emptyList<String>(), SignatureUtil.getSignatures(context, "com.example.missing"))
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).any { it.msg == "Error occurred when retrieving signatures" })
    }

    /**
     * ActivityInfoShadow sends the ComponentInfoFlags form of getActivityInfo to the int-flags
     * form, so the activity registered below can be found.
     */
    @Test
    @Config(shadows = [ActivityInfoShadow::class])
    fun compatHelpersReadBundlesIntentsAndThePackageManager() {
        val inner = Intent("inner")
        // The action of the Intent survives the round trip through both a Bundle and an Intent
        // extra.
        assertEquals("inner", Bundle().apply { putParcelable("i", inner) }.getParcelableCompat<Intent>("i")!!.action)
        assertEquals("inner", Intent().putExtra("i", inner).getParcelableExtraCompat<Intent>("i")!!.action)
        val pm = context.packageManager
        assertEquals(context.packageName, pm.getPackageInfoCompat(context.packageName).packageName)
        assertEquals(context.packageName, pm.getApplicationInfoCompat(context.packageName).packageName)
        val activityInfo = ActivityInfo().apply { packageName = context.packageName; name = Activity::class.java.name }
        shadowOf(pm).addOrUpdateActivity(activityInfo)
        assertEquals(Activity::class.java.name, pm.getActivityInfoCompat(context, Activity::class.java).name)
        val view = Intent(Intent.ACTION_VIEW)
        shadowOf(pm).addResolveInfoForIntent(view, ResolveInfo().apply { this.activityInfo = activityInfo })
        // Only the intent with a registered resolve info matches; an unregistered action gives an
        // empty list, not null.
        assertEquals(1, pm.queryIntentActivitiesCompat(view).size)
        assertTrue(pm.queryIntentActivitiesCompat(Intent("none")).isEmpty())
    }

    @Test
    fun fileLocksWrapReadsAndWrites() {
        val file = File.createTempFile("felis", ".txt")
        // A second channel on the same file in the same JVM throws OverlappingFileLockException
        // from tryLock while this process holds a lock, which is how the test tells that the lock
        // is held; when no lock is held, the lock it takes is released at once.
        fun isLocked() = RandomAccessFile(file, "rw").use { second ->
            runCatching { second.channel.tryLock()?.release() }.exceptionOrNull() is OverlappingFileLockException
        }
        // The lock is held while each block runs and the block's result is passed back, so the
        // read returns "locked".
        FileOutputStream(file).use { out -> out.lockPerProcess { assertTrue(isLocked()); it.write("locked".toByteArray()) } }
        assertEquals("locked", FileInputStream(file).use { input -> input.lockPerProcess { assertTrue(isLocked()); String(it.readBytes()) } })
        // Once both blocks have returned, no lock remains on the file.
        assertFalse(isLocked())
    }

    @Test
    fun safePreferenceReadsFallBackOnATypeMismatch() {
        val prefs = context.getSharedPreferences("felis", Context.MODE_PRIVATE)
        prefs.edit().putInt("n", 7).putString("s", "text").commit()
        // "n" holds an Int, so reading it as an Int works, reading it as a String falls back to
        // "d", and reading "s" as a Boolean falls back to true.
        assertEquals(7, prefs.getIntSafe("n", 0))
        assertEquals("d", prefs.getStringSafe("n", "d"))
        assertTrue(prefs.getBooleanSafe("s", true))
        // A missing key returns the default without logging, so only the two type mismatches
        // produce lines.
        assertEquals("d", prefs.getStringSafe("absent", "d"))
        val lines = ShadowLog.getLogsForTag("internal/SafePrefs")
        assertEquals(2, lines.size)
        assertTrue(lines[0].msg.startsWith("Type mismatch reading pref 'n', using default"))
    }

    @Test
    fun threadsDisplayAndThreadCategories() = runBlocking {
        // runBlocking runs on the test thread, which Robolectric treats as the main thread, so the
        // background check throws.
        assertTrue(ConcurrencyUtil.isMainThread())
        ConcurrencyUtil.ensureMainThread()
        assertThrows(IllegalStateException::class.java) { ConcurrencyUtil.ensureBackgroundThread() }
        val dispatcher = ConcurrencyUtil.createDispatcher("felis-worker", 2)
        // Threads are named from the prefix plus a number starting at 1, so the first task runs on
        // felis-worker-1.
        assertEquals("felis-worker-1", withContext(dispatcher) { Thread.currentThread().name })
        // Writes a start line and a finish line with the waiting time, each prefixed with the
        // marker name in brackets.
        ConcurrencyUtil.logExecutionTime(MarkerFactory.getMarker("LOAD"), "config") { }
        val lines = ShadowLog.getLogsForTag(Logger.TAG).map { it.msg }
        assertEquals("[LOAD] Waiting for config...", lines[0])
        assertTrue(lines[1].startsWith("[LOAD] Waiting for config finished, total waiting time: "))

        // displayActivity makes getDisplay work; on the default portrait display the full size is
        // taller than it is wide.
        val size = displayActivity().getDisplayCompat().getFullDisplaySize()
        assertTrue(size.width > 0 && size.height > size.width)

        val identifier = ThreadIdentifier()
        // In these cases a known SDK thread name maps to that SDK, a default Thread-N name maps to
        // "thread" and any other name maps to "other".
        assertEquals("fyber", identifier.getThreadCategory(Thread("IAConcurrencyUtil-3")))
        assertEquals("chartboost", identifier.getThreadCategory(Thread("CBWorker")))
        assertEquals("other", identifier.getThreadCategory(Thread("render")))
        assertEquals("thread", identifier.getThreadCategory(Thread("Thread-9")))
        assertFalse(Looper.getMainLooper().thread.name.isEmpty())
    }
}
