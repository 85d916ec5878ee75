/*
 * Declares an empty singleton object with no members or behaviour.
 */
package com.zenlara.app.ui.categories

object GrupoPersonal
