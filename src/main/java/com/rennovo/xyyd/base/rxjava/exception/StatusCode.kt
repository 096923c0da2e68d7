/*
 * Names the API result code 0 as the success value.
 */
package com.rennovo.xyyd.base.rxjava.exception

object StatusCode {
    const val API_SUCCESS = 0
}
