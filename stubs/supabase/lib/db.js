// Stand-in for the database side of Supabase's PostgREST: connection pool, per-request
// transactions run as the caller's role (anon / authenticated, with request.jwt.claim.sub set so
// RLS and auth.uid() apply), and the schema cache of public tables. For local runs and tests.
'use strict';
const { Pool } = require('pg');

const poolConfig = process.env.DATABASE_URL
  ? { connectionString: process.env.DATABASE_URL }
  : {
      host: process.env.PGHOST || '127.0.0.1',
      port: Number(process.env.PGPORT || 54322),
      database: process.env.PGDATABASE || 'moneylog',
      user: process.env.PGUSER || 'postgres',
      password: process.env.PGPASSWORD || undefined,
    };

const pool = new Pool({ ...poolConfig, max: 10 });
pool.on('connect', (c) => { c.query("set timezone to 'UTC'").catch(() => {}); });
pool.on('error', (e) => console.error('[db] idle client error:', e.message));

// who: { role: 'anon' | 'authenticated', sub: uuid|null, claims: object }
async function asUser(who, fn) {
  const client = await pool.connect();
  try {
    await client.query('begin');
    const role = who && who.role === 'authenticated' ? 'authenticated' : 'anon';
    await client.query(
      `select set_config('request.jwt.claim.sub', $1, true),
              set_config('request.jwt.claim.role', $2, true),
              set_config('request.jwt.claims', $3, true)`,
      [(who && who.sub) || '', role, JSON.stringify((who && who.claims) || { role })],
    );
    await client.query(role === 'authenticated' ? 'set local role authenticated' : 'set local role anon');
    const result = await fn(client);
    await client.query('commit');
    return result;
  } catch (e) {
    await client.query('rollback').catch(() => {});
    throw e;
  } finally {
    client.release();
  }
}

// Privileged transaction (the server's own role), for the auth server and edge functions.
async function asService(fn) {
  const client = await pool.connect();
  try {
    await client.query('begin');
    const result = await fn(client);
    await client.query('commit');
    return result;
  } catch (e) {
    await client.query('rollback').catch(() => {});
    throw e;
  } finally {
    client.release();
  }
}

// ---- schema cache: table -> { columns: Map(name -> {type, typname}), pk: [names] }
let cache = null;

async function loadSchema() {
  const cols = await pool.query(`
    select c.relname as tbl, a.attname as col, format_type(a.atttypid, a.atttypmod) as type,
           t.typname as typname
    from pg_attribute a
    join pg_class c on c.oid = a.attrelid
    join pg_namespace n on n.oid = c.relnamespace
    join pg_type t on t.oid = a.atttypid
    where n.nspname = 'public' and c.relkind in ('r', 'v', 'p') and a.attnum > 0 and not a.attisdropped
    order by c.relname, a.attnum`);
  const pks = await pool.query(`
    select c.relname as tbl, a.attname as col
    from pg_index i
    join pg_class c on c.oid = i.indrelid
    join pg_namespace n on n.oid = c.relnamespace
    join pg_attribute a on a.attrelid = c.oid and a.attnum = any(i.indkey)
    where n.nspname = 'public' and i.indisprimary`);
  const tables = new Map();
  for (const r of cols.rows) {
    if (!tables.has(r.tbl)) tables.set(r.tbl, { name: r.tbl, columns: new Map(), pk: [] });
    tables.get(r.tbl).columns.set(r.col, { type: r.type, typname: r.typname });
  }
  for (const r of pks.rows) if (tables.has(r.tbl)) tables.get(r.tbl).pk.push(r.col);
  cache = tables;
  return tables;
}

async function table(name) {
  if (!cache) await loadSchema();
  if (!cache.has(name)) await loadSchema(); // the schema may have changed since startup
  return cache.get(name) || null;
}

// Quote an identifier that has already been checked against the schema cache.
function qi(name) {
  return '"' + String(name).replace(/"/g, '""') + '"';
}

module.exports = { pool, asUser, asService, loadSchema, table, qi };
