package ru.rentaza.installer.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rentaza.installer.utils.SPUtils.get
import ru.rentaza.installer.utils.SPUtils.set

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesPickTheGetterByTheDefaultAndTrimStrings() {
        context.set("text", " \tab c\n")
        context.set("long", 5L)
        context.set("flag", true)
        context.set("none", null)
        assertEquals("ab c", context.get("text", ""))
        assertEquals(5L, context.get("long", 0L))
        assertEquals(true, context.get("flag", false))
        assertEquals(7, context.get("none", 7))
        assertNull(context.get<String?>("text", null))
    }

    @Test
    fun keyPairsAreKeptAndReadBack() {
        val stored = CommonUtils.getKeyPair(context)
        assertArrayEquals(stored.private.encoded, CommonUtils.getKeyPair(context).private.encoded)
        assertArrayEquals(CommonUtils.getKeyPair().public.encoded, CommonUtils.getKeyPair().public.encoded)
        val saved = CommonUtils.setupCrypto("adb.pub", "adb.key")!!
        assertArrayEquals(saved.adbPublicKeyPayload, CommonUtils.setupCrypto("adb.pub", "adb.key")!!.adbPublicKeyPayload)
    }

    @Test
    fun fileNameFromUrl() {
        assertEquals("app.apk", Download.getFileNameFromURL("http://host/dir/app.apk"))
        assertEquals("app.apk", Download.getFileNameFromURL("http://host/app.apk?v=2#top"))
        assertEquals("app.apk", Download.getFileNameFromURL("http://host/app.apk#top"))
        assertEquals("app.apk", Download.getFileNameFromURL("http://host/app.apk?from=a/b"))
        assertEquals("", Download.getFileNameFromURL("http://host.ru"))
        assertEquals("", Download.getFileNameFromURL("no url"))
    }

    @Test
    fun printJoinsWithSpaces() {
        assertEquals("1 a 2.5", ExpandUtils.print(arrayOf(1, "a", 2.5)))
        assertEquals("", ExpandUtils.print(arrayOf()))
    }
}
