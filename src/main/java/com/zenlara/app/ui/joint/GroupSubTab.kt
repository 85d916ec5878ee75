package com.zenlara.app.ui.joint

/**
 * Which top-level sub-tab of the group screen is in front:
 * [CHAT] hosts the group chat, [MOVEMENTS] lists the shared ledger and
 * [MEMBERS] shows the group's members.
 */
@Suppress("EnumEntriesName")
internal enum class GroupSubTab { CHAT, MOVEMENTS, MEMBERS }
