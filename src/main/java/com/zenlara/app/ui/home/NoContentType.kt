package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Expense

/** Tipo de contenido por defecto: ninguno para cualquier item. */
internal val NoContentType: (Expense) -> Any? = { null }
