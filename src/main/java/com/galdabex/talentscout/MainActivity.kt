/*
 * Takes a camera photo into the app's pictures directory, turns it upright using its EXIF
 * orientation, draws it into a fixed region of a template asset, saves the result as a JPEG and
 * offers it for sharing. Control runs from the take-image click through captureImage and
 * createImageFile to onActivityResult, then through fixImageOrientation, overlayImage,
 * overlayBitmaps and getUriForBitmap. The camera launch and its result are linked by
 * currentPhotoPath, which is also kept across recreation in the saved state. The share button
 * sends imageFile, which only getUriForBitmap sets, so a capture must finish before sharing.
 */
package com.galdabex.talentscout

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * The combined output file. It stays null until getUriForBitmap runs, and the share click
     * dereferences it with !!.
     */
    var imageFile: File? = null
    private var PERMISSION_ALL = 1
    /**
     * From API 33 up, the list asks for RECORD_AUDIO beside CAMERA; below API 33 it asks for read
     * and write external storage instead.
     */
    private var PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    ) else arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Set by captureImage to the file that the camera is told to write into.
     */
    var photoFile: File? = null
    private var file: File? = null
    private var CAMERA_REQUEST_CODE = 433
    private var uri: Uri? = null
    /**
     * Absolute path of the camera's target file. createImageFile writes it before launch and
     * onActivityResult reads it afterwards.
     */
    private var currentPhotoPath: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The camera may be in front while this activity is recreated; the prepared path comes back.
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        if (!hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL)
        }
        findViewById<TextView>(R.id.takeImage).setOnClickListener {
            captureImage()
        }
        findViewById<TextView>(R.id.sharePic).setOnClickListener {
            val sendIntent = Intent()
            // The authority is built as packageName plus ".fileprovider". It matches the literal
            // authority in captureImage only while the package is com.galdabex.talentscout.
            val photoURI = FileProvider.getUriForFile(
                this, packageName + ".fileprovider", imageFile!!
            )
            // This grants read access to the "android" package, the system chooser, so it can show
            // the content URI.
            grantUriPermission(
                "android", photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            sendIntent.setAction(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            // This flag passes read access on the content URI to whichever app the user picks.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendIntent.setType("image/jpeg")
            startActivity(Intent.createChooser(sendIntent, null))
        }
        findViewById<ImageView>(R.id.capturedImage).setImageBitmap(getBitmapFromAsset(this, "template.png"))
    }

    /**
     * Returns false at the first permission not granted. With an empty list it returns true.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context, permission
                ) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentPhotoPath", currentPhotoPath)
    }

    /**
     * Without CAMERA this only requests permissions and returns, so the user has to tap again
     * after granting. With CAMERA it launches the capture only if some activity can handle the
     * intent.
     */
    private fun captureImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    0)
            } else {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0)
            }
        } else {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                try {
                    // The fixed name means every capture overwrites the same teamScout.jpeg.
                    photoFile = createImageFile("teamScout")
                    if (photoFile != null) {
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            "com.galdabex.talentscout.fileprovider",
                            photoFile!!
                        )
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // With EXTRA_OUTPUT the camera writes the full image to this URI, so the
                        // result is read back from currentPhotoPath and not from the returned
                        // intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
                    }
                } catch (ex: Exception) { // Error occurred while creating the File
                    print(ex)
                }
            }
        }
    }

    /**
     * Only a File object is built here; the camera creates the file when it writes through the
     * content URI. Storing the path is a side effect the result handler depends on.
     */
    private fun createImageFile(fileName: String): File? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File(storageDir, "$fileName.jpeg")
        currentPhotoPath = image.absolutePath
        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks must pass. A cancelled capture or a missing path leaves the screen
        // unchanged.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && currentPhotoPath != null) {
            file = File(currentPhotoPath!!)
            // The path of a file URI is the same absolute path, so fixImageOrientation receives
            // currentPhotoPath.
            uri = Uri.fromFile(file)
            findViewById<TextView>(R.id.sharePic).visibility = View.VISIBLE
            fixImageOrientation(uri!!.path)
        }
    }

    // Combines the captured photo with the template and shows the result
    private fun overlayImage(capturedBitmap: Bitmap) {
        val template = getBitmapFromAsset(this, "template.png")!!
        val combinedBitmap = overlayBitmaps(template, capturedBitmap)

        // Set the combined bitmap to the ImageView; ImageView ignores a URI equal to the one it holds,
        // so it is cleared first and a second capture shows too.
        findViewById<ImageView>(R.id.capturedImage).setImageURI(null)
        findViewById<ImageView>(R.id.capturedImage).setImageURI(getUriForBitmap(combinedBitmap))
    }

    /**
     * Only the three plain rotation tags map to an angle. Mirrored, normal and undefined
     * orientations give 0, so the bitmap is copied without rotation.
     */
    private fun fixImageOrientation(imagePath: String?) { // Read the image orientation from the EXIF data of the image
        if (imagePath != null) {
            try {
                val exif = ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)

                // Determine the rotation needed based on the orientation value
                val rotationAngle = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }

                // Rotate the bitmap using a Matrix
                val matrix = Matrix()
                matrix.postRotate(rotationAngle.toFloat())
                val originalBitmap = BitmapFactory.decodeFile(imagePath)
                // With filtering on, a 90 or 270 degree turn swaps the sides: for example,
                // 4000x3000 becomes 3000x4000.
                val rotatedBitmap = Bitmap.createBitmap(originalBitmap,
                    0,
                    0,
                    originalBitmap.width,
                    originalBitmap.height,
                    matrix,
                    true)

                // Overlay the rotated bitmap onto the template
                overlayImage(rotatedBitmap)
            } catch (e: IOException) {
                Log.e("CameraActivity", "Error fixing image orientation", e)
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened. BitmapFactory also returns null for data it
     * cannot decode.
     */
    fun getBitmapFromAsset(context: Context, filePath: String?): Bitmap? {
        val assetManager = context.assets
        val istr: InputStream
        var bitmap: Bitmap? = null
        try {
            istr = assetManager.open(filePath!!)
            // use closes the stream whether decoding succeeds or throws.
            bitmap = istr.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            // Missing asset: return null
        }
        return bitmap
    }

    /**
     * The output has the template's size. The template is drawn first, so the photo covers it
     * inside dst. The photo is stretched to fill dst without keeping its aspect ratio.
     */
    private fun overlayBitmaps(template: Bitmap, captured: Bitmap): Bitmap {
        // Create a new bitmap with the same size as the template
        val resultBitmap = Bitmap.createBitmap(template.width,
            template.height,
            Bitmap.Config.ARGB_8888)

        // Create a canvas on the new bitmap
        val canvas = Canvas(resultBitmap)

        // Draw the template bitmap on the canvas
        canvas.drawBitmap(template, 0f, 0f, null)
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getMetrics(displayMetrics)
        val src = Rect(0, 0, captured.width, captured.height)
        // dst is a 371x448 box in template pixels, spanning 883-512 by 448-0. A 3000x4000 photo is
        // scaled by 371/3000 across and 448/4000 down. If the template is smaller than 883x448,
        // part of the box is clipped.
        val dst = Rect(512, 0, 883, 448)

        // Draw the captured bitmap on the canvas with the specified source and destination rectangles
        canvas.drawBitmap(captured, src, dst, null)
        return resultBitmap
    }

    private fun getUriForBitmap(bitmap: Bitmap): Uri {
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        imageFile = File(storageDir, "combined_image.jpeg")

        // Compress the bitmap and write it to the file
        FileOutputStream(imageFile!!).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }

        // Return a file URI for the file
        return Uri.fromFile(imageFile)
    }

    /**
     * Back finishes this activity and every activity below it in the task, instead of running the
     * default back handling.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        finishAffinity()
    }
}
