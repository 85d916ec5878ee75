// Stand-in for Supabase's PostgREST (/rest/v1), for local runs and tests: table reads, inserts,
// upserts, updates and deletes with the query-string filters supabase-kt 2.6.1 sends, and RPC calls
// with named arguments. Every request runs in one transaction as the caller (RLS applies).
// Identifiers come only from the schema cache and are quoted; values are always bound parameters.
'use strict';
const { asUser, table, qi } = require('./db');
const { readJson, send } = require('./http');
const jwt = require('./jwt');

class ApiError extends Error {
  constructor(status, code, message, details = null, hint = null) {
    super(message);
    Object.assign(this, { status, code, details, hint });
  }
}

// Who is calling: a valid user JWT -> authenticated; anything else (the anon key) -> anon.
function whoFrom(req) {
  const token = jwt.bearer(req);
  if (!token) return { role: 'anon', sub: null, claims: { role: 'anon' } };
  const v = jwt.verify(token);
  if (v.expired) throw new ApiError(401, 'PGRST303', 'JWT expired');
  if (v.ok && v.claims.role === 'authenticated' && v.claims.sub) {
    return { role: 'authenticated', sub: v.claims.sub, claims: v.claims };
  }
  return { role: 'anon', sub: null, claims: { role: 'anon' } };
}

function pgErrorStatus(e, who) {
  switch (e.code) {
    case '23505': case '23503': case '40001': return 409;
    case '42501': return who.role === 'anon' ? 401 : 403;
    case '42P01': case '42883': return 404;
    default:
      if (!e.code) return 500;
      if (/^(08|53|57)/.test(e.code)) return 503;
      if (/^XX/.test(e.code)) return 500;
      return 400;
  }
}

function sendError(res, e, who) {
  if (e instanceof ApiError) {
    return send(res, e.status, { code: e.code, message: e.message, details: e.details, hint: e.hint });
  }
  if (e.badJson) return send(res, 400, { code: 'PGRST102', message: 'Empty or invalid json', details: null, hint: null });
  if (e.code && typeof e.code === 'string' && e.severity) {
    return send(res, pgErrorStatus(e, who), {
      code: e.code, message: e.message, details: e.detail || null, hint: e.hint || null,
    });
  }
  console.error('[rest] unexpected error:', e);
  return send(res, 500, { code: 'PGRST000', message: String(e.message || e), details: null, hint: null });
}

function parsePrefer(req) {
  const out = {};
  for (const part of String(req.headers.prefer || '').split(',')) {
    const [k, v] = part.trim().split('=');
    if (k && v) out[k.trim()] = v.trim();
  }
  return out;
}

async function tableInfo(name) {
  const t = /^[A-Za-z_][A-Za-z0-9_]*$/.test(name) ? await table(name) : null;
  if (!t) {
    throw new ApiError(404, 'PGRST205', `Could not find the table 'public.${name}' in the schema cache`);
  }
  return t;
}

function column(t, name) {
  if (!t.columns.has(name)) throw new ApiError(400, '42703', `column ${t.name}.${name} does not exist`);
  return t.columns.get(name);
}

// "(a,b,"c,d")" -> ['a', 'b', 'c,d']
function parseList(s) {
  if (!s.startsWith('(') || !s.endsWith(')')) throw new ApiError(400, 'PGRST100', `failed to parse filter (in.${s})`);
  const inner = s.slice(1, -1);
  const out = [];
  let cur = '';
  let quoted = false;
  for (let i = 0; i < inner.length; i++) {
    const ch = inner[i];
    if (ch === '\\' && quoted && i + 1 < inner.length) cur += inner[++i];
    else if (ch === '"') quoted = !quoted;
    else if (ch === ',' && !quoted) { out.push(cur); cur = ''; }
    else cur += ch;
  }
  if (inner.length) out.push(cur);
  return out;
}

const OPS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=' };
const RESERVED = new Set(['select', 'order', 'limit', 'offset', 'columns', 'on_conflict']);

// Query-string filters -> SQL condition on alias t, pushing values into `values`.
function buildWhere(t, params, values) {
  const conds = [];
  for (const [key, raw] of params) {
    if (RESERVED.has(key)) continue;
    if (key === 'or' || key === 'and' || key === 'not.or' || key === 'not.and') {
      throw new ApiError(400, 'PGRST100', `logic tree filters (${key}) are not supported by this stand-in`);
    }
    const col = column(t, key);
    const c = `t.${qi(key)}`;
    const m = /^(not\.)?(eq|neq|gt|gte|lt|lte|like|ilike|is|in)\.([\s\S]*)$/.exec(raw);
    if (!m) throw new ApiError(400, 'PGRST100', `failed to parse filter (${raw})`, `unknown operator in ${key}=${raw}`);
    const [, not, op, val] = m;
    let cond;
    if (OPS[op]) {
      values.push(val);
      cond = `${c} ${OPS[op]} $${values.length}`;
    } else if (op === 'like' || op === 'ilike') {
      values.push(val.replace(/\*/g, '%'));
      cond = `${c}::text ${op} $${values.length}`;
    } else if (op === 'is') {
      const v = val.toLowerCase();
      if (v === 'null') cond = `${c} is null`;
      else if (v === 'not_null') cond = `${c} is not null`;
      else if (v === 'true' || v === 'false' || v === 'unknown') cond = `${c} is ${v}`;
      else throw new ApiError(400, 'PGRST100', `failed to parse filter (is.${val})`);
    } else { // in
      values.push(parseList(val));
      cond = `${c} = any($${values.length}::${col.type}[])`;
    }
    conds.push(not ? `not (${cond})` : cond);
  }
  return conds.length ? ` where ${conds.join(' and ')}` : '';
}

// select=a,b,alias:c | * -> SQL select list on alias t
function buildSelect(t, sel) {
  if (!sel || sel.trim() === '*') return 't.*';
  const out = [];
  for (const raw of sel.split(',')) {
    const item = raw.trim();
    if (item === '*') { out.push('t.*'); continue; }
    if (item.includes('(')) {
      throw new ApiError(400, 'PGRST100', 'embedded resources are not supported by this stand-in');
    }
    const m = /^(?:([A-Za-z_][A-Za-z0-9_]*):)?([A-Za-z_][A-Za-z0-9_]*)$/.exec(item);
    if (!m) throw new ApiError(400, 'PGRST100', `failed to parse select parameter (${sel})`);
    column(t, m[2]);
    out.push(`t.${qi(m[2])} as ${qi(m[1] || m[2])}`);
  }
  return out.join(', ');
}

function buildOrder(t, order) {
  if (!order) return '';
  const parts = order.split(',').map((p) => {
    const [name, ...mods] = p.trim().split('.');
    column(t, name);
    let sql = `t.${qi(name)}`;
    for (const mod of mods) {
      if (mod === 'asc') sql += ' asc';
      else if (mod === 'desc') sql += ' desc';
      else if (mod === 'nullsfirst') sql += ' nulls first';
      else if (mod === 'nullslast') sql += ' nulls last';
      else throw new ApiError(400, 'PGRST100', `failed to parse order (${order})`);
    }
    return sql;
  });
  return ` order by ${parts.join(', ')}`;
}

function intParam(params, name) {
  const v = params.get(name);
  if (v === null) return null;
  if (!/^\d+$/.test(v)) throw new ApiError(400, 'PGRST100', `failed to parse ${name} (${v})`);
  return Number(v);
}

async function handleSelect(req, res, who, t, params) {
  const values = [];
  const where = buildWhere(t, params, values);
  const cols = buildSelect(t, params.get('select'));
  const order = buildOrder(t, params.get('order'));
  const limit = intParam(params, 'limit');
  const offset = intParam(params, 'offset') || 0;
  const wantCount = parsePrefer(req).count === 'exact';
  const src = `public.${qi(t.name)} t`;
  const sql = `select coalesce(json_agg(x), '[]')::text as body, count(*)::int as n from (`
    + `select ${cols} from ${src}${where}${order}`
    + `${limit !== null ? ` limit ${limit}` : ''}${offset ? ` offset ${offset}` : ''}) x`;
  const { body, n, total } = await asUser(who, async (c) => {
    const r = await c.query(sql, values);
    let tot = null;
    if (wantCount) tot = (await c.query(`select count(*)::int as n from ${src}${where}`, values)).rows[0].n;
    return { body: r.rows[0].body, n: r.rows[0].n, total: tot };
  });
  const range = n > 0 ? `${offset}-${offset + n - 1}` : '*';
  send(res, 200, body, { 'Content-Range': `${range}/${total === null ? '*' : total}` });
}

function wantsRows(prefer) {
  return prefer.return === 'representation';
}

async function handleInsert(req, res, who, t, params) {
  const prefer = parsePrefer(req);
  const payload = await readJson(req);
  const rows = Array.isArray(payload) ? payload : [payload];
  if (payload === undefined || !rows.every((r) => r && typeof r === 'object' && !Array.isArray(r))) {
    throw new ApiError(400, 'PGRST102', 'Empty or invalid json');
  }
  let cols;
  if (params.get('columns')) {
    cols = params.get('columns').split(',').map((s) => s.trim().replace(/^"|"$/g, '')).filter(Boolean);
  } else {
    cols = [...new Set(rows.flatMap((r) => Object.keys(r)))];
  }
  for (const c of cols) {
    if (!t.columns.has(c)) {
      throw new ApiError(400, 'PGRST204', `Could not find the '${c}' column of '${t.name}' in the schema cache`);
    }
  }
  // missing=default: a key absent from a row takes the column DEFAULT; otherwise it is NULL.
  const groups = new Map();
  if (prefer.missing === 'default') {
    for (const r of rows) {
      const keys = cols.filter((c) => Object.prototype.hasOwnProperty.call(r, c));
      const k = keys.join(',');
      if (!groups.has(k)) groups.set(k, { cols: keys, rows: [] });
      groups.get(k).rows.push(r);
    }
  } else if (rows.length) {
    groups.set('all', { cols, rows });
  }

  let conflict = '';
  if (prefer.resolution === 'merge-duplicates' || prefer.resolution === 'ignore-duplicates') {
    const target = params.get('on_conflict')
      ? params.get('on_conflict').split(',').map((s) => s.trim())
      : t.pk;
    target.forEach((c) => column(t, c));
    if (!target.length) throw new ApiError(400, 'PGRST100', `table ${t.name} has no primary key for upsert`);
    conflict = { target, ignore: prefer.resolution === 'ignore-duplicates' };
  }
  const wantRows = wantsRows(prefer);
  const sel = wantRows ? buildSelect(t, params.get('select')) : null;

  const out = await asUser(who, async (c) => {
    const all = [];
    for (const g of groups.values()) {
      let sql;
      const vals = [];
      if (!g.cols.length) {
        sql = `insert into public.${qi(t.name)} default values`;
      } else {
        const list = g.cols.map(qi).join(', ');
        vals.push(JSON.stringify(g.rows));
        sql = `insert into public.${qi(t.name)} (${list}) select ${list} `
          + `from json_populate_recordset(null::public.${qi(t.name)}, $1::json)`;
      }
      if (conflict) {
        const upd = g.cols.filter((col) => !conflict.target.includes(col));
        sql += ` on conflict (${conflict.target.map(qi).join(', ')}) `
          + (conflict.ignore || !upd.length
            ? 'do nothing'
            : `do update set ${upd.map((col) => `${qi(col)} = excluded.${qi(col)}`).join(', ')}`);
      }
      const times = g.cols.length ? 1 : g.rows.length; // "default values" inserts one row per statement
      for (let i = 0; i < times; i++) {
        if (wantRows) {
          const r = await c.query(`with ins as (${sql} returning *) `
            + `select coalesce(json_agg(x), '[]')::text as body from (select ${sel} from ins t) x`, vals);
          all.push(...JSON.parse(r.rows[0].body));
        } else {
          await c.query(sql, vals);
        }
      }
    }
    return all;
  });
  if (wantRows) send(res, 201, out);
  else send(res, 201, null);
}

async function handleUpdate(req, res, who, t, params) {
  const prefer = parsePrefer(req);
  const payload = await readJson(req);
  if (!payload || typeof payload !== 'object' || Array.isArray(payload)) {
    throw new ApiError(400, 'PGRST102', 'Empty or invalid json');
  }
  const keys = Object.keys(payload);
  for (const k of keys) {
    if (!t.columns.has(k)) {
      throw new ApiError(400, 'PGRST204', `Could not find the '${k}' column of '${t.name}' in the schema cache`);
    }
  }
  const wantRows = wantsRows(prefer);
  if (!keys.length) return wantRows ? send(res, 200, []) : send(res, 204, null);
  const values = [JSON.stringify(payload)];
  const where = buildWhere(t, params, values);
  const sets = keys.map((k) => `${qi(k)} = r.${qi(k)}`).join(', ');
  const sql = `update public.${qi(t.name)} t set ${sets} `
    + `from json_populate_record(null::public.${qi(t.name)}, $1::json) r${where}`;
  await finishWrite(res, who, t, params, sql, values, wantRows);
}

async function handleDelete(req, res, who, t, params) {
  const wantRows = wantsRows(parsePrefer(req));
  const values = [];
  const where = buildWhere(t, params, values);
  await finishWrite(res, who, t, params, `delete from public.${qi(t.name)} t${where}`, values, wantRows);
}

async function finishWrite(res, who, t, params, sql, values, wantRows) {
  if (!wantRows) {
    await asUser(who, (c) => c.query(sql, values));
    return send(res, 204, null);
  }
  const sel = buildSelect(t, params.get('select'));
  const body = await asUser(who, async (c) => {
    const r = await c.query(`with w as (${sql} returning t.*) `
      + `select coalesce(json_agg(x), '[]')::text as body from (select ${sel} from w t) x`, values);
    return r.rows[0].body;
  });
  send(res, 200, body);
}

// POST /rest/v1/rpc/<fn> {named args} -> the function's JSON result
async function handleRpc(req, res, who, fnName) {
  if (!/^[A-Za-z_][A-Za-z0-9_]*$/.test(fnName)) {
    throw new ApiError(404, 'PGRST202', `Could not find the function public.${fnName} in the schema cache`);
  }
  const payload = (await readJson(req)) || {};
  if (typeof payload !== 'object' || Array.isArray(payload)) {
    throw new ApiError(400, 'PGRST102', 'Empty or invalid json');
  }
  const keys = Object.keys(payload);
  await asUser(who, async (c) => {
    const procs = (await c.query(`
      select p.oid, coalesce(p.proargnames, '{}') as names, p.pronargs, p.pronargdefaults, p.proretset,
             p.prorettype = 'void'::regtype as is_void,
             array(select format_type(x, null) from unnest(p.proargtypes) x) as types
      from pg_proc p join pg_namespace n on n.oid = p.pronamespace
      where n.nspname = 'public' and p.proname = $1 and p.prokind = 'f'`, [fnName])).rows;
    const proc = procs.find((p) => {
      const names = p.names.slice(0, p.pronargs);
      const required = names.slice(0, p.pronargs - p.pronargdefaults);
      return keys.every((k) => names.includes(k)) && required.every((k) => keys.includes(k));
    });
    if (!proc) {
      throw new ApiError(404, 'PGRST202',
        `Could not find the function public.${fnName}(${keys.join(', ')}) in the schema cache`);
    }
    const values = [];
    const args = keys.map((k) => {
      const v = payload[k];
      values.push(v === null ? null : typeof v === 'string' ? v : JSON.stringify(v));
      const type = proc.types[proc.names.indexOf(k)];
      return `${qi(k)} => $${values.length}::${type}`;
    }).join(', ');
    const call = `public.${qi(fnName)}(${args})`;
    if (proc.is_void) {
      await c.query(`select ${call}`, values);
      send(res, 204, null);
    } else if (proc.proretset) {
      const r = await c.query(`select coalesce(json_agg(x), '[]')::text as body from ${call} x`, values);
      send(res, 200, r.rows[0].body);
    } else {
      const r = await c.query(`select to_json(${call})::text as body`, values);
      send(res, 200, r.rows[0].body === null ? 'null' : r.rows[0].body);
    }
  });
}

async function handleRest(req, res, url) {
  let who = { role: 'anon' };
  try {
    who = whoFrom(req);
    const path = url.pathname.replace(/^\/rest\/v1\/?/, '');
    if (path.startsWith('rpc/')) {
      if (req.method !== 'POST') throw new ApiError(405, 'PGRST101', 'only POST is supported for RPC here');
      return await handleRpc(req, res, who, decodeURIComponent(path.slice(4)));
    }
    const t = await tableInfo(decodeURIComponent(path));
    const params = url.searchParams;
    switch (req.method) {
      case 'GET': return await handleSelect(req, res, who, t, params);
      case 'POST': return await handleInsert(req, res, who, t, params);
      case 'PATCH': return await handleUpdate(req, res, who, t, params);
      case 'DELETE': return await handleDelete(req, res, who, t, params);
      default: throw new ApiError(405, 'PGRST117', `Unsupported HTTP method: ${req.method}`);
    }
  } catch (e) {
    return sendError(res, e, who);
  }
}

module.exports = { handleRest, whoFrom, ApiError };
