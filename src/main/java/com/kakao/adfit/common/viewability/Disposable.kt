/*
 * A handle that tells whether it is disposed, and disposes it.
 */
package com.kakao.adfit.common.viewability

internal interface Disposable {

    fun isDisposed(): Boolean

    fun dispose()

}
