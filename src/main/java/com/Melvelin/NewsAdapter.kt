/*
 * Binds News items into rows and keeps an image cache in the directory given as imgFilePath. Each
 * bind looks for a file named after the last path segment of the image URL. If that file exists,
 * it is decoded directly. Otherwise Picasso shows the URL while ImageDownloadAPI fetches the same
 * name and writeResponseBodyToDisk saves it, so later binds read from disk. Tapping a row passes
 * its News to the listener.
 */
package com.Melvelin

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsAdapter(private val context: Context, private val models: List<News>,private val imgFilePath:String, private val listener: (News) -> Unit) : RecyclerView.Adapter<NewsAdapter.ImageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false)
        return ImageViewHolder(inflatedView)
    }

    override fun getItemCount() = models.size

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindView(models[position], imgFilePath, listener)
    }


    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageSrc: ImageView = view.findViewById(R.id.newsItemImage)
        private val title: TextView = view.findViewById(R.id.newsTextTitle)
        private val subtitle: TextView = view.findViewById(R.id.newsTextSubtitle)

        fun bindView(model: News, imgFilePath: String, listener: (News) -> Unit) {
            // Only the last segment names the cache file: "a/b/c.jpg" gives "c.jpg".
            val imgFileName = model.img.split("/")
            // imgFilePath is concatenated directly, so it needs a trailing separator.
            val imgFile = File(imgFilePath + imgFileName.last())
            if (imgFile.exists()){
                // Stops a Picasso load still aimed at this recycled ImageView from overwriting the
                // cached bitmap when it completes.
                Picasso.get().cancelRequest(imageSrc)
                val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                imageSrc.setImageBitmap(myBitmap)
            } else {
                // The placeholder shows while loading and the same drawable replaces a failed
                // load.
                Picasso.get().load(model.img).fit().centerCrop()
                    .placeholder(R.drawable.image_not_found)
                    .error(R.drawable.image_not_found).into(imageSrc)
                // Runs alongside Picasso; it only fills the cache for later binds, while this row
                // keeps Picasso's image.
                ImageDownloadAPI.getImg().getImg(imgFileName.last()).enqueue(
                    object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // A null body writes nothing, and the Boolean result of the write is
                            // ignored.
                            response.body()?.let {
                                writeResponseBodyToDisk(
                                    it,
                                    imgFileName.last(),
                                    imgFilePath
                                )
                            }
                        }

                        // A failed download leaves no file, so the next bind of this item tries
                        // again.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        }
                    })
            }
            title.text = model.heading
            subtitle.text = model.content
            // Replaced on every bind, so a recycled row reports the model it currently shows.
            itemView.setOnClickListener { listener(model) }
        }


        /**
         * Copies the body to filepath + fileName in 4096-byte chunks. Returns true only after the
         * whole stream is copied and flushed, and false on any IOException, which deletes the partial
         * file.
         */
        private fun writeResponseBodyToDisk(body: ResponseBody,fileName : String, filepath : String) : Boolean {
            // The outer catch turns an IOException thrown by close() in the inner finally into
            // false.
            return try {
                val imgFile = File(filepath + fileName)

                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null

                try {
                    // One reused 4096-byte buffer; each write copies only the read bytes, e.g. a
                    // final read of 1000 writes 1000.
                    val fileReader = ByteArray(4096)

                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(imgFile)

                    while (true) {
                        val read = inputStream.read(fileReader)
                        if (read == -1) {
                            break
                        }
                        outputStream.write(fileReader, 0, read)
                    }
                    outputStream.flush()
                    true
                } catch (e: IOException) {
                    imgFile.delete()
                    false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                false
            }
        }
    }
}
