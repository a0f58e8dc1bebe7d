/*
 * Shows one News passed as the "news" Intent extra: its image, heading, content and an optional
 * link button. The image comes from the cache file in the external files directory, named after
 * the URL's last segment, when that file exists. Otherwise Picasso loads the URL, and an empty img
 * shows the not-found drawable. Nothing is filled in if the extra is missing or not a News.
 */
package com.Melvelin

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import java.io.File

class NewsDescription : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_description)
        // as? yields null for a missing or wrong-typed extra, which skips the whole run block
        // below.
        val news = intent.getSerializableExtra("news") as? News
        val image = findViewById<ImageView>(R.id.newsDescriptionImage)
        val title = findViewById<TextView>(R.id.newsDescriptionTitle)
        val subtitle = findViewById<TextView>(R.id.newsDescriptionSubtitle)
        val button = findViewById<Button>(R.id.newsDescriptionButton)
        // Hidden by default; only a non-empty link makes it visible.
        button.visibility = View.GONE
        news?.run {
            if (this.img != "") {
                // Same naming as NewsAdapter's cache: base directory, separator, then the last URL
                // segment.
                val basePath = getExternalFilesDir(null)?.absolutePath + File.separator
                val imgFileName = this.img.split("/")
                val imgFile = File(basePath+ imgFileName.last())
                if (imgFile.exists()){
                    val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    image.setImageBitmap(myBitmap)
                } else {
                    Picasso.get().load(this.img).fit().centerCrop()
                        .placeholder(R.drawable.image_not_found)
                        .error(R.drawable.image_not_found).into(image)
                }
            } else {
                image.setImageResource(R.drawable.image_not_found)
            }
            title.text = this.heading
            subtitle.text = this.content
            if (!news.link.isNullOrEmpty()) {
                button.isEnabled = true
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    // Only http and https links open a viewer; any other scheme makes the tap do
                    // nothing.
                    if (news.link.startsWith("https://") || news.link.startsWith("http://")) {
                        val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(news.link))
                        startActivity(openLinkIntent)
                    }
                }
            }
        }
    }
}
