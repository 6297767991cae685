package com.garlenex.fourSecure.haTab.device

import com.garlenex.fourSecure.command.CommandFragment

class DeviceListAdapterDelegate(
        internal val mCommandFragment: CommandFragment) {

    internal inner class DialogManager {

        internal val outer: DeviceListAdapterDelegate
            get() = this@DeviceListAdapterDelegate

        private val mPermissionDialog by lazy(DeviceListAdapterDelegateDialogManagerMPermissionDialogClosure2(this))
    }
}
