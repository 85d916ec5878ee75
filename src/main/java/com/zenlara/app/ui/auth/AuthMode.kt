/*
 * Lists the three modes an authentication screen can be in.
 */
package com.zenlara.app.ui.auth

enum class AuthMode { LOGIN, SIGNUP, FORGOT_PASSWORD }
