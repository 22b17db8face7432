/*
 * Static helpers for package and settings checks, drawable-to-bitmap conversion, colour darkening,
 * the device's IPv4 address and RSA key pairs for adblib. The key pairs live in three separate
 * stores that share no data. getKeyPair() uses default shared preferences under its own keys.
 * getKeyPair(context) goes through SPUtils, with setKeyPair, keyPair2Base64 and base642KeyPair as
 * the encode and decode round trip. setupCrypto keeps an AdbCrypto pair as two files in the app's
 * files directory. The Base64 text uses DEFAULT flags, so it contains line breaks, which decode
 * accepts.
 */
package ru.rentaza.installer.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbCrypto

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import ru.rentaza.installer.app.App

/**
 * 常用方法类
 */

object CommonUtils {

    /**
     * Inverse of keyPair2Base64: the public text must be X.509 and the private text PKCS#8, both
     * RSA. Malformed Base64 makes decode throw IllegalArgumentException, and a wrong key structure
     * makes generatePublic or generatePrivate throw InvalidKeySpecException.
     */
    fun base642KeyPair(pub: String, pri: String): KeyPair {
        var publicBytes = Base64.decode(pub, Base64.DEFAULT)
        val keyFactoryPub = KeyFactory.getInstance("RSA")
        val keySpecPub = X509EncodedKeySpec(publicBytes)
        val publicKey = keyFactoryPub.generatePublic(keySpecPub)

        var privateBytes = Base64.decode(pri, Base64.DEFAULT)
        val keyFactoryPri = KeyFactory.getInstance("RSA")
        val keySpecPri = PKCS8EncodedKeySpec(privateBytes)
        val privateKey = keyFactoryPri.generatePrivate(keySpecPri)

        return KeyPair(publicKey, privateKey)
    }

    fun checkAppInstalled(context: Context, packageName: String?): Boolean {
        // Null or empty names return false before the lookup, which is why the later !! cannot
        // fail.
        if (TextUtils.isEmpty(packageName)) return false
        return try {
            // Flags 0 only test for existence. NameNotFoundException is the only outcome mapped to
            // false; any other exception propagates.
            context.packageManager.getApplicationInfo(
                packageName!!,
                0
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Darkens a colour by scaling each channel to 90% and rounding down, and the result is fully
     * opaque. Example: 0x80FF40 gives red 128→115, green 255→229 and blue 64→57.
     */
    fun colorBurn(RGBValues: Int): Int {
        val red = RGBValues shr 16 and 0xFF
        val green = RGBValues shr 8 and 0xFF
        val blue = RGBValues and 0xFF
        val fraction = 0.9

        return Color.rgb(
            Math.floor(red * fraction).toInt(),
            Math.floor(green * fraction).toInt(),
            Math.floor(blue * fraction).toInt()
        )
    }

    /**
     * Renders any drawable at its intrinsic size. A drawable with no intrinsic size reports -1,
     * which createBitmap rejects.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        // Non-opaque drawables need an alpha channel, while opaque ones fit in 16-bit RGB_565.
        val config = if (drawable.opacity != PixelFormat.OPAQUE)
            Bitmap.Config.ARGB_8888
        else
            Bitmap.Config.RGB_565

        val bitmap = Bitmap.createBitmap(w, h, config)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Lets adblib Base64-encode key material with Android's encoder, using DEFAULT flags.
     */
    fun getBase64Impl(): AdbBase64 {
        return AdbBase64 { obj: ByteArray ->
            Base64.encodeToString(
                obj,
                Base64.DEFAULT
            )
        }
    }

    /**
     * Bitmap drawables return their own bitmap and vector drawables are rasterised at intrinsic
     * size. Anything else, including a null drawable, throws IllegalArgumentException.
     */
    fun getBitmapFromDrawable(context: Context?, drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context!!, drawableId)
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        } else if (drawable is VectorDrawable || drawable is VectorDrawableCompat) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds equal to the canvas make the vector fill the whole bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } else {
            throw IllegalArgumentException("unsupported drawable type")
        }
    }

    fun getIpAddressString(): String {
        try {
            val interfaces =
                NetworkInterface
                    .getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface
                    .inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }

        return "0.0.0.0"
    }

    /**
     * Loads or creates a 2048-bit RSA pair stored as Base64 X.509 and PKCS#8 text in default
     * shared preferences. The first call generates and saves the pair, and later calls rebuild it
     * from that text.
     */
    fun getKeyPair(): KeyPair {
        val PUBLIC_KEY = "publicKey3"
        val PRIVATE_KEY = "privateKey3"
        val preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext())
        // Both entries must exist. With only one present, a new pair is generated and both entries
        // are overwritten.
        if (preferences.contains(PUBLIC_KEY) && preferences.contains(
                PRIVATE_KEY
            )
        ) {
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(
                X509EncodedKeySpec(
                    Base64.decode(
                        preferences.getString(PUBLIC_KEY, null),
                        Base64.DEFAULT
                    )
                )
            )
            val privateKey = keyFactory.generatePrivate(
                PKCS8EncodedKeySpec(
                    Base64.decode(
                        preferences.getString(PRIVATE_KEY, null),
                        Base64.DEFAULT
                    )
                )
            )
            return KeyPair(publicKey, privateKey)
        } else {
            val keyGen = KeyPairGenerator.getInstance("RSA")
            keyGen.initialize(2048)
            val keyPair = keyGen.generateKeyPair()
            // apply() writes asynchronously, so the pair is returned without waiting for the save.
            preferences.edit().putString(
                PUBLIC_KEY,
                Base64.encodeToString(keyPair.public.encoded, Base64.DEFAULT)
            )
                .putString(
                    PRIVATE_KEY,
                    Base64.encodeToString(keyPair.private.encoded, Base64.DEFAULT)
                ).apply()
            return keyPair
        }
    }

    /**
     * Reads the pair through SPUtils. An empty value for either key counts as missing, so the pair
     * is then replaced by a newly generated one that setKeyPair saves.
     */
    fun getKeyPair(context: Context): KeyPair {
        val pubBase64 = SPUtils.run { context.get("adb_keypair_pub", "") }
        val priBase64 = SPUtils.run { context.get("adb_keypair_pri", "") }
        return if (pubBase64.isNotEmpty() && priBase64.isNotEmpty()) {
            base642KeyPair(pubBase64, priBase64)
        } else {
            Log.w("CommonUtils", "KeyPair not found, generating a new one")
            val newKeyPair = newKeyPair()
            setKeyPair(context, newKeyPair)
            AdbCrypto.generateAdbKeyPair(AdbBase64 { bytes ->
                Base64.encodeToString(
                    bytes,
                    Base64.NO_WRAP
                )
            })
            newKeyPair

        }
    }

    /**
     * Base64-encodes the public key's X.509 bytes and the private key's PKCS#8 bytes, the form
     * base642KeyPair decodes.
     */
    fun keyPair2Base64(keyPair: KeyPair): Pair<String, String> {
        val pub = Base64.encodeToString(keyPair.public.encoded, Base64.DEFAULT)
        val pri = Base64.encodeToString(keyPair.private.encoded, Base64.DEFAULT)
        return Pair(pub, pri)
    }

    /**
     * Uses the provider's default RSA key size, unlike the explicit 2048 bits in getKeyPair().
     */
    fun newKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("RSA")
        return keyGen.genKeyPair()
    }

    /**
     * Reads the private mReferrer field of android.app.Activity by reflection. It returns null
     * when the field is absent or inaccessible, when context is not an Activity, or when the field
     * holds no String, because the catch swallows every Exception.
     */
    fun reflectGetReferrer(context: Context?): String? {
        var result: String? = null
        try {
            val activityClass = Class.forName("android.app.Activity")
            val referrer = activityClass.getDeclaredField("mReferrer")
            referrer.isAccessible = true
            result = referrer[context] as String
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Saves the pair in the text form that getKeyPair(context) reads back.
     */
    fun setKeyPair(context: Context, keyPair: KeyPair) {
        val (pub, pri) = keyPair2Base64(keyPair)
        SPUtils.run { context.set("adb_keypair_pub", pub) }
        SPUtils.run { context.set("adb_keypair_pri", pri) }
    }

    /**
     * Returns an AdbCrypto backed by two files named relative to the app's files directory.
     * Existing files are loaded. If either file is missing or fails with one of the three caught
     * exceptions, a new pair is generated and written to both paths.
     */
    fun setupCrypto(pubKeyFile: String, privKeyFile: String): AdbCrypto? {
        var crypto: AdbCrypto? = null
        val pubKey = File(App.getContext().filesDir.absolutePath + File.separator + pubKeyFile)
        val privKey = File(App.getContext().filesDir.absolutePath + File.separator + privKeyFile)

        // Try to load a key pair from the files
        if (pubKey.exists() && privKey.exists()) {
            try {
                crypto = AdbCrypto.loadAdbKeyPair(getBase64Impl(), privKey, pubKey)
            } catch (e: IOException) {
                // Failed to read from file
                crypto = null
            } catch (e: InvalidKeySpecException) {
                // Key spec was invalid
                crypto = null
            } catch (e: NoSuchAlgorithmException) {
                // RSA algorithm was not found
                crypto = null
            }

        }

        if (crypto == null) {
            // We couldn't load one, let's generate a new one
            crypto = AdbCrypto.generateAdbKeyPair(getBase64Impl())

            // Save it
            crypto.saveAdbKeyPair(privKey, pubKey)
            println("Generated new keypair")
        } else {
            println("Loaded existing keypair")
        }

        return crypto
    }

    //跳转到设置
    fun toSelfSetting(context: Context, packageName: String?) {
        // Opens the system app-details screen for the package. NEW_TASK allows a non-Activity
        // context to start it.
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.data = Uri.fromParts("package", packageName, null)
        context.startActivity(intent)
    }
}
