/*
 * Yes/No dialog fragment for opting out of biometrics. Each button records that an answer was
 * given and runs its callback. When the fragment is destroyed without an answer, onDestroy runs
 * onNo, so dismissing the dialog counts as No.
 */
package com.elveza.goldaccountcentermobile

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class PromptOptOutBiometrics(
    private val onYes: () -> Unit,
    private val onNo: () -> Unit
) : DialogFragment() {
    /**
     * Set by either button, and reset after onDestroy so a reused instance starts unanswered.
     */
    private var choseAnswer: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be attached to an activity; if it is not, this throws
        // IllegalStateException.
        return activity?.let { activity ->
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.biometrics_opt_out_title))
                .setPositiveButton(
                    "Yes",
                ) { _, _ ->
                    choseAnswer = true
                    onYes()
                }
                .setNegativeButton(
                    "No",
                ) { _, _ ->
                    choseAnswer = true
                    onNo()
                }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any destroy without a button press, such as back or a tap outside the dialog, calls
        // onNo.
        if (!choseAnswer) {
            onNo()
        }
        choseAnswer = false
    }
}
