/*
 * Exception carrying a readable message and the response status code, which defaults to 0.
 */
package com.briravio.chipper.net

class ApiError(msg: String, val code: Int = 0) : Exception(msg)
