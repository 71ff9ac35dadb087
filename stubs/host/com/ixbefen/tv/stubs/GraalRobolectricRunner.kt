// Stand-in helper: a Robolectric runner that loads GraalVM/Truffle (the WebView JS stand-in's engine) from the
// application class loader instead of Robolectric's sandbox loader. Use with @RunWith in tests that run JS.
package com.ixbefen.tv.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class GraalRobolectricRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.graalvm.")
            .doNotAcquirePackage("com.oracle.truffle.")
            .doNotAcquirePackage("com.oracle.js.")
            .doNotAcquirePackage("com.oracle.svm.")
            .build()
}
