package com.garlenex.fourSecure.drawerMenu

import java.util.TimerTask

// Closes the dialog and checks the entered code on the manager's handler thread
class PinCodeEditTimerTask(private val listener: CodeDialogManagerInitPinCodeUI2ClickListenerClosure) : TimerTask() {

    override fun run() {
        // listener.code is read when the posted block runs, not when the task is scheduled.
        listener.manager.mHandler.post {
            listener.dialog.dismiss()
            listener.manager.doCheckCode(listener.code)
        }
    }
}
