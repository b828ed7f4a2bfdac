// Host-side set-up for the tests and the start command, not part of the app: registers the keystore
// stand-in, makes Retrofit deliver callbacks on the main looper as on a device, starts the backend
// stand-in and points the app's base URL setting ("itrade.base_url") at it.
package com.velmeza.itrade.stubs

import java.security.Security

object StubHost {
    /** The backend stand-in started by the last install(): tests call markPaid and read requests here. */
    lateinit var backend: BackendStub
        private set

    /** Call inside the Robolectric sandbox (a test's @Before) before the app creates its ApiService. */
    fun install() {
        // The provider is JVM-wide; a sandbox with another class loader replaces the one left by the last.
        if (Security.getProvider(AndroidKeyStoreStub.NAME)?.javaClass != AndroidKeyStoreStub::class.java) {
            Security.removeProvider(AndroidKeyStoreStub.NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
        // Retrofit 2.9 picks its Android platform when retrofit2.Platform is initialised and java.vm.name
        // is "Dalvik"; the JVM's name is restored at once so OkHttp and the rest still see the JVM.
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, StubHost::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vmName)
        }
        if (::backend.isInitialized) backend.stop()
        backend = BackendStub()
        System.setProperty("itrade.base_url", backend.url)
    }
}
