// Stand-in for Supabase Realtime (/realtime/v1/websocket, Phoenix channel protocol vsn 1.0.0 JSON
// messages as sent by realtime-kt 2.6.1), for local runs and tests. Supports postgres_changes
// subscriptions for INSERTs: tables with the moneylog_realtime_notify() trigger announce new rows
// via pg_notify; each subscribed channel re-reads the row as its own user (so RLS decides who
// receives it), checks the channel's filter and gets a "postgres_changes" event.
'use strict';
const { WebSocketServer } = require('ws');
const { Client } = require('pg');
const { pool, asUser, table, qi } = require('./db');
const jwt = require('./jwt');

const sockets = new Set(); // ws with ws.channels: Map(topic -> { who, changes: [...] })
let nextChangeId = 1;

function whoFromToken(token) {
  const v = token ? jwt.verify(token) : { ok: false };
  if (v.ok && v.claims.role === 'authenticated' && v.claims.sub) {
    return { role: 'authenticated', sub: v.claims.sub, claims: v.claims };
  }
  return { role: 'anon', sub: null, claims: { role: 'anon' } };
}

function push(ws, topic, event, payload, ref = null) {
  if (ws.readyState === ws.OPEN) ws.send(JSON.stringify({ topic, event, payload, ref }));
}

// "group_id=eq.<uuid>" -> { column, op, value }
function parseFilter(filter) {
  if (!filter) return null;
  const m = /^([A-Za-z_][A-Za-z0-9_]*)=(eq|neq|lt|lte|gt|gte|in)\.([\s\S]*)$/.exec(filter);
  if (!m) return { invalid: true };
  const value = m[2] === 'in' ? m[3].replace(/^\(|\)$/g, '').split(',').map((s) => s.trim()) : m[3];
  return { column: m[1], op: m[2], value };
}

function matches(f, record) {
  if (!f) return true;
  if (f.invalid || !(f.column in record)) return false;
  const v = record[f.column];
  const s = v === null ? 'null' : typeof v === 'object' ? JSON.stringify(v) : String(v);
  if (f.op === 'eq') return s === f.value;
  if (f.op === 'neq') return s !== f.value;
  if (f.op === 'in') return f.value.includes(s);
  const a = Number(s);
  const b = Number(f.value);
  const cmp = Number.isFinite(a) && Number.isFinite(b) ? a - b : s < f.value ? -1 : s > f.value ? 1 : 0;
  return { lt: cmp < 0, lte: cmp <= 0, gt: cmp > 0, gte: cmp >= 0 }[f.op];
}

function onJoin(ws, msg) {
  const payload = msg.payload || {};
  const config = payload.config || {};
  const token = payload.access_token || ws.apikeyToken;
  const changes = (config.postgres_changes || []).map((c) => ({
    id: nextChangeId++,
    event: c.event,
    schema: c.schema,
    table: c.table ?? null,
    filter: c.filter ?? null,
    parsed: parseFilter(c.filter),
  }));
  ws.channels.set(msg.topic, { who: whoFromToken(token), changes });
  const response = {
    postgres_changes: changes.map(({ id, event, schema, table: t, filter }) =>
      ({ id, event, schema, table: t, filter })),
  };
  push(ws, msg.topic, 'phx_reply', { status: 'ok', response }, msg.ref);
  if (changes.length) {
    push(ws, msg.topic, 'system', {
      channel: msg.topic.replace(/^realtime:/, ''), extension: 'postgres_changes',
      message: 'Subscribed to PostgreSQL', status: 'ok',
    });
  }
}

function onMessage(ws, data) {
  let msg;
  try {
    msg = JSON.parse(data.toString());
  } catch {
    return;
  }
  if (!msg || typeof msg.topic !== 'string' || typeof msg.event !== 'string') return;
  switch (msg.event) {
    case 'heartbeat':
      return push(ws, msg.topic, 'phx_reply', { status: 'ok', response: {} }, msg.ref);
    case 'phx_join':
      return onJoin(ws, msg);
    case 'access_token': {
      const ch = ws.channels.get(msg.topic);
      if (ch && msg.payload && msg.payload.access_token) ch.who = whoFromToken(msg.payload.access_token);
      return push(ws, msg.topic, 'phx_reply', { status: 'ok', response: {} }, msg.ref);
    }
    case 'phx_leave':
      ws.channels.delete(msg.topic);
      push(ws, msg.topic, 'phx_reply', { status: 'ok', response: {} }, msg.ref);
      return push(ws, msg.topic, 'phx_close', {}, msg.ref);
    default:
      // broadcast / presence are not used by the app
      return push(ws, msg.topic, 'phx_reply', { status: 'ok', response: {} }, msg.ref);
  }
}

// A row was written: deliver it to every channel whose subscription matches and whose user sees it.
async function onChange(note) {
  const t = await table(note.table);
  if (!t || note.schema !== 'public' || !t.columns.has('id')) return;
  const columns = [...t.columns].map(([name, c]) => ({ name, type: c.typname }));
  const commitTimestamp = new Date(note.commit_timestamp || Date.now()).toISOString();
  for (const ws of sockets) {
    for (const [topic, ch] of ws.channels) {
      const wanted = ch.changes.filter((c) => c.schema === note.schema
        && (c.table === null || c.table === '*' || c.table === note.table)
        && (c.event === '*' || c.event === note.type));
      if (!wanted.length) continue;
      let record;
      try {
        record = await asUser(ch.who, async (c) => {
          const r = await c.query(`select row_to_json(t)::text as j from public.${qi(t.name)} t where t.id = $1`, [note.id]);
          return r.rows.length ? JSON.parse(r.rows[0].j) : null;
        });
      } catch (e) {
        console.error('[realtime] could not read changed row:', e.message);
        continue;
      }
      if (!record) continue; // not visible to this user
      const ids = wanted.filter((c) => matches(c.parsed, record)).map((c) => c.id);
      if (!ids.length) continue;
      push(ws, topic, 'postgres_changes', {
        data: {
          type: note.type, schema: note.schema, table: note.table,
          commit_timestamp: commitTimestamp, record, columns, errors: null,
        },
        ids,
      });
    }
  }
}

async function listen() {
  const client = new Client({ ...pool.options });
  client.on('notification', (n) => {
    let note;
    try {
      note = JSON.parse(n.payload);
    } catch {
      return;
    }
    onChange(note).catch((e) => console.error('[realtime] delivery failed:', e.message));
  });
  client.on('error', (e) => {
    console.error('[realtime] LISTEN connection lost:', e.message, '- reconnecting');
    setTimeout(() => listen().catch(() => {}), 1000);
  });
  await client.connect();
  await client.query('listen moneylog_realtime');
  return client;
}

function attach(server) {
  const wss = new WebSocketServer({ noServer: true });
  server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, 'http://localhost');
    if (url.pathname !== '/realtime/v1/websocket') {
      socket.write('HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n');
      socket.destroy();
      return;
    }
    wss.handleUpgrade(req, socket, head, (ws) => {
      ws.channels = new Map();
      ws.apikeyToken = url.searchParams.get('apikey');
      sockets.add(ws);
      ws.on('message', (data) => onMessage(ws, data));
      ws.on('close', () => sockets.delete(ws));
      ws.on('error', () => sockets.delete(ws));
    });
  });
  return listen();
}

module.exports = { attach };
