// Stand-in for Supabase's JWT handling (HS256 access tokens shared by GoTrue, PostgREST and
// Realtime), for local runs and tests. Uses node:crypto only.
'use strict';
const crypto = require('node:crypto');

const SECRET = process.env.SUPABASE_STUB_JWT_SECRET
  || 'moneylog-local-dev-jwt-secret-not-for-production-0001';

function sign(payload) {
  const head = Buffer.from(JSON.stringify({ alg: 'HS256', typ: 'JWT' })).toString('base64url');
  const body = Buffer.from(JSON.stringify(payload)).toString('base64url');
  const sig = crypto.createHmac('sha256', SECRET).update(`${head}.${body}`).digest('base64url');
  return `${head}.${body}.${sig}`;
}

// -> { ok: true, claims } | { ok: false, expired: bool, claims? }
function verify(token) {
  if (typeof token !== 'string') return { ok: false, expired: false };
  const parts = token.split('.');
  if (parts.length !== 3) return { ok: false, expired: false };
  let header;
  let claims;
  try {
    header = JSON.parse(Buffer.from(parts[0], 'base64url').toString('utf8'));
    claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
  } catch {
    return { ok: false, expired: false };
  }
  if (!header || header.alg !== 'HS256' || !claims || typeof claims !== 'object') {
    return { ok: false, expired: false };
  }
  const want = crypto.createHmac('sha256', SECRET).update(`${parts[0]}.${parts[1]}`).digest();
  const got = Buffer.from(parts[2], 'base64url');
  if (got.length !== want.length || !crypto.timingSafeEqual(got, want)) {
    return { ok: false, expired: false };
  }
  if (typeof claims.exp === 'number' && claims.exp <= Math.floor(Date.now() / 1000)) {
    return { ok: false, expired: true, claims };
  }
  return { ok: true, claims };
}

function bearer(req) {
  const h = req.headers.authorization || '';
  const m = /^Bearer\s+(.+)$/i.exec(h);
  return m ? m[1].trim() : null;
}

module.exports = { sign, verify, bearer, SECRET };
