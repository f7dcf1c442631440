/*
 * An EditText that tells an optional listener when Back is released while the soft keyboard has
 * focus.
 */
package app.navigation

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class BackAwareEditText(context: Context) : EditText(context) {
    private var backListener: BackKeyListener? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // onKeyPreIme sees keys before the keyboard consumes them. Checking ACTION_UP fires the
        // listener once per press, not on both down and up.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backListener?.onBackKeyPressed()
        }
        return super.dispatchKeyEvent(event)
    }

    fun setExtListener(listener: BackKeyListener?) {
        backListener = listener
    }

    interface BackKeyListener {
        fun onBackKeyPressed()
    }
}
