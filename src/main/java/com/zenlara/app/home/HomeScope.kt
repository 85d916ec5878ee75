package com.zenlara.app.home

/** Alcance del panel de Inicio: lo personal o un grupo. */
sealed class HomeScope {
    object Personal : HomeScope()
    data class Group(val id: String, val name: String) : HomeScope()
}
