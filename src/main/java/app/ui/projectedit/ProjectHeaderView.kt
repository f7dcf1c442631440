/*
 * Shows a project header as a two-line styled label that can be swapped for a one-line name
 * editor, with an optional edit button sliding in at the left. setEditing and setEditButtonShown
 * flip the two state flags and save any pending rename through saveProject. They then call
 * animateEditState, which moves and fades the three child views and hides the unused ones at the
 * end through VisibilityUpdater. The view listens to its own name field for Done, focus loss, the
 * back key and text edits, and to hardware keyboard changes. All but text edits end editing, while
 * text edits only mark a rename as pending.
 */
package app.ui.projectedit

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

import app.auth.Translation
import app.navigation.BackAwareEditText
import app.navigation.BackAwareEditText.BackKeyListener
import app.navigation.UIConfiguration
import app.projects.list.R
import app.project.sync.Project

import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

import java.util.Locale

class ProjectHeaderView @JvmOverloads constructor(c: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(c, attrs, defStyleAttr), TextView.OnEditorActionListener, View.OnFocusChangeListener, BackKeyListener, TextWatcher {

    /**
     * Setting a project rebuilds both label and field. A null project gives an empty bold first
     * line, the translated new-project subtitle as the second line, and an empty field.
     */
    var project : Project? = null
        set(value)  {
            field = value
            val sb = SpannableStringBuilder()
            sb.append(SpannableString(project?.displayName?.uppercase(Locale.getDefault()) ?: "").apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(Color.BLACK), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(AbsoluteSizeSpan(18, true), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            })
            // The second line starts with a newline, so the two-line label holds the name and then
            // the location or, without one, the subtitle.
            sb.append(SpannableString("\n${project?.location ?: Translation.translate("Projects_Project_NewProjectSubTitle")}").apply {
                // 153 shifted into the top byte gives an ARGB int with alpha 153 and red, green
                // and blue zero, a partly transparent black.
                setSpan(ForegroundColorSpan(153.shl(24)), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(AbsoluteSizeSpan(13, true), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            })
            label.text = sb
            nameField.text = Editable.Factory.getInstance().newEditable(project?.name ?: "")
            // Must follow the field assignment: replacing the text fires onTextChanged, which
            // would otherwise make a fresh load look like an unsaved rename.
            textChanged = false
        }

    internal val label = TextView(c)
    internal val nameField = BackAwareEditText(c)
    internal val editButton = ImageView(c)

    private var editButtonShown = true
    /**
     * Both flags start true so that the setEditing(false, false) and setEditButtonShown(false,
     * false) calls in init pass their equality guards and lay out the initial state.
     */
    private var isEditing = true

    init {
        // 11dp converted to pixels and used as padding on every side of the three children, 22px
        // at density 2.
        val padding = (c.resources.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f, displayMetrics).toInt() })
        label.setPadding(padding, padding, padding, padding)
        label.maxLines = 2

        nameField.setPadding(padding, padding, padding, padding)
        nameField.maxLines = 1
        nameField.setBackgroundColor(Color.TRANSPARENT)
        nameField.imeOptions = EditorInfo.IME_ACTION_DONE
        nameField.hint = Translation.translate("Projects_Project_ProjectNamePlaceholder")
        nameField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        nameField.filters = arrayOf(InputFilter.LengthFilter(200))
        nameField.setOnEditorActionListener(this)
        nameField.onFocusChangeListener = this
        // The field reports the back key, Done, focus loss and text edits back to this view.
        nameField.setExtListener(this)
        nameField.addTextChangedListener(this)

        val size = (c.resources.run { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, displayMetrics).toInt() })
        editButton.setImageResource(R.drawable.ic_compose)
        editButton.setPadding(padding, padding, padding, padding)
        editButton.imageTintList = ColorStateList.valueOf(UIConfiguration.instance.tintColor)
        addView(editButton, LayoutParams(size, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.LEFT))
        // Label and field fill the full width and are moved right by translation, not margins,
        // when the button shows, so that shift can be animated.
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        addView(nameField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        // Applies the collapsed, button-hidden state without animation; saveProject does nothing
        // here because textChanged is still false.
        setEditing(false, false)
        setEditButtonShown(false, false)
        // A tap anywhere on the header enters editing with animation.
        setOnClickListener(EditToggleListener(this))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard became available. The flag remembers it,
        // and a later switch to HARDKEYBOARDHIDDEN_YES ends editing only if it was set.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            keyboardWasHidden = true
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            if (keyboardWasHidden)
                setEditing(false, true)
            keyboardWasHidden = false
        }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Every action id is consumed by returning true, but only Done leaves editing.
        if (actionId == EditorInfo.IME_ACTION_DONE)
            setEditing(false, true)
        return true
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Losing focus, including through clearFocus in animateEditState, ends editing; the guard
        // in setEditing stops the repeat call from doing anything.
        if (!hasFocus && v == nameField) {
            setEditing(false, true)
        }
    }

    private var keyboardWasHidden = false

    private var textChanged = false

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Any change marks a pending rename for saveProject, including programmatic ones, which
        // the project setter clears again.
        textChanged = true
    }

    fun setEditButtonShown(shown : Boolean, animate : Boolean)  {
        if (shown == editButtonShown) return
        editButtonShown = shown
        // Saves before changing the view so a name typed so far is pushed even when only the
        // button is being hidden.
        saveProject()
        // Hiding the button while editing goes through setEditing, whose own animateEditState
        // already reads the new button flag, so only one transition runs.
        if (!shown && isEditing)
            setEditing(false, animate)
        else
            animateEditState(animate)
    }

    fun setEditing(editing : Boolean, animate : Boolean)  {
        // A call with the current value does nothing, so the several listeners that end editing
        // can all fire without restarting the animation or saving twice.
        if (editing == isEditing) return
        isEditing = editing
        // Runs on entering and on leaving; on leaving it pushes the typed name and redraws the
        // label before the label fades back in.
        saveProject()
        animateEditState(animate)
        if (editing) {
            // Selecting all the text lets the first keystroke replace the whole name.
            nameField.selectAll()
        }
    }

    private fun Float.dp() : Float
        = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

    fun animateEditState(animated: Boolean): Promise<Unit, Unit, Unit> {

        val deferred = DeferredObject<Unit, Unit, Unit>()
        // The flags are copied so the targets and the VisibilityUpdater keep this call's state
        // even if a later call changes the fields mid-animation.
        val isEditing = isEditing
        val isEditButtonShown = editButtonShown

        // Views about to appear are made visible first so they can fade in; views about to
        // disappear stay visible until VisibilityUpdater hides them at the end.
        if (isEditing) {
            nameField.visibility = View.VISIBLE
            nameField.requestFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT)
        } else {
            label.visibility = View.VISIBLE
            nameField.clearFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(nameField.windowToken, 0)
        }
        if (isEditButtonShown)
            editButton.visibility = View.VISIBLE

        val distance = 20f.dp()
        // With the button shown, label and field move right by 54dp, 108px at density 2, to make
        // room for it; otherwise they return to 0.
        val editButtonWidth = if (isEditButtonShown) 54f.dp() else 0f
        // Entering edit mode drops the label 20dp while it fades out, and brings the field from
        // 20dp above to its place while it fades in; leaving reverses this.
        val labelTranslation = if (isEditing) distance else 0f
        val nameFieldTranslation = if (isEditing) 0f else -distance
        val labelAlpha = if (isEditing) 0f else 1f
        val nameFieldAlpha = if (isEditing) 1f else 0f
        val buttonAlpha = if (isEditButtonShown) 1f else 0f
        // A hidden button rests 20dp left of its place at zero alpha.
        val buttonTranslation = if (isEditButtonShown) 0f else -distance

        val updateVisibility = VisibilityUpdater(this, isEditing, isEditButtonShown)

        if (animated) {
            val animations = listOf(
                    SpringAnimation(label, DynamicAnimation.TRANSLATION_X, editButtonWidth),
                    SpringAnimation(label, DynamicAnimation.TRANSLATION_Y, labelTranslation),
                    SpringAnimation(editButton, DynamicAnimation.TRANSLATION_X, buttonTranslation),
                    SpringAnimation(nameField, DynamicAnimation.TRANSLATION_X, editButtonWidth),
                    SpringAnimation(nameField, DynamicAnimation.TRANSLATION_Y, nameFieldTranslation)
            )

            animations.forEach {
                it.spring.stiffness = 500f
                // A damping ratio below 1 lets each spring overshoot and settle back; springs
                // start from the views' current translation, so an interrupted transition
                // continues from where it stands.
                it.spring.dampingRatio = 0.6f
                it.start()
            }

            // Alphas run in a 200ms set, and only its end runs VisibilityUpdater and resolves the
            // promise, so the springs may still be moving at that point.
            with(ArrayList<Animator>()) {
                add(ObjectAnimator.ofFloat(label, View.ALPHA, labelAlpha))
                add(ObjectAnimator.ofFloat(nameField, View.ALPHA, nameFieldAlpha))
                add(ObjectAnimator.ofFloat(editButton, View.ALPHA, buttonAlpha))
                onEach { it.duration = 200 }
                AnimatorSet().apply {
                    playTogether(this@with)
                    addListener(TransitionEndListener(updateVisibility, deferred))
                    start()
                }
            }
        } else {
            // Without animation every target is applied at once and the promise is resolved before
            // it is returned.
            label.translationX = editButtonWidth
            label.translationY = labelTranslation
            editButton.translationX = buttonTranslation
            nameField.translationX = editButtonWidth
            nameField.translationY = nameFieldTranslation
            label.alpha = labelAlpha
            nameField.alpha = nameFieldAlpha
            editButton.alpha = buttonAlpha
            updateVisibility()
            deferred.resolve(Unit)
        }

        return deferred
    }

    override fun onBackKeyPressed() {
        // Clearing the flag means hiding the hardware keyboard later will not end an edit that is
        // started after this.
        keyboardWasHidden = false
        setEditing(false, true)
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    private fun saveProject() {
        // Returns early unless the text changed since the last load or save and a project is set.
        if (!textChanged) return
        val edited = project ?: return
        edited.name = nameField.text.toString()
        edited.push()
        textChanged = false
        // Reassigning the same project runs the setter, which redraws the label with the new name
        // and refills the field.
        project = edited
    }
}
