/*
 * Wraps Supabase Postgrest calls for shared groups and their member rows. Creating a group and
 * accepting or looking up an invite go through server-side RPC functions, while the other reads
 * and writes hit the two tables directly. The only state held is the Postgrest handle. An invite
 * is a pending member row holding a random token, which is later passed to the accept or peek
 * RPCs.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.JointMember
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import java.util.UUID

class JointGroupRepository {

    /**
     * Taken once, when the repository is constructed, from the shared client provider.
     */
    private val postgrest = SupabaseClientProvider.client.postgrest

    // ---------- 그룹 ----------
    suspend fun createGroup(name: String): String =
        postgrest.rpc("moneylog_create_joint_group", CreateGroupParams(name))
            .decodeAs<String>()

    /**
     * No filter is applied, so every group row the query returns is decoded.
     */
    suspend fun getMyGroups(): List<JointGroup> =
        postgrest.from("moneylog_joint_groups")
            .select()
            .decodeList<JointGroup>()

    /**
     * Querying by id yields zero or one row, and firstOrNull turns an empty result into null.
     */
    suspend fun getGroup(groupId: String): JointGroup? =
        postgrest.from("moneylog_joint_groups")
            .select { filter { eq("id", groupId) } }
            .decodeList<JointGroup>()
            .firstOrNull()

    /**
     * Only the name column is set, and only on the row whose id matches.
     */
    suspend fun renameGroup(groupId: String, name: String) {
        postgrest.from("moneylog_joint_groups")
            .update({ set("name", name) }) { filter { eq("id", groupId) } }
    }

    suspend fun deleteGroup(groupId: String) {
        postgrest.from("moneylog_joint_groups").delete { filter { eq("id", groupId) } }
    }

    // ---------- 멤버 / 초대 ----------
    suspend fun getMembers(groupId: String): List<JointMember> =
        postgrest.from("moneylog_joint_members")
            .select { filter { eq("group_id", groupId) } }
            .decodeList<JointMember>()

    suspend fun getMyMemberships(userId: String): List<JointMember> =
        postgrest.from("moneylog_joint_members")
            .select {
                // Both conditions must hold, so pending invites for the user are excluded.
                filter {
                    eq("user_id", userId)
                    eq("status", "active")
                }
            }
            .decodeList<JointMember>()

    /** 초대 생성 → 초대 토큰 반환. */
    suspend fun invite(groupId: String): String {
        // A random UUID serves as the invite token, and no user id is set on the inserted row.
        val token = UUID.randomUUID().toString()
        postgrest.from("moneylog_joint_members").insert(
            JointMember(groupId = groupId, inviteToken = token, status = "pending"),
        )
        return token
    }

    /**
     * Cancel, leave and remove all delete the member row by its id in the same way.
     */
    suspend fun cancelInvite(memberId: String) {
        postgrest.from("moneylog_joint_members").delete { filter { eq("id", memberId) } }
    }

    suspend fun leaveGroup(memberId: String) {
        postgrest.from("moneylog_joint_members").delete { filter { eq("id", memberId) } }
    }

    suspend fun removeMember(memberId: String) {
        postgrest.from("moneylog_joint_members").delete { filter { eq("id", memberId) } }
    }

    /**
     * The RPC's result is decoded directly as a Boolean.
     */
    suspend fun acceptInvite(token: String): Boolean =
        postgrest.rpc("moneylog_accept_joint_invite", AcceptInviteParams(token)).decodeAs<Boolean>()

    /** 초대 토큰 조회 결과 (없으면 null). */
    suspend fun peekInvite(token: String): String? =
        postgrest.rpc("moneylog_peek_joint_invite", AcceptInviteParams(token))
            .let { r -> if (r.data == "null") null else r.decodeAs<String>() }

    /** 초대 토큰으로 그룹 ID 조회 (없으면 null). */
    suspend fun peekInviteGroupId(token: String): String? =
        postgrest.rpc("moneylog_peek_invite_group_id", AcceptInviteParams(token))
            .let { r -> if (r.data == "null") null else r.decodeAs<String>() }
}
