/*
 * Checks ExpenseRepository on two paths: a manual entry saved with saveManual and read back with
 * getInRange, and a row written straight into the local database as unsynced that syncPendingCache
 * must push and mark synced. Each test makes its own user with a random email. A one-second range
 * query then holds only that test's rows, so single() can show that nothing was duplicated.
 */
package com.zenlara.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.local.ExpenseEntity
import com.zenlara.app.notifications.parser.TransactionType
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the running Supabase stand-in (stubs/supabase). */
@RunWith(RobolectricTestRunner::class)
class ExpenseRepositoryTest {
    /**
     * The repository under test is built on this same database handle, so rows inserted here
     * through the DAO are the ones syncPendingCache finds.
     */
    private val db = DatabaseProvider.get(ApplicationProvider.getApplicationContext())
    private val repo = ExpenseRepository(db)

    /**
     * Signs up, then signs in, and returns the session's user id; the !! fails the test at once if
     * no user came back.
     */
    private suspend fun newUser(): String {
        val email = "exp-${UUID.randomUUID()}@test.local"
        val auth = AuthRepository()
        auth.signUp(email, "secret123", "ana")
        auth.signIn(email, "secret123")
        return auth.currentUserId()!!
    }

    @Test
    fun manualIncomeIsSavedAndReadBackWithItsFields() = runBlocking {
        val userId = newUser()
        val at = Instant.parse("2024-05-01T17:00:00Z")
        // A merchant made only of spaces is expected to come back as null, and a manual entry to
        // carry the single source id "manual".
        assertTrue(repo.saveManual(1250.5, TransactionType.INCOME, null, at, userId, merchant = "  "))
        // The window starts at `at` and ends one second later, so the row stamped at `at` is
        // expected inside it.
        val row = repo.getInRange(userId, at, at.plusSeconds(1)).single()
        assertEquals("income", row.type)
        assertEquals(1250.5, row.amount, 0.0)
        assertNull(row.merchant)
        assertEquals(listOf("manual"), row.sourceMessageIds)
        // occurredAt comes back as text, and parsing it through Timestamps must give the same
        // instant that was saved.
        assertEquals(at, com.zenlara.app.data.Timestamps.parse(row.occurredAt))
    }

    @Test
    fun offlineQueueIsPushedOnceAndMarkedSynced() = runBlocking {
        val userId = newUser()
        val at = Instant.parse("2024-06-02T08:30:00Z")
        db.expenseDao().insert(
            ExpenseEntity(
                amount = 40.0, type = "expense", categoryId = null, accountId = null, merchant = "Super 99",
                source = "yappy", matchedSourcesJson = "[\"yappy\"]", rawNotificationText = "Pagaste 40",
                occurredAtEpochSeconds = at.epochSecond, synced = false, recurringExpenseId = null,
            ),
        )
        repo.syncPendingCache(userId)
        // The second call must find nothing left to push; if the first did not mark the row
        // synced, getInRange below would see two rows and single() would fail.
        repo.syncPendingCache(userId)
        assertTrue(db.expenseDao().getUnsynced().isEmpty())
        val row = repo.getInRange(userId, at, at.plusSeconds(1)).single()
        assertEquals("Super 99", row.merchant)
        // matchedSources is expected to be the list decoded from matchedSourcesJson.
        assertEquals(listOf("yappy"), row.matchedSources)
    }
}
