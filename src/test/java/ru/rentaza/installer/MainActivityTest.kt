package ru.rentaza.installer

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.karumi.dexter.DexterActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import ru.rentaza.installer.content.Content
import ru.rentaza.installer.content.ContentHandler
import ru.rentaza.installer.utils.Prefs
import stubs.AdbDaemon

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val host = "localhost:${server.address.port}"
    private val apk = "PK\u0003\u0004".toByteArray() + ByteArray(6000) { it.toByte() }

    @Before
    fun setUp() {
        ContentHandler.clearContent()
        // as on a device, Downloads is in the external storage that FileProvider's external-path names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val catalog = """{"apps": [
            {"title": "Alpha", "description": "first", "url": "http://$host/alpha.apk", "category": "Tools"},
            {"title": "Beta", "description": "second", "url": "http://$host/gone.apk", "mirror": "http://$host/beta.apk", "category": "Games"},
            {"title": "Gamma", "description": "third", "url": "http://$host/gone2.apk", "category": "Games"}],
            "links": [{"title": "Docs", "description": "read me", "url": "https://example.org/docs"}]}"""
        val other = """{"apps": [{"title": "Delta", "url": "http://$host/delta.apk", "category": "Tools"}]}"""
        for ((path, body) in listOf("/catalog.json" to catalog.toByteArray(), "/other.json" to other.toByteArray(), "/alpha.apk" to apk, "/beta.apk" to apk))
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun idleUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun agree() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.btnAccept.performClick()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun start(url: String = "$host/catalog.json", grant: Boolean = true): MainActivity {
        agree()
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Prefs.URL = url
        if (url.isEmpty())
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Prefs.setFirstRun()
        Prefs.method = "default"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.flProgress.visibility == View.GONE }
        return activity
    }

    private fun content(activity: MainActivity): Content {
        var content: Content? = null
        ContentHandler.loadContent(activity) { content = it }
        idleUntil { content != null }
        return content!!
    }

    private fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun page(activity: MainActivity, title: String): RecyclerView {
        val adapter = activity.vpCategories.adapter!!
        activity.vpCategories.currentItem = (0 until adapter.count).first { adapter.getPageTitle(it) == title }
        idleUntil { true }
        return activity.supportFragmentManager.fragments.first { it.isResumed }.view as RecyclerView
    }

    private fun dialogInput(url: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun newUserIsShownTheAgreementFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SplashActivity::class.java.name }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.agreement), splash.tvAgreement.text.toString())
        splash.btnAccept.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(Prefs.isLicenseAgree)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun storagePermissionIsAskedThenUnknownSources() {
        val main = start(grant = false)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { true }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:ru.rentaza.installer"), settings.data)
    }

    @Test
    fun catalogIsShownByCategory() {
        val activity = start()
        val adapter = activity.vpCategories.adapter!!
        assertEquals(listOf("Все", "Полезные ссылки", "Games", "Tools"), (0 until adapter.count).map { adapter.getPageTitle(it) })
        activity.btnEnterUrl.performClick()
        dialogInput("$host/other.json")
        idleUntil { activity.vpCategories.adapter?.count == 2 }
        assertEquals(listOf("Delta"), views(page(activity, "Все")).filterIsInstance<CheckBox>().map { it.text.toString() })
    }

    @Test
    fun failedLoadIsReported() {
        start("localhost:${closedPort()}")
        assertEquals(app.getString(R.string.error_retrieve_data), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun firstStartAsksForTheCatalogThenTheMethod() {
        val activity = start("")
        dialogInput("$host/catalog.json")
        idleUntil { activity.vpCategories.adapter?.count == 4 }
        assertEquals("$host/catalog.json", Prefs.URL)
        assertEquals(2, (ShadowDialog.getLatestDialog() as AlertDialog).listView.count)
    }

    @Test
    fun firstStartWithoutAnAnswerFinishes() {
        val activity = start("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun methodDialogStoresTheChoice() {
        val activity = start()
        activity.btnInstallationMethod.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("adb", Prefs.method)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun unreachableAdbAddressFallsBackToTheSystemInstaller() {
        val activity = start()
        Prefs.method = "adb"
        activity.btnInstallationAddress.performClick()
        dialogInput("localhost:${closedPort()}")
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cant_connect_using_adb) }
        assertEquals("default", Prefs.method)
    }

    @Test
    fun selectAllAndDeselect() {
        val activity = start()
        activity.btnSelectAll.performClick()
        assertTrue(content(activity).apps!!.all { it.select })
        activity.btnDeselect.performClick()
        assertTrue(content(activity).apps!!.none { it.select })
    }

    @Test
    fun youTubeOpensInTheBrowser() {
        start().btnGoYouTube.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://www.youtube.com"), intent.data)
    }

    @Test
    fun categoryPageListsItsAppsAndTicksThem() {
        val activity = start()
        val list = page(activity, "Tools")
        val boxes = views(list).filterIsInstance<CheckBox>()
        assertEquals(listOf("Alpha"), boxes.map { it.text.toString() })
        boxes[0].performClick()
        assertTrue(content(activity).apps!!.single { it.title == "Alpha" }.select)
    }

    @Test
    fun pageShowsDownloadStates() {
        val activity = start()
        content(activity).apps!!.zip(listOf(42, 101, -2)).forEach { (app, progress) -> app.progress = progress }
        activity.updateListView(false)
        idleUntil { true }
        val texts = views(page(activity, "Все")).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Загрузка: 42%", "Загружено", "Ошибка загрузки")))
    }

    @Test
    fun linkOpensInTheBrowser() {
        val activity = start()
        shadowOf(app).clearNextStartedActivities()
        page(activity, "Полезные ссылки").getChildAt(0).performClick()
        assertEquals(Uri.parse("https://example.org/docs"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun installDownloadsAndHandsToTheSystemInstaller() {
        val activity = start()
        shadowOf(app).clearNextStartedActivities()
        activity.btnSelectAll.performClick()
        activity.btnInstall.performClick()
        val apps = content(activity).apps!!
        idleUntil { !activity.installing && activity.btnInstall.isEnabled }
        assertEquals(listOf(101, 101, -2), apps.map { it.progress })
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EasyInstaller")
        assertArrayEquals(apk, File(dir, "alpha.apk").readBytes())
        assertArrayEquals(apk, File(dir, "gone.apk").readBytes())
        val installs = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf("application/vnd.android.package-archive", "application/vnd.android.package-archive"), installs.map { it.type })
        assertTrue(apps.none { it.select })
    }

    @Test
    fun adbInstallSendsTheApkToTheDevice() {
        AdbDaemon(0, null).use { device ->
            val activity = start()
            Prefs.method = "adb"
            Prefs.installationURL = "localhost:${device.port}"
            lateinit var dialog: Dialog
            for (round in 1..2) {
                activity.btnSelectAll.performClick()
                activity.btnInstall.performClick()
                idleUntil { device.installed.size == 2 * round && !activity.installing }
                dialog = ShadowDialog.getLatestDialog()
                idleUntil { !dialog.isShowing }
            }
            assertTrue(views(dialog.window!!.decorView).any { (it as? TextView)?.text == app.getString(R.string.installing) })
            assertArrayEquals(apk, device.installed[0])
            assertTrue(content(activity).apps!!.none { it.select })
        }
    }
}
