/*
 * Checks the GROUP tab's screens with two accounts taking turns on the one client session. Each
 * signIn or signUp switches who the repositories act as, so the order of calls decides whose view
 * a step checks. The test keeps a single setContent and swaps screens by assigning to screen.
 * Setup and assertions go through io, which runs repository calls on the IO dispatcher and blocks.
 * waitFor drains the main looper on every poll so effects and toasts posted there get to run.
 */
package com.zenlara.app.ui.joint

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zenlara.app.ComposeHostRule
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.JointGroupRepository
import com.zenlara.app.data.repository.JointMessageRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.i18n.STRINGS_ES
import com.zenlara.app.notifications.parser.TransactionType
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The GROUP tab's screens with two users against the running stand-in: one invites, the other accepts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupTabTest {
    @get:Rule(order = 0)
    val host = ComposeHostRule()

    // Effects run on the main thread as in the app, so a toast after a network call is shown there.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createComposeRule(Dispatchers.Main)

    /**
     * Shared by all steps. Each call acts as whichever user is signed in at that moment.
     */
    private val groups = JointGroupRepository()
    /**
     * Held in Compose state, so assigning a new lambda recomposes the one setContent with another
     * screen. The compose rule accepts setContent only once per test.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    private class User(val email: String, val id: String, val name: String)

    /**
     * Runs the suspend block on the IO dispatcher and blocks the caller until it returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Each sign-up leaves the new user signed in, replacing the earlier session. The username adds
     * the first six characters of the id, so names differ between users.
     */
    private fun signUp(name: String): User = io {
        val email = "$name-${UUID.randomUUID()}@test.local"
        AuthRepository().signUp(email, "secret123", name)
        AuthRepository().signIn(email, "secret123")
        val id = AuthRepository().currentUserId()!!
        ProfileRepository().upsertUsername(id, name + id.take(6))
        User(email, id, name + id.take(6))
    }

    private fun signIn(u: User) = io { AuthRepository().signIn(u.email, "secret123") }

    /** Ana creates a group and invites; Beto signs up and accepts (Beto stays signed in). */
    private fun groupOfTwo(): Triple<User, User, String> {
        val ana = signUp("ana")
        val groupId = io { groups.createGroup("Casa") }
        // Made while Ana is signed in. The following signUp switches the session to Beto, who then
        // accepts.
        val token = io { groups.invite(groupId) }
        val beto = signUp("beto")
        io { groups.acceptInvite(token) }
        return Triple(ana, beto, groupId)
    }

    /**
     * Stores the content and composes once. Later steps reassign screen instead of calling this
     * again.
     */
    private fun show(content: @Composable () -> Unit) {
        screen = content
        rule.setContent { screen() }
    }

    // Runs what the effects posted to the main looper while waiting.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitText(text: String) = waitFor {
        // Editable nodes are excluded, so text still sitting in an input field does not count as
        // shown.
        rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Restricts the match to a dialog, where the confirm button shares its label with the button
     * that opened it.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun chatLoadsHistorySendsAndShowsLiveInserts() {
        val (ana, beto, groupId) = groupOfTwo()
        // Sent before the screen opens, so it can only appear through the loaded history.
        io { JointMessageRepository().send(groupId, beto.id, "hola de Beto") }
        // Switches the session from Beto back to Ana before the screen loads.
        signIn(ana)
        show { JointChatScreen(groupId, ana.id) }
        waitText("hola de Beto")
        waitText(beto.name)
        // Waits for a subscribed realtime channel, so the insert sent later outside the screen is
        // delivered live.
        waitFor {
            SupabaseClientProvider.client.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        rule.onNodeWithText(STRINGS_ES.chatInputPlaceholder).performTextInput("hola de Ana")
        rule.onNodeWithContentDescription(STRINGS_ES.chatSendButton).performClick()
        waitText("hola de Ana")
        // Ana's first message in this chat is signed with her name, not her id.
        waitText(ana.name)
        // Sent outside the screen, so only the live subscription can make it appear.
        io { JointMessageRepository().send(groupId, ana.id, "llega en vivo") }
        waitText("llega en vivo")
    }

    @Test
    fun sharedMovementsAreSeenByTheOtherMemberAndFilteredByType() {
        val ana = signUp("ana")
        val groupId = io { groups.createGroup("Casa") }
        val cuenta = io { AccountRepository().add(Account(userId = ana.id, name = "Común", groupId = groupId)) }
        val expenses = ExpenseRepository(DatabaseProvider.get(ApplicationProvider.getApplicationContext()))
        io {
            // One expense and one income on the group account, both saved by Ana.
            expenses.saveManual(12.0, TransactionType.EXPENSE, null, Instant.now(), ana.id, accountId = cuenta.id, merchant = "Super")
            expenses.saveManual(30.0, TransactionType.INCOME, null, Instant.now(), ana.id, accountId = cuenta.id, merchant = "Sueldo")
        }
        val token = io { groups.invite(groupId) }
        // Beto is signed in when the screen loads, so the movements are read as the other member.
        signUp("beto")
        io { groups.acceptInvite(token) }
        show { GroupMovementsScreen(groupId) }
        waitText("2 movimientos")
        // hasClickAction picks the clickable filter and not other text reading Ingresos.
        rule.onNode(hasText("Ingresos") and hasClickAction()).performClick()
        waitText("1 movimiento")
        // No node containing Super may remain once the income filter is on.
        assertEquals(0, rule.onAllNodes(hasText("Super", substring = true)).fetchSemanticsNodes().size)
        rule.onNodeWithText("Sueldo", substring = true).assertExists()
    }

    @Test
    fun invitedUserAcceptsSharesAnAccountAndIsRemovedByTheAdmin() {
        val ana = signUp("ana")
        val groupId = io { groups.createGroup("Casa") }
        show { GroupMembersScreen(ana.id, groupId) }
        waitText(STRINGS_ES.jointGroupInviteButton)
        rule.onNodeWithText(STRINGS_ES.jointGroupInviteButton).performClick()
        waitText(STRINGS_ES.jointGroupShareLinkButton)
        // The invite button creates a pending member. Its token is read from the repository
        // instead of from the share link.
        val token = io { groups.getMembers(groupId).single { it.status == "pending" }.inviteToken!! }

        // From here on, the session is Beto's.
        val beto = signUp("beto")
        io { AccountRepository().add(Account(userId = beto.id, name = "Ahorro B")) }
        var done = false
        // Replaces the screen in place. The callback marks the accept flow as finished.
        screen = { AcceptInviteScreen(beto.id, token) { done = true } }
        waitText(STRINGS_ES.acceptInviteConfirmButton)
        rule.onNodeWithText(STRINGS_ES.acceptInviteConfirmButton).performClick()
        waitText("Ahorro B")
        // Picks Ahorro B to share with the group before finishing.
        rule.onNodeWithText("Ahorro B").performClick()
        rule.onNodeWithText("Listo").performClick()
        waitFor { done }

        signIn(ana)
        // Back as Ana, Beto's account must be visible and tagged with the group's id.
        assertEquals(groupId, io { AccountRepository().getAllVisible() }.single { it.name == "Ahorro B" }.groupId)
        screen = { GroupMembersScreen(ana.id, groupId) }
        waitText("Sacar")
        rule.onNodeWithText("Sacar").performClick()
        // The first Sacar opened the dialog. This one, inside the dialog, removes Beto and leaves
        // only Ana.
        clickInDialog("Sacar")
        waitFor { io { groups.getMembers(groupId) }.size == 1 }
    }

    @Test
    fun memberLeavesAndAdminCancelsInviteRenamesAndDeletes() {
        val (ana, beto, groupId) = groupOfTwo()
        var left = 0
        // The callback counts each time the screen reports that the user is out of the group.
        // Leaving should make it 1 and deleting should make it 2.
        show { GroupMembersScreen(beto.id, groupId) { left++ } }
        waitText(STRINGS_ES.jointGroupLeave)
        rule.onNodeWithText(STRINGS_ES.jointGroupLeave).performClick()
        clickInDialog("Salir")
        waitFor { left == 1 }

        signIn(ana)
        screen = { GroupMembersScreen(ana.id, groupId) { left++ } }
        waitText("Tú administras este grupo.")
        rule.onNodeWithText(STRINGS_ES.jointGroupInviteButton).performClick()
        waitText(STRINGS_ES.jointGroupCancelInvite)
        rule.onNodeWithText(STRINGS_ES.jointGroupCancelInvite).performClick()
        // With Beto gone and the new invite cancelled, only Ana's membership remains.
        waitFor { io { groups.getMembers(groupId) }.size == 1 }

        rule.onNodeWithText("Cambiar nombre").performClick()
        // The dialog's text field starts out holding the current name, Casa.
        rule.onNode(hasText("Casa") and hasAnyAncestor(isDialog())).performTextReplacement("Hogar")
        clickInDialog("Guardar")
        waitText("Hogar")

        rule.onNodeWithText("Borrar grupo").performClick()
        clickInDialog("Borrar")
        waitFor { left == 2 }
        // The deleted group must read back as null.
        assertNull(io { groups.getGroup(groupId) })
    }

    @Test
    fun removedMemberIsToldByTheGroupScreenPoll() {
        val (ana, beto, groupId) = groupOfTwo()
        // The membership row's id is what the admin removes.
        val membership = io { groups.getMembers(groupId) }.single { it.userId == beto.id }
        signIn(ana)
        // Removed under Ana's session, before Beto signs back in to open his screen.
        io { groups.removeMember(membership.id!!) }
        signIn(beto)
        var changed = false
        show { GroupScreen(beto.id, listOf(JointGroup(id = groupId, name = "Casa")), onGroupsChanged = { changed = true }) }
        // Advances the main looper clock by 21 seconds, so delayed work due within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        waitFor { changed }
        // The toast names the group from the list given to the screen.
        assertEquals("Ya no eres parte de «Casa».", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupIsCreatedFromTheGroupsList() {
        val ana = signUp("ana")
        var created = false
        show { JointGroupsScreen(ana.id) { created = true } }
        rule.onNodeWithText(STRINGS_ES.jointGroupNameLabel).performTextInput("Viaje")
        rule.onNodeWithText(STRINGS_ES.jointGroupCreateButton).performClick()
        waitFor { created }
        waitText("Viaje")
        // A new user belongs only to the group just created.
        assertEquals(listOf("Viaje"), io { groups.getMyGroups() }.map { it.name })
    }
}
