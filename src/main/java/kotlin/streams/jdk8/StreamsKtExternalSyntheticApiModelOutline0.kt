/*
 * Static forwarders that call platform APIs on the given object: they read a TextInputLayout's
 * autofill id, look up a ClassValue entry for a class, and pass autofill structure requests and
 * their flags straight to the layout.
 */
package kotlin.streams.jdk8

import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.textfield.TextInputLayout

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getAutofillId(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    @JvmStatic
    fun getClassValue(cache: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the entry for a class on its first lookup and returns that stored
        // entry on later calls.
        return cache.get(type)
    }

    @JvmStatic
    fun provideAutofillStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        layout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun provideAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        layout.onProvideAutofillVirtualStructure(structure, flags)
    }
}
