/*
 * Reports whether a shown view has at least half its area on screen; a 100x100 view needs 5000
 * visible pixels.
 */
package com.ai.osmos.utils

import android.graphics.Rect
import android.view.View

internal fun View.isVisibleInScreen(): Boolean {
     if (!this.isShown) return false
     val actualPosition = Rect()
     if (!this.getGlobalVisibleRect(actualPosition)) return false
     val visibleArea =(actualPosition.width()*actualPosition.height()).toDouble()
     val totalArea = (this.width*this.height).toDouble()
     return visibleArea>= totalArea*0.5
 }
