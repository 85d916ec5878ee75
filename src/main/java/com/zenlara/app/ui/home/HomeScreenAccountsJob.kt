/*
 * Loads visible accounts from the given repository, with the call run through LoadTiming.measure
 * under the label getAllAccounts.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.logging.LoadTiming

internal suspend fun homeScreenAccountsJob(accountRepository: AccountRepository): List<Account> {
    return LoadTiming.measure("getAllAccounts") { accountRepository.getAllVisible() }
}
