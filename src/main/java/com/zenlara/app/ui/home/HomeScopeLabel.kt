package com.zenlara.app.ui.home

import com.zenlara.app.home.HomeScope
import com.zenlara.app.home.HomeScopes

/** Nombre legible de un ámbito. */
internal val HomeScopeLabel: (HomeScope) -> String = { scope -> HomeScopes.label(scope) }
