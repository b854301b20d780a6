/*
 * Builds one AdDialogView for each platform view the Flutter engine asks for. It passes the
 * activity and messenger fixed at construction, plus that view's id and creation arguments.
 */
package io.flutter.plugins.firebaseadmob.adView

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * What the Flutter host calls to make the dialog's native ad view.
 */
class AdDialogViewFactory(private val activity: Activity, private val messenger: BinaryMessenger) : PlatformViewFactory() {

    /**
     * args must be a map with String keys; a null fails this cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
        AdDialogView(activity, messenger, viewId, args as Map<String, Any>)
}
