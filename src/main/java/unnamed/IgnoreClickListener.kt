/*
 * Dialog click listener whose onClick ignores the dialog and button and does nothing.
 */
package unnamed

import android.content.DialogInterface

object IgnoreClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
