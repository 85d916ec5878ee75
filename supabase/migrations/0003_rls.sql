-- MoneyLog grants and row level security: stand in for the Supabase project's policies, for local
-- runs and tests with stubs/supabase. Several app reads send no user filter and rely on these
-- policies to return exactly what the user may see (own rows plus rows shared through the
-- joint groups where the user is an active member).

-- As on Supabase, both API roles hold table privileges; the policies below decide what they see.
grant select, insert, update, delete on all tables in schema public to anon, authenticated;

do $$
declare t text;
begin
  for t in select tablename from pg_tables where schemaname = 'public' loop
    execute format('alter table public.%I enable row level security', t);
  end loop;
end $$;

-- Tables whose rows belong to one user only.
do $$
declare t text;
begin
  foreach t in array array[
    'moneylog_recurring_expenses', 'moneylog_recurring_expense_amounts', 'moneylog_fuel_prices',
    'moneylog_informal_debts', 'moneylog_savings_goals', 'moneylog_payday_checklist_items',
    'moneylog_reminder_settings', 'moneylog_user_preferences', 'moneylog_notifications',
    'moneylog_receipts', 'moneylog_receipt_items'
  ] loop
    execute format('drop policy if exists own_rows on public.%I', t);
    execute format('create policy own_rows on public.%I for all to authenticated '
                   'using (user_id = auth.uid()) with check (user_id = auth.uid())', t);
  end loop;
end $$;

-- Accounts, categories and loans: own rows, plus read access to those put in the user's groups.
do $$
declare t text;
begin
  foreach t in array array['moneylog_accounts', 'moneylog_categories', 'moneylog_loans'] loop
    execute format('drop policy if exists sel on public.%I', t);
    execute format('drop policy if exists ins on public.%I', t);
    execute format('drop policy if exists upd on public.%I', t);
    execute format('drop policy if exists del on public.%I', t);
    execute format('create policy sel on public.%I for select to authenticated using ('
                   'user_id = auth.uid() or group_id in (select public.moneylog_my_group_ids()))', t);
    execute format('create policy ins on public.%I for insert to authenticated with check ('
                   'user_id = auth.uid() and (group_id is null '
                   'or group_id in (select public.moneylog_my_group_ids())))', t);
    -- (no group check here: a row may stay in a group its owner has left)
    execute format('create policy upd on public.%I for update to authenticated '
                   'using (user_id = auth.uid()) with check (user_id = auth.uid())', t);
    execute format('create policy del on public.%I for delete to authenticated '
                   'using (user_id = auth.uid())', t);
  end loop;
end $$;

-- Ledger: own rows, plus every row on an account the user can see (group members read and add
-- movements on shared accounts, and may classify them).
drop policy if exists sel on public.moneylog_expenses;
drop policy if exists ins on public.moneylog_expenses;
drop policy if exists upd on public.moneylog_expenses;
drop policy if exists del on public.moneylog_expenses;
create policy sel on public.moneylog_expenses for select to authenticated using (
  user_id = auth.uid() or account_id in (select public.moneylog_visible_account_ids()));
create policy ins on public.moneylog_expenses for insert to authenticated with check (
  user_id = auth.uid()
  and (account_id is null or account_id in (select public.moneylog_visible_account_ids())));
create policy upd on public.moneylog_expenses for update to authenticated
  using (user_id = auth.uid() or account_id in (select public.moneylog_visible_account_ids()))
  with check ((user_id = auth.uid() or account_id in (select public.moneylog_visible_account_ids()))
              and (account_id is null or account_id in (select public.moneylog_visible_account_ids())));
create policy del on public.moneylog_expenses for delete to authenticated using (user_id = auth.uid());

-- Child rows follow their parent's visibility (the sub-select runs under the parent's RLS).
drop policy if exists via_parent on public.moneylog_informal_debt_payments;
create policy via_parent on public.moneylog_informal_debt_payments for all to authenticated
  using (exists (select 1 from public.moneylog_informal_debts d where d.id = debt_id))
  with check (exists (select 1 from public.moneylog_informal_debts d where d.id = debt_id));

drop policy if exists via_parent on public.moneylog_loan_balances;
create policy via_parent on public.moneylog_loan_balances for all to authenticated
  using (exists (select 1 from public.moneylog_loans l where l.id = loan_id))
  with check (exists (select 1 from public.moneylog_loans l where l.id = loan_id));

drop policy if exists via_parent on public.moneylog_loan_payments;
create policy via_parent on public.moneylog_loan_payments for all to authenticated
  using (exists (select 1 from public.moneylog_loans l where l.id = loan_id))
  with check (exists (select 1 from public.moneylog_loans l where l.id = loan_id));

drop policy if exists via_parent on public.moneylog_savings_goal_contributions;
create policy via_parent on public.moneylog_savings_goal_contributions for all to authenticated
  using (exists (select 1 from public.moneylog_savings_goals g where g.id = goal_id))
  with check (exists (select 1 from public.moneylog_savings_goals g where g.id = goal_id));

-- Payment schedules: own rows; a group's rows are readable by its members.
drop policy if exists sel on public.moneylog_payment_schedules;
drop policy if exists own_write on public.moneylog_payment_schedules;
create policy sel on public.moneylog_payment_schedules for select to authenticated using (
  user_id = auth.uid() or group_id in (select public.moneylog_my_group_ids()));
create policy own_write on public.moneylog_payment_schedules for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());

-- Profiles: own row; usernames of people sharing a group with the user are readable.
drop policy if exists sel on public.moneylog_profiles;
drop policy if exists own_write on public.moneylog_profiles;
create policy sel on public.moneylog_profiles for select to authenticated using (
  user_id = auth.uid() or user_id in (select public.moneylog_co_member_ids()));
create policy own_write on public.moneylog_profiles for all to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());

-- Groups: visible to active members; renamed and deleted by the admin (created_by).
-- Created only through moneylog_create_joint_group.
drop policy if exists sel on public.moneylog_joint_groups;
drop policy if exists upd on public.moneylog_joint_groups;
drop policy if exists del on public.moneylog_joint_groups;
create policy sel on public.moneylog_joint_groups for select to authenticated using (
  id in (select public.moneylog_my_group_ids()));
create policy upd on public.moneylog_joint_groups for update to authenticated
  using (created_by = auth.uid()) with check (id in (select public.moneylog_my_group_ids()));
create policy del on public.moneylog_joint_groups for delete to authenticated
  using (created_by = auth.uid());

-- Members: all rows of the user's groups (pending invites too). Any member may invite and cancel
-- an invite; a member may leave; the admin may remove anyone; a member updates only their own row.
drop policy if exists sel on public.moneylog_joint_members;
drop policy if exists ins on public.moneylog_joint_members;
drop policy if exists upd on public.moneylog_joint_members;
drop policy if exists del on public.moneylog_joint_members;
create policy sel on public.moneylog_joint_members for select to authenticated using (
  group_id in (select public.moneylog_my_group_ids()));
create policy ins on public.moneylog_joint_members for insert to authenticated with check (
  status = 'pending' and user_id is null and group_id in (select public.moneylog_my_group_ids()));
create policy upd on public.moneylog_joint_members for update to authenticated
  using (user_id = auth.uid()) with check (user_id = auth.uid());
create policy del on public.moneylog_joint_members for delete to authenticated using (
  user_id = auth.uid()
  or (status = 'pending' and group_id in (select public.moneylog_my_group_ids()))
  or public.moneylog_is_group_admin(group_id));

-- Chat: members read their groups' messages and post as themselves.
drop policy if exists sel on public.moneylog_joint_messages;
drop policy if exists ins on public.moneylog_joint_messages;
create policy sel on public.moneylog_joint_messages for select to authenticated using (
  group_id in (select public.moneylog_my_group_ids()));
create policy ins on public.moneylog_joint_messages for insert to authenticated with check (
  sender_id = auth.uid() and group_id in (select public.moneylog_my_group_ids()));

-- Device tokens: written through moneylog_claim_device_token; the owner may read and drop them.
drop policy if exists own_rows on public.moneylog_device_tokens;
create policy own_rows on public.moneylog_device_tokens for select to authenticated
  using (user_id = auth.uid());
drop policy if exists own_del on public.moneylog_device_tokens;
create policy own_del on public.moneylog_device_tokens for delete to authenticated
  using (user_id = auth.uid());

-- Error log: write-only, also before sign-in.
drop policy if exists ins on public.moneylog_error_logs;
create policy ins on public.moneylog_error_logs for insert to anon, authenticated with check (true);

-- Published version: readable by everyone.
drop policy if exists sel on public.moneylog_published_versions;
create policy sel on public.moneylog_published_versions for select to anon, authenticated
  using (true);
