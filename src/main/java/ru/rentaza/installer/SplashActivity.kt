package ru.rentaza.installer

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_splash.*
import ru.rentaza.installer.utils.Prefs

/**
 * Shows the agreement; accepting it is the only way to set Prefs.isLicenseAgree.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        btnAccept.setOnClickListener {
            Prefs.isLicenseAgree = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
