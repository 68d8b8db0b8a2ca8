/*
 * Helpers for Robolectric Compose tests that capture what a screen shows. texts and menuButton
 * read the Compose semantics tree; screenshot draws real views into a bitmap and writes it to
 * disk.
 */
package com.ralrelor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import java.io.File
import org.robolectric.shadows.ShadowDialog

/** Test helpers: what the screen shows, as text and as a PNG (the PNG needs @GraphicsMode(NATIVE)). */
object Screens {
    /** The texts and content descriptions of every Compose root (dialogs included), in tree order. */
    fun texts(compose: SemanticsNodeInteractionsProvider): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            // Content descriptions are bracketed, so an icon described as Menu reads "[Menu]" and
            // stays apart from visible text.
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps child nodes separate, so text inside a button is read from its
        // own node. Each dialog contributes its own root.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        // Blank strings, such as an empty text field, are dropped after the walk.
        return out.filter { it.isNotBlank() }
    }

    /** The main screen's menu button: the topmost button (the ad banner's pages are buttons too). */
    fun menuButton(compose: SemanticsNodeInteractionsProvider): SemanticsNodeInteraction {
        val buttons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        // The smallest top edge in root coordinates wins; with no buttons at all, minBy throws
        // NoSuchElementException.
        return buttons[buttons.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index]
    }

    /** Draws the activity's window, and each dialog shown over it (dimmed behind), into target/screenshots/<name>.png. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val view = dialog.window!!.decorView
            // Each translucent wash covers everything drawn so far, so with two dialogs the lower
            // one is dimmed too.
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // Centres the dialog: a 1080-wide root and an 800-wide dialog give an x offset of 140.
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            // restore drops the translation, so the next dialog is centred from the origin again.
            canvas.restore()
        }
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
