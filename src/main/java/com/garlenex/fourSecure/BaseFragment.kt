/*
 * Base fragment that logs onResume and onDestroy under the subclass's simple name and passes
 * itself to the application's ref watcher after its view is destroyed.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.support.v4.app.Fragment

import com.garlenex.fourSecure.helpers.LogUtils

open class BaseFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()

        val refWatcher = MyApplication.getRefWatcher(requireActivity())
        refWatcher?.watch(this)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "[" + javaClass.simpleName + "][onResume] ")

    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.w("climax.4secure", "[" + javaClass.simpleName + "][onDestroy] ")

    }


    override fun getContext(): Context {
        // Throws NullPointerException when the fragment has no context, such as before it is
        // attached.
        return super.getContext()!!
    }

}
