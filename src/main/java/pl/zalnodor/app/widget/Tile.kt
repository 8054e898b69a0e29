package pl.zalnodor.app.widget

import android.app.PendingIntent

/** One tile of the widget's panel: icon, title, subtitle and click action. */
class Tile(
  val icon: Int,
  val title: String,
  val sub: String,
  val click: PendingIntent,
)
