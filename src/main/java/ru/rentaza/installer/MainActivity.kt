/*
 * Drives the main screen of an APK installer: it loads a catalog through ContentHandler, splits
 * its apps into category tabs in a view pager, and downloads and installs the apps the user
 * selected. fillContent writes the shared categories list and then builds a CategoryPagerAdapter
 * that reads it, so the list must be set before the adapter is attached. install downloads on a
 * five-thread pool, records each app's progress, and hands each file to ApkInstaller or
 * InstallApkAdbTask depending on Prefs.method. ADB installs report back through the
 * InstallCallback methods, which show and dismiss the progress dialog.
 */
package ru.rentaza.installer

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto

import java.io.File
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import kotlin.concurrent.thread

import kotlinx.android.synthetic.main.activity_main.*

import ru.rentaza.installer.adbinstall.InstallApkAdbTask
import ru.rentaza.installer.adbinstall.InstallCallback
import ru.rentaza.installer.adbinstall.InstallStatus
import ru.rentaza.installer.content.App
import ru.rentaza.installer.content.Content
import ru.rentaza.installer.content.ContentHandler
import ru.rentaza.installer.utils.ApkInstaller
import ru.rentaza.installer.utils.CommonUtils
import ru.rentaza.installer.utils.Download
import ru.rentaza.installer.utils.Prefs
import ru.rentaza.installer.utils.doAsync
import ru.rentaza.installer.utils.onUI

class MainActivity : AppCompatActivity(), InstallCallback {
    /**
     * Progress dialog built at the end of onCreate, shown by onApkPreInstall and dismissed by
     * onApkInstalled; null-safe calls cover callbacks that arrive before it exists.
     */
    private var dialog: Dialog? = null
    /**
     * Time in milliseconds of the last list refresh that got through, read by updateListView to
     * throttle refreshes.
     */
    var lastUpdate = 0L
    /**
     * Number of install reports in the current run, changed only on the main thread in
     * onApkInstalled.
     */
    private var countInstalled = 0
    /**
     * Set while the URL dialog opened from onResume is showing, so that repeated onResume calls do
     * not stack more dialogs.
     */
    private var urlDialog = false
    /**
     * Keeps a second install run from starting while one is in progress; the worker thread clears
     * it once every app has been counted down.
     */
    internal var installing = false
    /**
     * Files handed to an installer in the current run, incremented by pool threads under the
     * activity lock.
     */
    internal var countMustBeInstalled = 0
    private var pagerAdapter: CategoryPagerAdapter? = null


    /**
     * Asks for storage write permission. When it is granted, or a rationale is due, on Android O
     * and later it opens the system screen where this package can be allowed to install apps, if
     * that is not allowed yet. A denial does nothing.
     */
    private fun checkPermission() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!packageManager.canRequestPackageInstalls()) {
                                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:ru.rentaza.installer")))
                            }
                        }
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!packageManager.canRequestPackageInstalls()) {
                                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:ru.rentaza.installer")))
                            }
                        }
                    }
                }).check()
    }

    /**
     * Builds one page per entry of the shared categories list; getCount and getPageTitle read it
     * directly, so fillContent must assign it before creating the adapter.
     */
    private class CategoryPagerAdapter(fm: FragmentManager, val content: Content) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return categories.size
        }

        /**
         * The first fixed title gets all apps and the links title gets the links page. Any other
         * title gets the apps whose category matches it. A missing list gives an empty Fragment
         * for the fixed tabs and an empty app list otherwise.
         */
        override fun getItem(position: Int): Fragment {
            if (categories[position] == "Все")
                return content.apps?.let { PagerAppFragment.newInstance(apps = it) } ?: Fragment()
            if (categories[position] == "Полезные ссылки")
                return content.links?.let { PagerLinksFragment.newInstance(links = it) } ?: Fragment()
            val apps = content.apps?.filter { it.category == categories[position] }
                            ?: listOf<App>()

            return PagerAppFragment.newInstance(apps)
        }

        // pages are found again by id: a new catalog gets ids of its own, not the last one's pages
        override fun getItemId(position: Int): Long = (System.identityHashCode(content).toLong() shl 32) + position

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page, which is how progress
         * changes pushed by updateListView reach the visible lists.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return categories[position]
        }
    }

    /**
     * Posted to the main looper so that any thread can call it; the views are reached null-safely.
     */
    private fun disableUI() {
        Handler(Looper.getMainLooper()).post {
            btnInstall?.isEnabled = false
            btnSelectAll?.isEnabled = false
            btnDeselect?.isEnabled = false
            rvAppList?.isEnabled = false
        }
    }

    /**
     * Also called from the install worker thread once every app has been counted down.
     */
    internal fun enableUI() {
        Handler(Looper.getMainLooper()).post {
            btnInstall?.isEnabled = true
            btnSelectAll?.isEnabled = true
            btnDeselect?.isEnabled = true
            rvAppList?.isEnabled = true
        }
    }

    /**
     * Example: app categories Video, Games, Games become the sorted distinct [Games, Video]. The
     * first fixed title is inserted at index 0, and the links title at index 1 only when links is
     * non-empty.
     */
    internal fun fillContent(content: Content) {
        val cats = arrayListOf<String>()
        content.apps?.map {
            cats.add(it.category)
        }
        val list = cats.toSet().toList().sorted().toMutableList()
        list.add(0, "Все")
        if (content.links?.isNotEmpty() == true)
            list.add(1, "Полезные ссылки")
        categories = list

        // A fresh adapter is made for each catalog; its item ids are keyed on this content object.
        pagerAdapter = CategoryPagerAdapter(supportFragmentManager, content)
        vpCategories.adapter = pagerAdapter
    }

    /**
     * The UI is disabled before the guard runs, so a second press during a run returns with the UI
     * still disabled; the running job re-enables it when it finishes.
     */
    private fun install() {
        disableUI()
        synchronized(installing) {
            if (installing)
                return
            installing = true
        }
        countMustBeInstalled = 0
        countInstalled = 0
        // The pool work and the latch wait run in a separate thread, so the caller of the content
        // callback is not blocked.
        ContentHandler.loadContent(this) { content ->
            thread {
                val exe = Executors.newFixedThreadPool(5)
                val downPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
                val saveDir = File(downPath, "EasyInstaller")
                if (!saveDir.exists())
                    saveDir.mkdir()
                // Sized to all apps. Example: 5 apps with 2 selected; 3 count down at once and the
                // other 2 after their pool tasks end, whether they succeed or fail.
                val count = CountDownLatch(content.apps?.size ?: 0)
                content.apps?.map { app ->
                    // Unselected apps are counted down right away so the latch covers every app
                    if (!app.select) {
                        count.countDown()
                        return@map
                    }
                    exe.submit {
                        try {
                            val fileName = Download.getFileNameFromURL(app.url)
                            val savePath = File(saveDir, fileName)
                            // Rejects any name whose resolved path leaves saveDir, such as one
                            // containing "..". The throw lands in the catch below, which marks the
                            // app -2.
                            if (savePath.canonicalFile.parentFile != saveDir.canonicalFile)
                                throw IllegalArgumentException("Invalid file name: $fileName")
                            // Progress 101 marks a finished download, so a later run installs the
                            // saved file without downloading it again.
                            if (app.progress != 101)
                                Download.download(app, savePath, { progress ->
                                    app.progress = progress
                                    updateListView()
                                })
                            app.progress = 101
                            // Counted before the hand-off, so that onApkInstalled has the total it
                            // compares against.
                            synchronized(this@MainActivity) { countMustBeInstalled++ }
                            if (Prefs.method == "default") {
                                if (ApkInstaller.installApplication(this@MainActivity, savePath.path))
                                    app.select = false
                            } else if (Prefs.method == "adb") {
                                // The ADB task runs on its own; its result arrives through the
                                // InstallCallback methods, not through the latch.
                                InstallApkAdbTask(savePath.path, this@MainActivity).start()
                            }

                            updateListView(false)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Any failure in download or install marks the app with -2.
                            app.progress = -2
                        }
                        // Counted down after the try block, so a failed app does not keep the
                        // latch closed.
                        count.countDown()
                        app.select = false
                    }
                }
                // shutdown lets the submitted tasks finish; the await returns only after every app
                // has been counted down, and then the final refresh runs and the run ends.
                exe.shutdown()
                count.await()
                updateListView(false)
                installing = false
                enableUI()
            }
        }
    }

    /**
     * Runs on the main thread, so countInstalled needs no lock. Example: with 3 files handed off,
     * the third report closes the dialog.
     */
    override fun onApkInstalled(installStatus: InstallStatus) {
        Handler(Looper.getMainLooper()).post {
            countInstalled++
            if (countMustBeInstalled == countInstalled) {
                dialog?.dismiss()
            }
        }
    }


    /**
     * Shows the dialog only if it exists and is not already showing.
     */
    override fun onApkPreInstall() {
        Log.d("MainActivity", "onApkPreInstall")
        Handler(Looper.getMainLooper()).post {
            val d = dialog
            if (d?.isShowing == false) {
                d.show()
            }
        }
    }

    override fun onInstallLog(installLog: String) {
        Log.d("MainActivity", installLog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // If the licence has not been accepted, SplashActivity is started in a cleared task; the
        // setup below still runs.
        if (!Prefs.isLicenseAgree) {
            val intent = Intent(this, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkPermission()



        btnGoYouTube.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // Select all and deselect both reset progress to -1, clearing download and failure marks,
        // then refresh without throttling.
        btnSelectAll.setOnClickListener {
            ContentHandler.loadContent(this) { content ->
                content.apps?.map {
                    it.select = true
                    it.progress = -1
                }
                updateListView(false)
            }
        }
        btnDeselect.setOnClickListener {
            ContentHandler.loadContent(this) { content ->
                content.apps?.map {
                    it.select = false
                    it.progress = -1
                }
                updateListView(false)
            }
        }
        btnInstall?.setOnClickListener {
            install()
        }
        btnInstallationMethod?.setOnClickListener {
            InstallationMethodDialog().show(this)
        }

        // Cached content is cleared before reloading, so the new address is fetched.
        btnEnterUrl?.setOnClickListener {
            UrlDialog().show(
                    this,
                    Prefs.URL,
                    onDone = { url ->
                        Prefs.URL = url
                        ContentHandler.clearContent()
                        ContentHandler.loadContent(this) { content ->
                            fillContent(content)
                        }
                    },
                    onTimeout = {}
            )
        }

        btnInstallationAddress?.setOnClickListener {
            UrlDialog().show(
                    this,
                    Prefs.installationURL,
                    onDone = { url ->
                        Prefs.installationURL = url

                        // Try an ADB connection to host[:port]; fall back to the default method on failure
                        doAsync {
                            try {
                                // Example: "tv:5556" gives host tv and port 5556, while "tv" gives
                                // port 5555. A non-numeric port throws and lands in the catch. The
                                // connection is made with the stored key pair and closed by use
                                // once connect returns.
                                val hostPort = Prefs.installationURL.split(":")
                                val port = if (hostPort.size > 1) hostPort[1].toInt() else 5555
                                AdbConnection.create(
                                        Socket(hostPort[0], port),
                                        AdbCrypto.loadAdbKeyPair({ Base64.encodeToString(it, Base64.NO_WRAP) }, CommonUtils.getKeyPair())
                                ).use { it.connect() }
                            } catch (e: Exception) {
                                // Any failure switches the method back to default and shows a
                                // toast on the UI thread.
                                Prefs.method = "default"
                                Log.d("InstallationMethodDialo", "catch")
                                e.printStackTrace()
                                onUI {
                                    Toast.makeText(
                                            applicationContext,
                                            R.string.cant_connect_using_adb,
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }

                    },
                    onTimeout = {}
            )
        }

        // Built last, after every listener is set.
        dialog = InstallDialog().getDialogProgressBar(this).create()

    }

    override fun onResume() {
        super.onResume()
        // Read before any dialog below can change it; the check at the end uses this value.
        val firstRun = Prefs.isFirstRun
        if (Prefs.URL.isBlank()) {
            if (!urlDialog) {
                urlDialog = true
                // Asks for the catalog URL when none is saved. On timeout the activity finishes.
                UrlDialog().show(
                        this,
                        Prefs.URL,
                        onDone = { url ->
                            urlDialog = false
                            Prefs.URL = url
                            ContentHandler.clearContent()

                            ContentHandler.loadContent(this) { content ->
                                fillContent(content)
                            }
                            if (Prefs.isFirstRun) {
                                Prefs.setFirstRun()
                                InstallationMethodDialog().show(this)
                            }
                        },
                        onTimeout = {
                            finish()
                        }
                )
            }
        } else {
            // With a saved URL, the catalog is loaded and the tabs are filled on every resume.
            ContentHandler.loadContent(this) { content ->
                fillContent(content)
            }
            if (Prefs.isFirstRun) {
                Prefs.setFirstRun()
                InstallationMethodDialog().show(this)
            }
        }

        // Covers later runs that have no saved install method; a first run gets the method dialog
        // from the branches above.
        if (!firstRun && Prefs.method.isBlank())
            InstallationMethodDialog().show(this)
    }

    /**
     * With wait true, calls within 250 ms of the last refresh are dropped. Example: last refresh
     * at 1000, a call at 1200 returns, a call at 1250 refreshes. With wait false the call always
     * posts and also resets the timestamp.
     */
    internal fun updateListView(wait: Boolean = true) {
        synchronized(this) {
            if (wait && System.currentTimeMillis() - lastUpdate < 250)
                return
            lastUpdate = System.currentTimeMillis()
        }

        Handler(Looper.getMainLooper()).post {
            pagerAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Shared across instances; fillContent writes it and CategoryPagerAdapter reads it.
         */
        var categories: List<String> = emptyList()
    }
}
