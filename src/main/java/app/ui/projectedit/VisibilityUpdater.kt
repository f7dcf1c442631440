package app.ui.projectedit

import android.view.View

/**
 * INVISIBLE keeps each view's space, so header size doesn't jump between modes.
 */
class VisibilityUpdater(val c : ProjectHeaderView, val isEditing : Boolean, val isEditButtonShown : Boolean) : ()-> Unit {
    override fun invoke() {
        apply()
    }
    fun apply() {
        c.label.visibility = if (isEditing) View.INVISIBLE else View.VISIBLE
        c.nameField.visibility = if (isEditing) View.VISIBLE else View.INVISIBLE
        c.editButton.visibility = if (isEditButtonShown) View.VISIBLE else View.INVISIBLE
    }
}
