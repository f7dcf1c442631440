/*
 * Callable holding captured flags that sets the final visibilities; hidden views become INVISIBLE,
 * not GONE, so the header keeps its layout size.
 */
package app.ui.projectedit

import android.view.View

class VisibilityUpdater(val header : ProjectHeaderView, val isEditing : Boolean, val isEditButtonShown : Boolean) : ()-> Unit {
    override fun invoke() {
        apply()
    }
    fun apply() {
        header.label.visibility = if (isEditing) View.INVISIBLE else View.VISIBLE
        header.nameField.visibility = if (isEditing) View.VISIBLE else View.INVISIBLE
        header.editButton.visibility = if (isEditButtonShown) View.VISIBLE else View.INVISIBLE
    }
}
