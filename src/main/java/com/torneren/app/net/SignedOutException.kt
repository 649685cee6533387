/*
 * An exception whose translated message asks the user to sign in again.
 */
package com.torneren.app.net

import com.torneren.app.t

class SignedOutException : Exception(t("You were signed out – sign in again"))
