// Robolectric's media classes read what is registered for a path instead of parsing files. The ARCore
// stand-in registers each recording under its content as well, so that a recording the app has moved since
// (into its pending-capture dir) is still read: these shadows, named in robolectric.properties, look a file
// that holds a recording up by its content.
package kr.co.sydavo.oriscene

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import com.google.ar.core.recordingContentKey
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever

private fun contentKeyOf(path: String): String =
  File(path).takeIf { it.isFile }?.let(::recordingContentKey) ?: path

@Implements(MediaExtractor::class)
class ContentKeyedMediaExtractor : ShadowMediaExtractor() {
  @Implementation
  override fun setDataSource(path: String) = super.setDataSource(contentKeyOf(path))
}

@Implements(MediaMetadataRetriever::class)
class ContentKeyedMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
  @Implementation
  override fun setDataSource(path: String) = super.setDataSource(contentKeyOf(path))
}
