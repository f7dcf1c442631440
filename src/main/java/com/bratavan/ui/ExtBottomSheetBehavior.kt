package com.bratavan.ui

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The bottom sheet behaviour BottomSheetPresenter sets on its sheet from code.
 */
open class ExtBottomSheetBehavior<V : View> : BottomSheetBehavior<V>()
