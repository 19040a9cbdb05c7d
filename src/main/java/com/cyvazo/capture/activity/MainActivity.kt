package com.cyvazo.capture.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.cyvazo.capture.R

import java.io.File
import java.io.FileOutputStream

/**
 * Crop screen that ProfileActivity starts for result 699 with the picked image's Uri in the "data"
 * extra. "Crop" cuts the centre square, writes it as a JPEG in the cache folder and returns
 * RESULT_OK with the file's absolute path in "data".
 */
class MainActivity : AppCompatActivity() {

    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)

        try {
            contentResolver.openInputStream(Uri.parse(intent.getStringExtra("data")))?.use {
                bitmap = BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
        }
        findViewById<ImageView>(R.id.imageView_crop).setImageBitmap(bitmap)
        findViewById<Button>(R.id.button_crop).setOnClickListener { cropAndReturn() }
    }

    private fun cropAndReturn() {
        val source = bitmap
        if (source == null) {
            Toast.makeText(this, "Unable to load the picture", Toast.LENGTH_SHORT).show()
            return
        }
        val side = Math.min(source.width, source.height)
        val cropped = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val file = File(cacheDir, "cropped_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra("data", file.absolutePath))
        finish()
    }
}
