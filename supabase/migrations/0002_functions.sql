-- MoneyLog database functions: stand in for the Supabase project's helper functions, triggers and
-- RPCs (postgrest.rpc calls) that the app relies on, for local runs and tests with stubs/supabase.

-- ---------------------------------------------------------------------------------------------
-- Visibility helpers. SECURITY DEFINER so that policies can use them without recursing into the
-- RLS of the tables they read.
create or replace function public.moneylog_my_group_ids() returns setof uuid
language sql stable security definer set search_path = public, pg_temp as $$
  select group_id from public.moneylog_joint_members
  where user_id = auth.uid() and status = 'active'
$$;

create or replace function public.moneylog_visible_account_ids() returns setof uuid
language sql stable security definer set search_path = public, pg_temp as $$
  select id from public.moneylog_accounts
  where user_id = auth.uid()
     or group_id in (select public.moneylog_my_group_ids())
$$;

create or replace function public.moneylog_co_member_ids() returns setof uuid
language sql stable security definer set search_path = public, pg_temp as $$
  select distinct user_id from public.moneylog_joint_members
  where user_id is not null and group_id in (select public.moneylog_my_group_ids())
$$;

create or replace function public.moneylog_is_group_admin(p_group_id uuid) returns boolean
language sql stable security definer set search_path = public, pg_temp as $$
  select exists (select 1 from public.moneylog_joint_groups
                 where id = p_group_id and created_by = auth.uid())
$$;

-- ---------------------------------------------------------------------------------------------
-- Triggers

-- A member row is gone (left, removed, invite cancelled, user deleted): when no active member is
-- left the group is deleted; when the admin left, the oldest active member by joined_at takes over.
create or replace function public.moneylog_joint_members_after_delete() returns trigger
language plpgsql security definer set search_path = public, pg_temp as $$
declare
  v_admin uuid;
  v_successor uuid;
begin
  select created_by into v_admin from public.moneylog_joint_groups where id = old.group_id;
  if not found then
    return null;  -- the group itself is being deleted
  end if;
  if not exists (select 1 from public.moneylog_joint_members
                 where group_id = old.group_id and status = 'active') then
    delete from public.moneylog_joint_groups where id = old.group_id;
    return null;
  end if;
  if old.status = 'active' and (v_admin is null or v_admin = old.user_id) then
    select user_id into v_successor from public.moneylog_joint_members
    where group_id = old.group_id and status = 'active'
    order by joined_at nulls last, created_at, id
    limit 1;
    update public.moneylog_joint_groups set created_by = v_successor where id = old.group_id;
  end if;
  return null;
end $$;

create or replace trigger moneylog_joint_members_after_delete
  after delete on public.moneylog_joint_members
  for each row execute function public.moneylog_joint_members_after_delete();

-- supabase-kt sends a key missing from one row of a batch as NULL; fill the ledger's defaults.
create or replace function public.moneylog_expenses_fill_defaults() returns trigger
language plpgsql as $$
begin
  new.type               := coalesce(new.type, 'expense');
  new.occurred_at        := coalesce(new.occurred_at, now());
  new.matched_sources    := coalesce(new.matched_sources, '{}');
  new.tags               := coalesce(new.tags, '{}');
  new.source_message_ids := coalesce(new.source_message_ids, '{}');
  new.is_duplicate       := coalesce(new.is_duplicate, false);
  new.needs_review       := coalesce(new.needs_review, false);
  return new;
end $$;

create or replace trigger moneylog_expenses_fill_defaults
  before insert or update on public.moneylog_expenses
  for each row execute function public.moneylog_expenses_fill_defaults();

-- AccountRepository.setCardDigits(id, null) sends card_digits = null; store it as an empty list.
create or replace function public.moneylog_accounts_fill_defaults() returns trigger
language plpgsql as $$
begin
  new.card_digits := coalesce(new.card_digits, '{}');
  return new;
end $$;

create or replace trigger moneylog_accounts_fill_defaults
  before insert or update on public.moneylog_accounts
  for each row execute function public.moneylog_accounts_fill_defaults();

-- Notifications: the app inserts the text as `message` and reads it as `body`; keep both equal.
create or replace function public.moneylog_notifications_sync_body() returns trigger
language plpgsql as $$
begin
  if tg_op = 'INSERT' then
    new.message := coalesce(nullif(new.message, ''), new.body, '');
  elsif new.message is not distinct from old.message and new.body is distinct from old.body then
    new.message := coalesce(new.body, '');
  end if;
  new.message := coalesce(new.message, '');
  new.body := new.message;
  new.title := coalesce(new.title, '');
  return new;
end $$;

create or replace trigger moneylog_notifications_sync_body
  before insert or update on public.moneylog_notifications
  for each row execute function public.moneylog_notifications_sync_body();

-- Realtime: announce inserted rows to the stub's realtime server (it re-reads the row as each
-- subscriber, so RLS decides who gets it).
create or replace function public.moneylog_realtime_notify() returns trigger
language plpgsql as $$
begin
  perform pg_notify('moneylog_realtime', json_build_object(
    'schema', tg_table_schema, 'table', tg_table_name, 'type', tg_op,
    'id', new.id, 'commit_timestamp', now())::text);
  return null;
end $$;

create or replace trigger moneylog_joint_messages_realtime
  after insert on public.moneylog_joint_messages
  for each row execute function public.moneylog_realtime_notify();

-- ---------------------------------------------------------------------------------------------
-- RPCs (POST /rest/v1/rpc/<name>, named arguments)

-- {"p_name": text} -> the new group's id (JSON string)
create or replace function public.moneylog_create_joint_group(p_name text) returns uuid
language plpgsql security definer set search_path = public, pg_temp as $$
declare
  v_uid uuid := auth.uid();
  v_group uuid;
begin
  if v_uid is null then
    raise exception 'not authenticated' using errcode = '42501';
  end if;
  insert into public.moneylog_joint_groups (name, created_by) values (p_name, v_uid)
  returning id into v_group;
  insert into public.moneylog_joint_members (group_id, user_id, status, joined_at, invite_expires_at)
  values (v_group, v_uid, 'active', now(), null);
  return v_group;
end $$;

-- {"p_token": text} -> true when a valid pending invite was taken by the caller, else false
create or replace function public.moneylog_accept_joint_invite(p_token text) returns boolean
language plpgsql security definer set search_path = public, pg_temp as $$
declare
  v_uid uuid := auth.uid();
  v_member public.moneylog_joint_members;
begin
  if v_uid is null or p_token is null then
    return false;
  end if;
  select * into v_member from public.moneylog_joint_members
  where invite_token = p_token and status = 'pending'
    and (invite_expires_at is null or invite_expires_at > now())
  for update;
  if not found then
    return false;
  end if;
  if exists (select 1 from public.moneylog_joint_members
             where group_id = v_member.group_id and user_id = v_uid) then
    -- already in the group: the invite is used up
    delete from public.moneylog_joint_members where id = v_member.id;
    update public.moneylog_joint_members set status = 'active', joined_at = coalesce(joined_at, now())
    where group_id = v_member.group_id and user_id = v_uid;
    return true;
  end if;
  update public.moneylog_joint_members
  set user_id = v_uid, status = 'active', joined_at = now(), invite_token = null
  where id = v_member.id;
  return true;
end $$;

-- {"p_token": text} -> group name for a valid pending invite, else null
create or replace function public.moneylog_peek_joint_invite(p_token text) returns text
language sql stable security definer set search_path = public, pg_temp as $$
  select coalesce(g.name, '')
  from public.moneylog_joint_members m
  join public.moneylog_joint_groups g on g.id = m.group_id
  where m.invite_token = p_token and m.status = 'pending'
    and (m.invite_expires_at is null or m.invite_expires_at > now())
  limit 1
$$;

-- {"p_token": text} -> group id for a valid pending invite, else null
create or replace function public.moneylog_peek_invite_group_id(p_token text) returns uuid
language sql stable security definer set search_path = public, pg_temp as $$
  select m.group_id
  from public.moneylog_joint_members m
  where m.invite_token = p_token and m.status = 'pending'
    and (m.invite_expires_at is null or m.invite_expires_at > now())
  limit 1
$$;

-- {"p_token": text (FCM token)} -> void; the token now belongs to the caller
create or replace function public.moneylog_claim_device_token(p_token text) returns void
language plpgsql security definer set search_path = public, pg_temp as $$
declare
  v_uid uuid := auth.uid();
begin
  if v_uid is null then
    raise exception 'not authenticated' using errcode = '42501';
  end if;
  if p_token is null or p_token = '' then
    raise exception 'p_token is required' using errcode = '22023';
  end if;
  insert into public.moneylog_device_tokens (token, user_id) values (p_token, v_uid)
  on conflict (token) do update set user_id = excluded.user_id, updated_at = now();
end $$;
