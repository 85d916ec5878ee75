package com.zenlara.app.summary

/** De quién es la plata que se mira en el resumen. */
enum class Contexto {
    PERSONAL, // lo tuyo
    EMPRESA, // lo de tus negocios
    GRUPO, // lo de las cuentas compartidas con un grupo
}
