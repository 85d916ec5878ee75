// Stand-in for the app's Supabase backend (project URL), for local runs and tests: one HTTP server
// on 127.0.0.1 answering what supabase-kt 2.6.1 sends to
//   /auth/v1/*        GoTrue (lib/auth.js)
//   /rest/v1/*        PostgREST (lib/rest.js)
//   /realtime/v1/websocket  Realtime (lib/realtime.js)
//   /functions/v1/*   Edge Functions (lib/functions.js)
//   /storage/v1/object/*  Storage object upload (lib/storage.js)
// backed by a local PostgreSQL that has supabase/migrations applied. Any apikey is accepted.
'use strict';
const http = require('node:http');
const { handleAuth } = require('./lib/auth');
const { handleRest } = require('./lib/rest');
const { handleFunctions } = require('./lib/functions');
const { handleStorage } = require('./lib/storage');
const realtime = require('./lib/realtime');
const { send } = require('./lib/http');
const { loadSchema, pool } = require('./lib/db');

const PORT = Number(process.env.SUPABASE_STUB_PORT || 54321);
const HOST = '127.0.0.1';
const QUIET = process.env.SUPABASE_STUB_QUIET === '1';

const server = http.createServer(async (req, res) => {
  const started = Date.now();
  const url = new URL(req.url, `http://${HOST}:${PORT}`);
  if (!QUIET) {
    res.on('finish', () => console.log(`${req.method} ${url.pathname}${url.search} -> ${res.statusCode} (${Date.now() - started} ms)`));
  }
  try {
    const p = url.pathname;
    if (p === '/auth/v1' || p.startsWith('/auth/v1/')) return await handleAuth(req, res, url);
    if (p === '/rest/v1' || p.startsWith('/rest/v1/')) return await handleRest(req, res, url);
    if (p.startsWith('/functions/v1/')) return await handleFunctions(req, res, url);
    if (p.startsWith('/storage/v1/')) return await handleStorage(req, res, url);
    if (p === '/health') return send(res, 200, { ok: true });
    return send(res, 404, { message: `no route for ${req.method} ${p}` });
  } catch (e) {
    console.error('[server] unhandled error:', e);
    if (!res.headersSent) send(res, 500, { message: String(e.message || e) });
  }
});

async function main() {
  await loadSchema();
  await realtime.attach(server);
  server.listen(PORT, HOST, () => console.log(`MoneyLog Supabase stand-in listening on http://${HOST}:${PORT}`));
}

function shutdown() {
  server.close();
  pool.end().finally(() => process.exit(0));
  setTimeout(() => process.exit(0), 2000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

main().catch((e) => {
  console.error('could not start:', e.message);
  process.exit(1);
});
