/*
 * Click listener that puts the given header into editing, animated.
 */
package app.ui.projectedit

import android.view.View

class EditToggleListener(private val owner: ProjectHeaderView) : View.OnClickListener {
    override fun onClick(view: View?) {
        owner.setEditing(true, true)
    }
}
