package com.zenlara.app.home

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.JointGroup

/**
 * Scope switching: the scopes are derived from the data, never hardcoded. A
 * "Personal" scope plus one scope per group the user has an account in. Each
 * scope maps to the accounts and expenses it covers, defined in one place.
 */
object HomeScopes {

    fun label(scope: HomeScope): String = when (scope) {
        is HomeScope.Personal -> "Personal"
        is HomeScope.Group -> scope.name
    }

    fun of(accounts: List<Account>, groups: List<JointGroup>): List<HomeScope> {
        // A group becomes a scope only if some account references its id. Groups with a null id
        // never appear.
        val groupIds = accounts.mapNotNull { it.groupId }.toSet()
        // Personal always comes first and is present even with no accounts or groups.
        return listOf<HomeScope>(HomeScope.Personal) +
            groups.mapNotNull { g -> g.id?.takeIf { it in groupIds }?.let { HomeScope.Group(it, g.name.orEmpty()) } }
    }

    /**
     * The accounts a scope covers. "Personal" = accounts without a group plus those
     * whose group is not one of [misGrupos]. A group scope = accounts of that group.
     */
    fun accountsIn(
        scope: HomeScope,
        accounts: List<Account>,
        misGrupos: Set<String>,
    ): List<Account> = when (scope) {
        is HomeScope.Personal ->
            accounts.filter { it.groupId == null || it.groupId !in misGrupos }
        is HomeScope.Group -> accounts.filter { it.groupId == scope.id }
    }

    /**
     * The expenses a scope covers. Personal keeps ledger rows with no account too;
     * a group scope takes only the expenses on that group's own accounts.
     */
    fun expensesIn(
        scope: HomeScope,
        expenses: List<Expense>,
        accounts: List<Account>,
        misGrupos: Set<String>,
    ): List<Expense> {
        // Accounts with a null id cannot match any expense, so their expenses drop out of every
        // group scope.
        val idsEnAlcance = accountsIn(scope, accounts, misGrupos).mapNotNull { it.id }.toSet()
        return when (scope) {
            is HomeScope.Personal -> expenses.filter { it.accountId == null || it.accountId in idsEnAlcance }
            is HomeScope.Group -> expenses.filter { it.accountId != null && it.accountId in idsEnAlcance }
        }
    }
}
