/*
 * Lets the user orient, rotate, crop and reset an image passed in by the launching intent, then
 * saves it as a JPEG in the app's files directory and returns its path as the activity result.
 * onCreate reads size limits from the extras, decodes the image, applies its EXIF orientation and
 * keeps two copies: originalBitmap as the reset source and currentBitmap, which each rotate, crop
 * or reset replaces. Crop mode is toggled on the CropView while the edit buttons and the
 * confirm/cancel crop pair swap visibility. Saving shrinks the longer side to maxImageSize and
 * lowers JPEG quality until the file fits maxFileSize.
 */
package com.tortetor.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.utils.TorteTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Random;

public class PhotoEditActivity extends AppCompatActivity implements View.OnClickListener {

    public CropView cropView;
    Button acceptButton, cancelButton;
    /**
     * Holds the oriented image exactly as loaded; only resetImage reads it, while currentBitmap
     * carries every edit.
     */
    public Bitmap originalBitmap = null;
    Bitmap currentBitmap = null;
    /**
     * Set only from the EXIF tag in onCreate; rotateImage does not update it.
     */
    int rotationDegrees=0; // Initial rotation angle
    ImageButton startCropButton, resetButton, rotateButton;
    ImageButton cancelCropButton;
    ImageButton confirmCropButton;
    /**
     * Compared with File.length(), so it is a byte count; onCreate replaces it with the
     * "max_file_size" extra when that is nonzero.
     */
    public int maxFileSize = 150000;
    public int maxImageSize = 1024;
    public float fixedResolution = 0;
    /**
     * Bounds on selection width divided by height in applyCrop: 2.0 allows a selection up to twice
     * as wide as tall, 0.5 up to twice as tall as wide.
     */
    public final float minAspectRatio = 0.5f;
    public final float maxAspectRatio = 2.0f;
    public boolean rotateHidden = false;
    public double aspectRatio=0;

    /**
     * A scale of -1 on an axis mirrors the image along it; createBitmap builds a new bitmap
     * through the matrix with filtering on.
     */
    private static Bitmap flipBitmap(Bitmap originalBitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        float scaleX = horizontal ? -1 : 1;
        float scaleY = vertical ? -1 : 1;
        matrix.preScale(scaleX, scaleY);
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
    }

    /**
     * For 90 or 270 degrees the output swaps width and height, so a 400x300 image comes back
     * 300x400.
     */
    private static Bitmap rotateBitmap(Bitmap originalBitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
    }

    /**
     * Maps the selection from view coordinates to bitmap pixels by scaling by bitmap size over
     * displayed image size; cropRect is treated as relative to the image's own origin, since
     * imageRect.left and top are not subtracted.
     */
    public void applyCrop() {
        // Reject selections that are too narrow or too flat
        float aspectratio = (float)cropView.cropRect.width() / (float)cropView.cropRect.height();
        // A 300x100 selection gives 3.0 and is rejected; the early return leaves crop mode and the
        // crop buttons as they are so the user can adjust.
        if (aspectratio > maxAspectRatio || aspectratio < minAspectRatio) {
            TorteTor.showMessageDialog(this, "SelectionTooThin");
            return;
        }
        // Get the rectangle from the CropView
        Rect cropRect = cropView.cropRect;

        // Calculate the actual crop region in the bitmap coordinates
        Rect imageRect = cropView.imageRect;
        // Example: imageRect 500 wide, bitmap 1000 wide, cropRect.left 100 gives 100 / 500 * 1000
        // = 200.
        int left = (int) (((float) cropRect.left / imageRect.width()) * currentBitmap.getWidth());
        int top = (int) (((float) cropRect.top / imageRect.height()) * currentBitmap.getHeight());
        int width = (int) (((float) cropRect.width() / imageRect.width()) * currentBitmap.getWidth());
        int height = (int) (((float) cropRect.height() / imageRect.height()) * currentBitmap.getHeight());

        // If the scaled region falls outside the bitmap, createBitmap throws and the image is left
        // as it was, but the crop view and the buttons still leave crop mode.
        try {
            // Create the cropped bitmap
            Bitmap croppedBitmap = Bitmap.createBitmap(currentBitmap, left, top, width, height);
            currentBitmap = croppedBitmap;
            cropView.setImageBitmap(croppedBitmap);
        } catch(Exception e) {
            cropView.toggleCropping();
        }
        // Restores the edit buttons; rotate stays hidden when rotateHidden is set.
        resetButton.setVisibility(View.VISIBLE);
        startCropButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(rotateHidden ? View.GONE : View.VISIBLE);
        confirmCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }



    /**
     * Hides the edit buttons, shows the confirm/cancel crop pair and toggles cropping; applyCrop
     * and cancelCropMode reverse this, so each toggle must be paired to keep the view and buttons
     * in step.
     */
    public void startCropMode() {
        resetButton.setVisibility(View.GONE);
        startCropButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        confirmCropButton.setVisibility(View.VISIBLE);
        cancelCropButton.setVisibility(View.VISIBLE);
        cropView.toggleCropping();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no file path.
     */
    public void cancelActivity() {
        Log.e("PrintCrop", "Rejecting crop as cancelled");
        finish();
    }

    /**
     * Downscales so the longer side equals maxImageSize while keeping the ratio, e.g. 2048x1536
     * with 1024 becomes 1024x768.
     */
    public void saveCroppedImage() {
        if(currentBitmap.getHeight() > maxImageSize || currentBitmap.getWidth() > maxImageSize) {
            if(currentBitmap.getWidth() >= currentBitmap.getHeight()) {
                float desiredWidth = maxImageSize;
                float desiredHeight = (int)((float)currentBitmap.getHeight() / (float)currentBitmap.getWidth() * (float)maxImageSize);
                // A very wide image such as 5000x4 gives 4 / 5000 * 1024 = 0.8, truncated to 0;
                // the method then returns without saving and the activity stays open.
                if(desiredHeight == 0 || desiredWidth == 0) return;
                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, (int)desiredWidth, (int)desiredHeight, false);
            } else {
                float desiredWidth = (float)currentBitmap.getWidth() / (float)currentBitmap.getHeight() * (float)maxImageSize;
                float desiredHeight = maxImageSize;
                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, (int)desiredWidth, (int)desiredHeight, false);
            }

        }
        // The name is "upload" plus a number from 0 to 9999999; a repeated number overwrites the
        // earlier file with that name.
        int randomNumber2 = new Random().nextInt(10000000);
        String filename = "upload"+randomNumber2+".jpg";
        final File file = new File(getFilesDir(), filename);
        // First write at full quality; a failed write returns with no result set and the activity
        // left open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch(Exception e) {
            return;
        }
        // Lower the JPEG quality step by step while the file is over the size limit
        long currentFileSize = file.length();
        float quality = 100;
        // Each pass cuts quality to 90 percent of the previous value: 90, 81, 72.9 and so on,
        // truncated to an int for compress. currentFileSize is read after each rewrite.
        while(currentFileSize > maxFileSize && (int)quality > 0) {
            // Same path as file, so each pass overwrites the previous attempt.
            final File file2 = new File(getFilesDir(), filename);
            try (FileOutputStream out = new FileOutputStream(file2)) {
                quality = quality * .9f;
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, (int)quality, out);
            } catch(Exception e) {
                return;
            }
            currentFileSize = file2.length();
        }
        // Still too large after quality truncates to 0: returns without a result and the activity
        // stays open.
        if(currentFileSize > maxFileSize) return;
        Intent resultIntent = new Intent();
        // The caller reads the saved JPEG's absolute path from the "file_path" extra.
        resultIntent.putExtra("file_path", file.getAbsolutePath());
        setResult(RESULT_OK, resultIntent);        Log.e("PrintCrop", "Accepting crop accepting and saving");
        finish();
    }

    /**
     * Bound to the accept button: while cropping, the first press only applies the crop and a
     * second press saves.
     */
    public void confirmCrop() {
        if(cropView.cropping) {
            applyCrop();
        } else {
            saveCroppedImage();
        }
    }

    public void cancelCropMode() {
        cropView.toggleCropping();
        resetButton.setVisibility(View.VISIBLE);
        startCropButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(rotateHidden ? View.GONE : View.VISIBLE);
        confirmCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }

    public void resetImage() {
        // Copies the original so later edits never touch the reset source; crop mode is left
        // unchanged.
        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        cropView.setImageBitmap(currentBitmap);
    }

    public void rotateImage() {
        // Each press turns the current image by a further 90 degrees, so four presses return it to
        // where it started.
        currentBitmap = rotateBitmap(currentBitmap, 90);
        cropView.setImageBitmap(currentBitmap);
    }

    public void storeBitmaps(Bitmap bitmap) {
        // Two separate copies in ARGB_8888, so replacing currentBitmap never affects the reset
        // source.
        originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // confirmCropButton goes straight to applyCrop, while acceptButton goes through
        // confirmCrop, which saves when not cropping.
        if(id == ViewIds.startCropButton) {
            startCropMode();
        } else if (id == ViewIds.resetButton) {
            resetImage();
        } else if (id == ViewIds.rotateButton) {
            rotateImage();
        } else if (id == ViewIds.confirmCropButton) {
            applyCrop();
        } else if (id == ViewIds.cancelCropButton) {
            cancelCropMode();
        } else if (id == ViewIds.acceptButton) {
            confirmCrop();
        } else if (id == ViewIds.cancelButton) {
            cancelActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requireNonNull throws when there is no action bar, and that case is simply ignored.
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (NullPointerException ignored) {
        }
        setContentView(LayoutIds.photo_edit_layout);
        getWindow().setNavigationBarColor(getColor(DimenIds.navigationBar));
        // Get the intent and check if it has data
        Intent intent = getIntent();
        boolean flipVertical = false, flipHorizontal = false;
        if (intent == null) {
            Log.e("PrintCrop", "Rejecting crop as no intent data received!");
            finish();
        }
        Uri imageUri = null;
        String imageUriString = null;
        // A URI string in EXTRA_STREAM takes precedence; otherwise the "imagePath" extra is read
        // as a local file path.
        if(intent.getExtras().getString(Intent.EXTRA_STREAM) != null) {
            imageUriString = intent.getExtras().getString(Intent.EXTRA_STREAM);
            imageUri = Uri.parse(imageUriString);
        } else {
            String filepath = intent.getExtras().getString("imagePath");
            imageUri = Uri.fromFile(new File(filepath));
        }
        // Bundle.getInt returns 0 for a missing key, and that 0 is mapped back to the default on
        // the next line.
        try { maxFileSize = intent.getExtras().getInt("max_file_size"); } catch(Exception ignored) { }
        if(maxFileSize == 0) maxFileSize = 150000;
        try { maxImageSize = intent.getExtras().getInt("max_image_size"); } catch(Exception ignored) { }
        if(maxImageSize == 0) maxImageSize = 1024;
        try { fixedResolution = intent.getExtras().getFloat("fixed_resolution");
            Log.e("PhotoEdit", "fixed_resolution: "+fixedResolution);
        } catch(Exception ignored) { }
        Bitmap bitmap;
        try {
            ContentResolver contentResolver = getContentResolver();
            // The stream is opened twice because decoding consumes the first one; the second is
            // read for EXIF only.
            bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(imageUri));

            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only mirror flips and 90, 180 and 270 rotations are handled; any other tag value,
            // transpose and transverse included, leaves the image unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    flipHorizontal = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    flipVertical = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
                default:
                    rotationDegrees = 0;
                    break;
            }
        } catch (Exception e) {
            // Handle the exception
            Log.e("PrintCrop", "Rejecting crop due to exception: "+e.toString());
            e.printStackTrace();
            finish();
            return;
        }

        // decodeStream returns null when the data cannot be decoded as an image.
        if (bitmap == null) {
            // If Bitmap is null, handle the error
            Log.e("PrintCrop", "Rejecting crop as bitmap is null");
            finish();
            return;
        }
        // Rotation is applied before the flip, and both before the copies are stored, so reset
        // returns to the upright image.
        bitmap = rotateBitmap(bitmap, rotationDegrees);
        if(flipHorizontal || flipVertical) {
            bitmap = flipBitmap(bitmap, flipHorizontal, flipVertical);
        }
        storeBitmaps(bitmap);
        // Set the Bitmap to the CropView

        cropView = findViewById(ViewIds.cropView);
        cropView.setImageBitmap(bitmap);
        // fixedResolution goes to the view's aspectRatio and the aspectRatio field to its
        // borderRatio.
        cropView.aspectRatio = fixedResolution;
        cropView.borderRatio = aspectRatio;

        acceptButton = findViewById(ViewIds.acceptButton);
        acceptButton.setOnClickListener(this);
        cancelButton = findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(this);
        startCropButton = findViewById(ViewIds.startCropButton);
        startCropButton.setOnClickListener(this);
        resetButton = findViewById(ViewIds.resetButton);
        resetButton.setOnClickListener(this);
        rotateButton = findViewById(ViewIds.rotateButton);
        rotateButton.setOnClickListener(this);
        cancelCropButton = findViewById(ViewIds.cancelCropButton);
        cancelCropButton.setOnClickListener(this);
        confirmCropButton = findViewById(ViewIds.confirmCropButton);
        confirmCropButton.setOnClickListener(this);
        // The crop pair starts hidden so the screen opens in edit mode.
        confirmCropButton.setVisibility(View.GONE);
        cancelCropButton.setVisibility(View.GONE);
    }
}
