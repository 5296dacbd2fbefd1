/*
 * Backs a list view of video files held as ThumbnailLoader items. It builds one row per video with
 * a name, a date, a thumbnail and action buttons, and shows or hides those buttons according to
 * the editMode and checkMode flags. Thumbnails come from the app's image cache first and otherwise
 * from the item's own loader; the bitmap is posted to the UI thread through the Activity held in
 * contextRef. Each item's isCancelled flag stores whether it is selected, and selectAll,
 * deselectAll, getSelectedCount and the check and icon taps all read or write it. Each call that
 * changes the list or a mode ends with notifyDataSetChanged so the list calls getView again.
 */
package app.videolist

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.tortetor.ui.SquareButton
import com.tortetor.utils.TorteTor
import com.tortetor.utils.MediaCache as ImageCache
import com.tortetor.utils.ThumbnailLoader
import com.tortetor.videolibrary.PlaybackActivity

import androidx.appcompat.content.res.AppCompatResources

import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class VideoListAdapter : BaseAdapter {
    private val inflater: LayoutInflater
    /**
     * Declared nullable, but the constructor always assigns a list and every use dereferences it
     * with !!; setVideos refills this same list instance instead of replacing it.
     */
    private var videoList: ArrayList<ThumbnailLoader>?
    private var hasEmptyRow = false
    /**
     * When true, getView shows only the delete button, and this takes precedence over checkMode.
     */
    private var editMode = false
    /**
     * Check mode shows a checkbox on each row and dims unchecked rows to 0.3 alpha; it has no
     * effect while editMode is true.
     */
    private var checkMode = false
    /**
     * Held weakly. Callers cast it to Activity to reach runOnUiThread, so the context must be an
     * Activity for thumbnail loading and playback to work.
     */
    private var contextRef: WeakReference<Context>?

    constructor(context: Context, videos: ArrayList<ThumbnailLoader>?) {
        inflater = LayoutInflater.from(context)
        // Both branches store the context, and a null list becomes an empty one so the later !!
        // dereferences hold.
        if (videos != null) {
            this.contextRef = WeakReference(context)
            this.videoList = videos
        } else {
            this.contextRef = WeakReference(context)
            this.videoList = ArrayList()
        }
    }

    /**
     * Clears the view first, then tries the cache keyed by the item's url. Only on a miss does it
     * ask the item's loader, and it stores the loader's result back into the cache.
     */
    private fun loadThumbnail(imageView: ImageView, index: Int) {
        val activity = contextRef!!.get() as Activity?
        activity!!.runOnUiThread { imageView.setImageBitmap(null) }
        // For an index past the end, the clear above has already been posted, so the image stays
        // empty.
        if (index >= videoList!!.size) return
        val cache: ImageCache? = TorteTor.getAppInstance().imageCache
        val bitmap = cache!!.loadBitmapFile(
            videoList!![index].url
        )
        // Cache hit: the bitmap is set on the UI thread and the loader is skipped.
        if (bitmap != null) {
            val activity = contextRef?.get() as Activity?
            activity!!.runOnUiThread {
                imageView.setImageBitmap(
                    bitmap
                )
            }
            return
        }
        // On success the bitmap is shown and cached under the url. A failure leaves the view
        // cleared, and any exception from the cache write is swallowed so the image stays set.
        videoList!![index].loadThumbnail(contextRef?.get(), object : ThumbnailLoader.ThumbnailCallback {
            override fun onFailure() {}
            override fun onSuccess(bitmap: Bitmap) {
                val activity = getContextRef()?.get() as Activity?
                activity!!.runOnUiThread {
                    imageView.setImageBitmap(
                        bitmap
                    )
                    try {
                        val cache: ImageCache? = TorteTor.getAppInstance().imageCache
                        cache!!.putBitmapLocal(
                            videoList!![index].url,
                            bitmap
                        )
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * Linear search by url that returns -1 when the path is no longer in the list; several click
     * handlers use this result as a guard.
     */
    private fun indexOfPath(path: String): Int {
        for (i in videoList!!.indices) {
            if (videoList!![i].url == path) return i
        }
        return -1
    }

    /**
     * isCancelled serves as the selection flag, so this counts the selected items.
     */
    fun getSelectedCount(): Int
        {
            var count = 0
            for (item in videoList!!) {
                if (item.isCancelled) count++
            }
            return count
        }

    fun selectAll() {
        for (item in videoList!!) {
            item.isCancelled = true
        }
        this.notifyDataSetChanged()
    }

    /**
     * Copies into the existing list and turns on hasEmptyRow, so from then on an empty result
     * shows the placeholder row instead of nothing. A null argument throws.
     */
    fun setVideos(videos: ArrayList<ThumbnailLoader>?) {
        hasEmptyRow = true
        videoList!!.clear()
        videoList!!.addAll(videos!!)
        this.notifyDataSetChanged()
    }

    fun setEditMode(e: Boolean) {
        editMode = e
        this.notifyDataSetChanged()
    }

    fun setCheckMode(f: Boolean) {
        checkMode = f
        this.notifyDataSetChanged()
    }

    fun deselectAll() {
        for (item in videoList!!) {
            item.isCancelled = false
        }
        this.notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // Example: with no videos this returns 0 before any setVideos call and 1 afterwards, for
        // the empty-row placeholder; otherwise it returns the list size.
        return if (videoList!!.size == 0) if (!hasEmptyRow) 0 else 1 else videoList!!.size
    }

    override fun getItem(i: Int): Any {
        // Returns the Int 0 instead of an item before setVideos has run, when the list is empty,
        // or for an index past the end.
        return if (!hasEmptyRow || videoList?.size == 0 || i >= (videoList?.size ?: 0)) 0 else videoList?.get(i) ?: 0
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view
        // With an empty list, the single row is the placeholder layout, inflated fresh each time
        // and ignoring the recycled view.
        if (videoList!!.size == 0) return inflater.inflate(LayoutIds.emptyVideoRow, null)
        // Only a freshly inflated view gets these flags here; a recycled view already has them
        // from its first inflate.
        if (view == null) {
            view = inflater.inflate(LayoutIds.videoRow, null)
            view.setDuplicateParentStateEnabled(true)
            view.setClipToOutline(false)
        }
        val nameLabel: TextView = view!!.findViewById<View>(ViewIds.FileNameLabel) as TextView
        val dateV: TextView = view.findViewById<View>(ViewIds.dateLabel) as TextView
        val icon: ImageView = view.findViewById<View>(ViewIds.PreviewIcon) as ImageView
        val shareButton: SquareButton = view.findViewById<View>(ViewIds.ShareButton) as SquareButton
        val saveButton: SquareButton = view.findViewById<View>(ViewIds.SaveButton) as SquareButton
        val renameButton: SquareButton = view.findViewById<View>(ViewIds.renameButton) as SquareButton
        val deleteButton: SquareButton = view.findViewById<View>(ViewIds.deleteButton) as SquareButton
        val checkButton: ImageButton = view.findViewById<View>(ViewIds.checkButton) as ImageButton
        // Every ".mp4" in the file name is removed for display, so clip.mp4 shows as clip.
        nameLabel.setText(videoList!![i].file.name.replace(".mp4", ""))
        val simpleDateFormat: DateFormat = SimpleDateFormat("E, dd MMM yyyy, hh:mm aa")
        // The item's size is passed to Date as milliseconds since the epoch and shown in the
        // pattern above.
        dateV.setText(simpleDateFormat.format(Date(videoList!![i].size)))
        // Runs on each bind, recycled views included, so the previous row's bitmap is cleared
        // before the new one arrives.
        loadThumbnail(icon, i)

        // defaults
        nameLabel.setAlpha(1.0f)
        // Alpha is reset because a recycled view may still carry the 0.3 dimming of an unchecked
        // row from check mode.
        dateV.setAlpha(1.0f)
        icon.setAlpha(1.0f)

        // visibility
        if (editMode) {
            // Edit mode takes precedence over check mode, and only the delete button stays
            // visible.
            deleteButton.setVisibility(View.VISIBLE)
            renameButton.setVisibility(View.GONE)
            shareButton.setVisibility(View.GONE)
            saveButton.setVisibility(View.GONE)
            checkButton.setVisibility(View.GONE)
        } else if (checkMode) {
            deleteButton.setVisibility(View.GONE)
            renameButton.setVisibility(View.GONE)
            shareButton.setVisibility(View.GONE)
            saveButton.setVisibility(View.GONE)
            checkButton.setVisibility(View.VISIBLE)
            // Checked rows stay fully opaque with the filled box; unchecked rows get the empty box
            // and are dimmed.
            if (videoList!![i].isCancelled) {
                checkButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        contextRef?.get()!!, DrawableIds.checkboxOn
                    )
                )
            } else {
                checkButton.setImageDrawable(
                    AppCompatResources.getDrawable(
                        contextRef?.get()!!, DrawableIds.checkboxOff
                    )
                )
                nameLabel.setAlpha(0.3f)
                dateV.setAlpha(0.3f)
                icon.setAlpha(0.3f)
            }
        } else {
            deleteButton.setVisibility(View.GONE)
            renameButton.setVisibility(View.VISIBLE)
            shareButton.setVisibility(View.VISIBLE)
            saveButton.setVisibility(View.VISIBLE)
            checkButton.setVisibility(View.GONE)
        }

        // item data
        val filePath = videoList!![i].url
        // Resolved once at bind time. Handlers below that use index act on this position, while
        // the share and rename handlers look the path up again when tapped.
        val index = indexOfPath(filePath)

        // item listeners
        val titleClick = View.OnClickListener {
            // In edit mode a tap on the name or date only leaves edit mode and does not open
            // playback.
            if (editMode) {
                setEditMode(false)
                return@OnClickListener
            }
            val context = contextRef!!.get()
            // PlaybackActivity receives the absolute file path under the "path" extra.
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("path", videoList!![i].file.absolutePath)
            contextRef?.get()!!.startActivity(
                intent
            )
        }
        nameLabel.setClickable(true)
        nameLabel.setOnClickListener(titleClick)
        dateV.setClickable(true)
        dateV.setOnClickListener(titleClick)
        icon.setClickable(true)
        shareButton.setOnClickListener(View.OnClickListener {
            // Looks the path up again at tap time, so a row whose item has been removed does
            // nothing.
            if (indexOfPath(filePath) < 0) return@OnClickListener
            TorteTor.shareVideo(contextRef!!.get(), filePath)
        })
        checkButton.setOnClickListener(View.OnClickListener {
            // Flips the shared selection flag and redraws, so the checkbox icon and the dimming
            // update.
            videoList!![index].isCancelled =
                !videoList!![index].isCancelled
            notifyDataSetChanged()
        })
        saveButton.setOnClickListener(View.OnClickListener { v: View ->
            if (index < 0) return@OnClickListener
            // Each tap creates a new single-thread executor, whose task does the copy; the
            // resulting dialog is shown on the UI thread by showMessageDialog.
            val url = videoList!![index].url
            val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
            executor.execute {
                // The context is taken from the tapped view inside the background task.
                val ctx = v.context
                if (ctx != null) {
                    try {
                        TorteTor.uploadToMediaStore(ctx, url)

                        // show saved dialog
                        TorteTor.showMessageDialog(ctx, "SavedToCameraRoll")
                    } catch (e: IOException) {
                        // "ENOSPC" in the exception text selects the out-of-space message; any
                        // other IOException, and every other exception, shows the generic save
                        // failure.
                        if (e.toString().contains("ENOSPC")) TorteTor.showMessageDialog(
                            ctx,
                            "OutOfSpaceError"
                        ) else TorteTor.showMessageDialog(ctx, "SaveFailed")
                    } catch (e: Exception) {
                        TorteTor.showMessageDialog(ctx, "SaveFailed")
                    }
                }
            }
        })
        // Captured so the rename handler can pass this adapter to ThumbnailListener from inside
        // the nested lambdas.
        val self = this
        renameButton.setOnClickListener(View.OnClickListener {
            if (index < 0) return@OnClickListener
            val oldFile = File(filePath)
            // Builds a dialog holding one text field, prefilled with the title minus .mp4, with
            // the cursor placed at its end.
            val alert: AlertDialog.Builder = AlertDialog.Builder(contextRef!!.get())
            val input = EditText(contextRef?.get())
            input.setText(videoList!![index].title.replace(".mp4", ""))
            input.setInputType(InputType.TYPE_CLASS_TEXT)
            input.setSelection(input.getText().length)
            input.setId(ViewIds.renameInput)
            alert.setView(input)
            alert.setPositiveButton("OK", { dialog: DialogInterface?, whichButton: Int ->
                val index1 = indexOfPath(filePath)
                // The path is looked up again when OK is pressed, since the list may have changed
                // while the dialog was open.
                if (index1 < 0) return@setPositiveButton
                // The extension is stripped and then added back so it appears once: typing clip or
                // clip.mp4 both give clip.mp4.
                var newName = input.text.toString().replace(".mp4", "") + ".mp4"
                // The new path is made by replacing the title inside the current url with the new
                // name.
                var newFile = File(videoList!![index1].url.replace(videoList!![index1].title, newName))
                var k = 0
                // while a file with that name exists, add a numeric suffix to the name
                while (newFile.exists() && newFile.absolutePath != videoList!![index1].file.absolutePath) {
                    // Example: if clip.mp4 exists, this tries clip_0.mp4, then clip_1.mp4 by
                    // swapping _0.mp4 for _1.mp4, and so on. The loop stops when the path is free
                    // or is the item's own file.
                    if (k == 0) {
                        newFile = File(newFile.absolutePath.replace(".mp4", "_0.mp4"))
                        newName = newName.replace(".mp4", "_0.mp4")
                    } else {
                        newFile = File(
                            newFile.getAbsolutePath().replace(
                                "_" + (k - 1) + ".mp4",
                                "_" + k + ".mp4"
                            )
                        )
                        newName = newName.replace("_" + (k - 1) + ".mp4", "_" + k + ".mp4")
                    }
                    k++
                }
                // The cache entry under the old url is dropped before renaming; if renameTo fails,
                // the item keeps its old url, title and file.
                if (oldFile.exists()) {
                    val cache: ImageCache? = TorteTor.getAppInstance().imageCache
                    cache!!.removeEntry(
                        videoList!![index1].url
                    )
                    if (oldFile.renameTo(newFile)) {
                        // On success the label and the item's url, title and file are all updated,
                        // and a new thumbnail is requested through ThumbnailListener.
                        nameLabel.setText(newName.replace(".mp4", ""))
                        videoList!![index1].url = newFile.absolutePath
                        videoList!![index1].title = newName
                        videoList!![index1].file = newFile
                        videoList!![index1].loadThumbnail(
                            contextRef?.get(),
                            ThumbnailListener(self, icon, index1)
                        )
                    }
                }

                // The keyboard is hidden whether or not the rename happened.
                val imm: InputMethodManager =
                    contextRef?.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            })
            alert.setNegativeButton("Cancel", { dialog: DialogInterface, whichButton: Int ->
                val imm: InputMethodManager =
                    contextRef?.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
                dialog.cancel()
            })
            alert.show()
            // Focus is requested and showSoftInput called after the dialog is shown, so the
            // keyboard opens for the field.
            input.requestFocus()
            val imm: InputMethodManager =
                contextRef?.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, 0)
        })
        deleteButton.setOnClickListener(View.OnClickListener {
            if (index < 0) return@OnClickListener
            // The list and the cache change only if the file was actually deleted.
            if (File(filePath).delete()) {
                // ready is the flag getView checks to hide a row.
                videoList!![index].ready = true
                val cache: ImageCache? = TorteTor.getAppInstance().imageCache
                cache!!.removeEntry(
                    videoList!![index].url
                )
                // Removes the item at the bind-time index, then redraws.
                videoList!!.removeAt(index)
                notifyDataSetChanged()
            }
        })
        icon.setOnClickListener(View.OnClickListener {
            // Outside check mode a tap on the thumbnail opens playback like the title does; in
            // check mode it toggles selection instead.
            if (!checkMode) {
                val context = contextRef!!.get()
                val intent = Intent(context, PlaybackActivity::class.java)
                intent.putExtra(
                    "path",
                    videoList!![index].file.absolutePath
                )
                contextRef?.get()!!.startActivity(
                    intent
                )
                return@OnClickListener
            }
            videoList!![index].isCancelled =
                !videoList!![index].isCancelled
            notifyDataSetChanged()
        })
        if (videoList!![i].ready) view.setVisibility(View.GONE) // hide rows whose file was deleted
        return view
    }

    // listener for updating thumbnails
    class ThumbnailListener : ThumbnailLoader.ThumbnailCallback {
        /**
         * The adapter is needed for its context, to reach the UI thread, and for its list, to find
         * the url by index.
         */
        private val adapter: VideoListAdapter?
        private val imageView: ImageView
        private val index: Int

        constructor(adapter: VideoListAdapter?, imageView: ImageView, index: Int) {
            this.adapter = adapter
            this.imageView = imageView
            this.index = index
        }

        override fun onFailure() {}
        override fun onSuccess(bitmap: Bitmap) {
            // Shows the bitmap on the UI thread, then calls removeEntry on the cache for the
            // item's url and redraws the list.
            val activity = adapter!!.getContextRef()?.get() as Activity?
            activity!!.runOnUiThread {
                imageView.setImageBitmap(
                    bitmap
                )
                val cache: ImageCache? = TorteTor.getAppInstance().imageCache
                cache!!.removeEntry(
                    adapter.getVideoList()!![index].url
                )
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Exposed so that ThumbnailListener and the anonymous thumbnail callback can reach the
     * Activity.
     */
    fun getContextRef(): WeakReference<Context>? {
        return contextRef
    }

    fun getEditMode(): Boolean {
        return editMode
    }

    fun getCheckMode(): Boolean {
        return checkMode
    }

    fun getVideoList(): ArrayList<ThumbnailLoader>? {
        return videoList
    }
}
