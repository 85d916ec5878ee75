-- MoneyLog database schema: stands in for the app's Supabase Postgres project
-- (auth schema, roles, public tables, row level security, RPCs and triggers),
-- for local runs and tests with stubs/supabase. Written from the app's callers
-- (src/main/java) and the server contract; applied in file-name order on a fresh database.
-- Column DEFAULTs equal the Kotlin defaults, because supabase-kt leaves out fields that equal them.

create extension if not exists pgcrypto;

-- ---------------------------------------------------------------------------------------------
-- Roles (cluster-wide, so created only when missing)
do $$
begin
  if not exists (select 1 from pg_roles where rolname = 'anon') then
    create role anon nologin noinherit;
  end if;
  if not exists (select 1 from pg_roles where rolname = 'authenticated') then
    create role authenticated nologin noinherit;
  end if;
end $$;
grant anon, authenticated to current_user;

-- ---------------------------------------------------------------------------------------------
-- auth schema: users, refresh tokens, auth.uid()
create schema if not exists auth;

create table if not exists auth.users (
  id                 uuid primary key default gen_random_uuid(),
  email              text unique,
  encrypted_password text,
  raw_user_meta_data jsonb not null default '{}'::jsonb,
  raw_app_meta_data  jsonb not null default '{"provider":"email","providers":["email"]}'::jsonb,
  email_confirmed_at timestamptz,
  last_sign_in_at    timestamptz,
  created_at         timestamptz not null default now(),
  updated_at         timestamptz not null default now()
);

create table if not exists auth.refresh_tokens (
  token      text primary key,
  user_id    uuid not null references auth.users(id) on delete cascade,
  session_id uuid not null,
  revoked_at timestamptz,
  created_at timestamptz not null default now()
);
create index if not exists refresh_tokens_user_idx on auth.refresh_tokens(user_id);

create or replace function auth.uid() returns uuid
language sql stable as $$
  select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid
$$;

grant usage on schema auth to anon, authenticated;
grant execute on function auth.uid() to anon, authenticated;
grant usage on schema public to anon, authenticated;

-- ---------------------------------------------------------------------------------------------
-- Joint groups and members (first, other tables point at them)
create table if not exists public.moneylog_joint_groups (
  id         uuid primary key default gen_random_uuid(),
  name       text,
  created_by uuid references auth.users(id) on delete set null,
  created_at timestamptz not null default now()
);

create table if not exists public.moneylog_joint_members (
  id                uuid primary key default gen_random_uuid(),
  group_id          uuid not null references public.moneylog_joint_groups(id) on delete cascade,
  user_id           uuid references auth.users(id) on delete cascade,
  status            text not null default 'pending' check (status in ('pending', 'active')),
  invite_token      text unique,
  invite_expires_at timestamptz default (now() + interval '7 days'),
  joined_at         timestamptz,
  last_read_at      timestamptz,
  created_at        timestamptz not null default now(),
  unique (group_id, user_id)
);
create index if not exists joint_members_user_idx on public.moneylog_joint_members(user_id);

create table if not exists public.moneylog_joint_messages (
  id         uuid primary key default gen_random_uuid(),
  group_id   uuid not null references public.moneylog_joint_groups(id) on delete cascade,
  sender_id  uuid not null default auth.uid() references auth.users(id) on delete cascade,
  content    text not null,
  created_at timestamptz not null default now()
);
create index if not exists joint_messages_group_idx on public.moneylog_joint_messages(group_id, created_at);

-- ---------------------------------------------------------------------------------------------
-- Accounts, categories, recurring charges
create table if not exists public.moneylog_accounts (
  id                               uuid primary key default gen_random_uuid(),
  user_id                          uuid not null references auth.users(id) on delete cascade,
  name                             text not null,
  account_type                     text,
  initial_balance                  numeric not null default 0,
  created_at                       timestamptz not null default now(),
  credit_limit                     numeric,
  statement_day                    int,
  payment_due_day                  int,
  average_window_months            int,
  payoff_target_date               date,
  payoff_target_amount             numeric,
  monthly_fee                      numeric,
  monthly_rate                     numeric,
  overlimit_fee                    numeric,
  plan_monthly_payment             numeric,
  group_id                         uuid references public.moneylog_joint_groups(id) on delete set null,
  is_primary                       boolean not null default false,
  statement_reminder_enabled       boolean not null default false,
  statement_reminder_days_before   int,
  payment_due_reminder_enabled     boolean not null default false,
  payment_due_reminder_days_before int,
  card_digits                      text[] not null default '{}'
);
create index if not exists accounts_user_idx on public.moneylog_accounts(user_id);
create index if not exists accounts_group_idx on public.moneylog_accounts(group_id);

create table if not exists public.moneylog_categories (
  id                    uuid primary key default gen_random_uuid(),
  user_id               uuid not null references auth.users(id) on delete cascade,
  name                  text not null,
  is_default            boolean not null default false,
  budget_limit          numeric,
  budget_period         text,
  average_window_months int,
  default_account_id    uuid references public.moneylog_accounts(id) on delete set null,
  parent_category_id    uuid references public.moneylog_categories(id) on delete cascade,
  category_type         text not null default 'importante',
  is_fuel               boolean not null default false,
  is_business           boolean not null default false,
  deducible             boolean not null default false,
  group_id              uuid references public.moneylog_joint_groups(id) on delete set null,
  business_role         text,
  created_at            timestamptz not null default now()
);
create index if not exists categories_user_idx on public.moneylog_categories(user_id);

create table if not exists public.moneylog_recurring_expenses (
  id                      uuid primary key default gen_random_uuid(),
  user_id                 uuid not null references auth.users(id) on delete cascade,
  name                    text not null,
  amount                  numeric not null,
  day_of_month            int not null,
  category_id             uuid references public.moneylog_categories(id) on delete set null,
  account_id              uuid references public.moneylog_accounts(id) on delete set null,
  active                  boolean not null default true,
  second_day_of_month     int,
  charge_day_type         text,
  reminder_enabled        boolean not null default true,
  reminder_days_before    int default 0,
  is_variable             boolean not null default false,
  outstanding_balance     numeric not null default 0,
  outstanding_target_date date,
  match_keyword           text,
  every_months            int not null default 1,
  fixed_month             int,
  created_at              timestamptz not null default now()
);
create index if not exists recurring_user_idx on public.moneylog_recurring_expenses(user_id);

create table if not exists public.moneylog_recurring_expense_amounts (
  id                   uuid primary key default gen_random_uuid(),
  user_id              uuid not null references auth.users(id) on delete cascade,
  recurring_expense_id uuid not null references public.moneylog_recurring_expenses(id) on delete cascade,
  year_month           text not null,
  amount               numeric not null,
  created_at           timestamptz not null default now(),
  unique (recurring_expense_id, year_month)
);

-- ---------------------------------------------------------------------------------------------
-- The ledger
create table if not exists public.moneylog_expenses (
  id                    uuid primary key default gen_random_uuid(),
  user_id               uuid not null references auth.users(id) on delete cascade,
  amount                numeric not null,
  type                  text not null default 'expense',
  category_id           uuid references public.moneylog_categories(id) on delete set null,
  account_id            uuid references public.moneylog_accounts(id) on delete set null,
  merchant              text,
  source                text default 'manual',
  matched_sources       text[] not null default '{}',
  raw_notification_text text,
  occurred_at           timestamptz not null default now(),
  recurring_expense_id  uuid references public.moneylog_recurring_expenses(id) on delete set null,
  price_per_liter       numeric,
  quantity              numeric,
  seed_id               text,
  created_at            timestamptz not null default now(),
  is_duplicate          boolean not null default false,
  needs_review          boolean not null default false,
  tags                  text[] not null default '{}',
  title                 text,
  title_source          text,
  description           text,
  source_message_ids    text[] not null default '{}',
  cubre_pagos           int,
  covered_nominas       numeric
);
create index if not exists expenses_user_time_idx on public.moneylog_expenses(user_id, occurred_at);
create index if not exists expenses_account_idx on public.moneylog_expenses(account_id);
create index if not exists expenses_recurring_idx on public.moneylog_expenses(recurring_expense_id);

create table if not exists public.moneylog_fuel_prices (
  id              uuid primary key default gen_random_uuid(),
  user_id         uuid not null references auth.users(id) on delete cascade,
  effective_on    date not null,
  price_per_liter numeric not null,
  created_at      timestamptz not null default now(),
  unique (user_id, effective_on)
);

-- ---------------------------------------------------------------------------------------------
-- Informal debts, loans, savings goals
create table if not exists public.moneylog_informal_debts (
  id          uuid primary key default gen_random_uuid(),
  user_id     uuid not null references auth.users(id) on delete cascade,
  person_name text not null,
  description text,
  amount      numeric not null,
  direction   text not null,
  due_date    date,
  priority    text not null default 'media',
  status      text not null default 'pending',
  created_at  timestamptz not null default now(),
  paid_at     date
);

create table if not exists public.moneylog_informal_debt_payments (
  id      uuid primary key default gen_random_uuid(),
  debt_id uuid not null references public.moneylog_informal_debts(id) on delete cascade,
  amount  numeric not null,
  paid_at timestamptz not null default now()
);

create table if not exists public.moneylog_loans (
  id                       uuid primary key default gen_random_uuid(),
  user_id                  uuid not null references auth.users(id) on delete cascade,
  group_id                 uuid references public.moneylog_joint_groups(id) on delete set null,
  name                     text not null,
  lender                   text,
  account_id               uuid references public.moneylog_accounts(id) on delete set null,
  recurring_expense_id     uuid references public.moneylog_recurring_expenses(id) on delete set null,
  original_amount          numeric,
  annual_rate              numeric,
  term_months              int,
  payment_amount           numeric,
  first_payment_date       date,
  payment_to_loan_override numeric,
  tracking_started_on      date,
  status                   text not null default 'active',
  abono_mode               text,
  payroll_deducted         boolean not null default false,
  payroll_per_payday       numeric,
  skip_december            boolean not null default false,
  remaining_payments       int,
  remaining_as_of          date,
  created_at               timestamptz not null default now()
);

create table if not exists public.moneylog_loan_balances (
  id         uuid primary key default gen_random_uuid(),
  loan_id    uuid not null references public.moneylog_loans(id) on delete cascade,
  balance    numeric not null,
  as_of      date not null,
  source     text not null default 'statement',
  note       text,
  created_at timestamptz not null default now(),
  unique (loan_id, as_of)
);

create table if not exists public.moneylog_loan_payments (
  id         uuid primary key default gen_random_uuid(),
  loan_id    uuid not null references public.moneylog_loans(id) on delete cascade,
  amount     numeric not null,
  paid_at    date not null,
  note       text,
  is_extra   boolean not null default false,
  created_at timestamptz not null default now()
);

create table if not exists public.moneylog_savings_goals (
  id            uuid primary key default gen_random_uuid(),
  user_id       uuid not null references auth.users(id) on delete cascade,
  name          text not null,
  target_amount numeric not null,
  target_date   date not null,
  priority      int not null default 1,
  account_id    uuid references public.moneylog_accounts(id) on delete set null,
  created_at    timestamptz not null default now()
);

create table if not exists public.moneylog_savings_goal_contributions (
  id             uuid primary key default gen_random_uuid(),
  goal_id        uuid not null references public.moneylog_savings_goals(id) on delete cascade,
  amount         numeric not null,
  contributed_at timestamptz not null default now()
);

-- ---------------------------------------------------------------------------------------------
-- Payday, schedules, settings, profiles, notifications
create table if not exists public.moneylog_payday_checklist_items (
  id          uuid primary key default gen_random_uuid(),
  user_id     uuid not null references auth.users(id) on delete cascade,
  payday_date date not null,
  item_type   text not null,
  item_ref_id text not null,
  amount      numeric not null,
  checked     boolean not null default false,
  pago_id     text,
  gasto_id    text,
  sugerido    numeric,
  arrastre    numeric not null default 0,
  cuenta_id   uuid,
  created_at  timestamptz not null default now()
);
create index if not exists checklist_user_date_idx on public.moneylog_payday_checklist_items(user_id, payday_date);

create table if not exists public.moneylog_payment_schedules (
  id                           uuid primary key default gen_random_uuid(),
  user_id                      uuid not null references auth.users(id) on delete cascade,
  group_id                     uuid references public.moneylog_joint_groups(id) on delete cascade,
  type                         text not null,
  day_of_month_1               int,
  day_of_month_2               int,
  weekend_rounding             text not null default 'none',
  income_average_window_months int,
  anchor_date                  date,
  receives_decimo              boolean not null default false,
  decimo_con_quincena          boolean not null default false,
  created_at                   timestamptz not null default now()
);
create unique index if not exists payment_schedules_personal_uq
  on public.moneylog_payment_schedules(user_id) where group_id is null;

create table if not exists public.moneylog_reminder_settings (
  user_id            uuid primary key references auth.users(id) on delete cascade,
  interval_days      int not null default 1,
  time_of_day        text not null default '20:00',
  message            text not null default 'Recuerda registrar tus gastos manuales',
  enabled            boolean not null default true,
  fuel_alert_enabled boolean not null default true
);

create table if not exists public.moneylog_user_preferences (
  user_id                          uuid primary key references auth.users(id) on delete cascade,
  language                         text not null default 'es',
  onboarding_goal_seen             boolean not null default false,
  onboarding_categories_seen       boolean not null default false,
  onboarding_tour_seen             boolean not null default false,
  onboarding_payment_schedule_seen boolean not null default false,
  onboarding_recurring_seen        boolean not null default false,
  onboarding_accounts_seen         boolean not null default false,
  onboarding_import_seen           boolean not null default false,
  savings_percent_goal             numeric,
  savings_percent_window_months    int not null default 3,
  savings_percent_account_id       uuid references public.moneylog_accounts(id) on delete set null
);

create table if not exists public.moneylog_profiles (
  user_id           uuid primary key references auth.users(id) on delete cascade,
  username          text not null,
  legal_version     int,
  legal_accepted_at timestamptz,
  created_at        timestamptz not null default now()
);

create table if not exists public.moneylog_notifications (
  id         uuid primary key default gen_random_uuid(),
  user_id    uuid not null references auth.users(id) on delete cascade,
  type       text not null default 'info',
  title      text not null default '',
  message    text not null default '',
  body       text not null default '',   -- same text as message (the app reads `body`, writes `message`)
  read_at    timestamptz,
  created_at timestamptz not null default now()
);
create index if not exists notifications_user_idx on public.moneylog_notifications(user_id, created_at);

-- ---------------------------------------------------------------------------------------------
-- Tables whose names the app's source does not spell out (missing repositories): names chosen here
create table if not exists public.moneylog_receipts (
  id           uuid primary key default gen_random_uuid(),
  user_id      uuid not null references auth.users(id) on delete cascade,
  account_id   uuid references public.moneylog_accounts(id) on delete set null,
  photo_path   text,
  merchant     text,
  occurred_at  timestamptz not null,
  total_amount numeric,
  status       text not null default 'pending_review',
  created_at   timestamptz not null default now()
);

create table if not exists public.moneylog_receipt_items (
  id          uuid primary key default gen_random_uuid(),
  receipt_id  uuid not null references public.moneylog_receipts(id) on delete cascade,
  user_id     uuid not null references auth.users(id) on delete cascade,
  description text not null,
  amount      numeric not null,
  category_id uuid references public.moneylog_categories(id) on delete set null,
  expense_id  uuid references public.moneylog_expenses(id) on delete set null,
  created_at  timestamptz not null default now()
);

create table if not exists public.moneylog_error_logs (
  id         uuid primary key default gen_random_uuid(),
  user_id    uuid references auth.users(id) on delete cascade,
  message    text not null,
  context    text not null,
  created_at timestamptz not null default now()
);

create table if not exists public.moneylog_device_tokens (
  token      text primary key,
  user_id    uuid not null references auth.users(id) on delete cascade,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);

create table if not exists public.moneylog_published_versions (
  id           uuid primary key default gen_random_uuid(),
  version_code int not null unique,
  version_name text,
  notas        text,
  created_at   timestamptz not null default now()
);
