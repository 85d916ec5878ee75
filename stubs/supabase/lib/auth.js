// Stand-in for Supabase's GoTrue auth server (/auth/v1), for local runs and tests: email sign-up
// (auto-confirmed, returns a session), password and refresh-token grants, get/update user, logout
// and password recovery. Users live in auth.users (bcrypt via pgcrypto); access tokens are HS256
// JWTs whose sub is the user id. Errors use GoTrue's JSON shape {code, error_code, msg}.
'use strict';
const crypto = require('node:crypto');
const { asService } = require('./db');
const { readJson, send } = require('./http');
const jwt = require('./jwt');

const TTL = Number(process.env.SUPABASE_STUB_JWT_EXPIRY || 3600);
const REFRESH_REUSE_SECONDS = 10;

class AuthError extends Error {
  constructor(status, errorCode, msg, extra = {}) {
    super(msg);
    Object.assign(this, { status, errorCode, extra });
  }
}

const iso = (d) => (d ? new Date(d).toISOString() : null);

function userJson(u) {
  return {
    id: u.id,
    aud: 'authenticated',
    role: 'authenticated',
    email: u.email,
    email_confirmed_at: iso(u.email_confirmed_at),
    confirmed_at: iso(u.email_confirmed_at),
    phone: '',
    last_sign_in_at: iso(u.last_sign_in_at),
    app_metadata: u.raw_app_meta_data || {},
    user_metadata: u.raw_user_meta_data || {},
    identities: [],
    created_at: iso(u.created_at),
    updated_at: iso(u.updated_at),
    is_anonymous: false,
  };
}

async function issueSession(c, user, sessionId = crypto.randomUUID()) {
  const now = Math.floor(Date.now() / 1000);
  const exp = now + TTL;
  const accessToken = jwt.sign({
    aud: 'authenticated',
    exp,
    iat: now,
    iss: 'moneylog-supabase-stub/auth/v1',
    sub: user.id,
    email: user.email,
    phone: '',
    app_metadata: user.raw_app_meta_data || {},
    user_metadata: user.raw_user_meta_data || {},
    role: 'authenticated',
    aal: 'aal1',
    amr: [{ method: 'password', timestamp: now }],
    session_id: sessionId,
    is_anonymous: false,
  });
  const refreshToken = crypto.randomBytes(24).toString('base64url');
  await c.query('insert into auth.refresh_tokens (token, user_id, session_id) values ($1, $2, $3)',
    [refreshToken, user.id, sessionId]);
  return {
    access_token: accessToken,
    token_type: 'bearer',
    expires_in: TTL,
    expires_at: exp,
    refresh_token: refreshToken,
    user: userJson(user),
  };
}

function checkPassword(password) {
  if (typeof password !== 'string' || password.length < 6) {
    throw new AuthError(422, 'weak_password', 'Password should be at least 6 characters.',
      { weak_password: { reasons: ['length'] } });
  }
}

function normalizeEmail(email) {
  const e = typeof email === 'string' ? email.trim().toLowerCase() : '';
  if (!/^[^\s@]+@[^\s@]+$/.test(e)) {
    throw new AuthError(400, 'validation_failed', 'Unable to validate email address: invalid format');
  }
  return e;
}

// The caller's claims and user row, or a GoTrue error.
async function currentUser(c, req) {
  const token = jwt.bearer(req);
  if (!token) throw new AuthError(401, 'no_authorization', 'This endpoint requires a Bearer token');
  const v = jwt.verify(token);
  if (!v.ok || !v.claims.sub) {
    throw new AuthError(403, 'bad_jwt',
      v.expired ? 'invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired'
        : 'invalid JWT: unable to parse or verify signature');
  }
  const r = await c.query('select * from auth.users where id = $1', [v.claims.sub]);
  if (!r.rows.length) throw new AuthError(403, 'user_not_found', 'User from sub claim in JWT does not exist');
  return { claims: v.claims, user: r.rows[0] };
}

async function signup(req, res) {
  const body = (await readJson(req)) || {};
  const email = normalizeEmail(body.email);
  if (typeof body.password !== 'string' || !body.password) {
    throw new AuthError(400, 'validation_failed', 'Signup requires a valid password');
  }
  checkPassword(body.password);
  const meta = body.data && typeof body.data === 'object' && !Array.isArray(body.data) ? body.data : {};
  const session = await asService(async (c) => {
    const r = await c.query(
      `insert into auth.users (email, encrypted_password, raw_user_meta_data, email_confirmed_at, last_sign_in_at)
       values ($1, crypt($2, gen_salt('bf')), $3::jsonb, now(), now())
       on conflict (email) do nothing returning *`,
      [email, body.password, JSON.stringify(meta)]);
    if (!r.rows.length) throw new AuthError(422, 'user_already_exists', 'User already registered');
    return issueSession(c, r.rows[0]);
  });
  send(res, 200, session);
}

async function token(req, res, url) {
  const grant = url.searchParams.get('grant_type');
  const body = (await readJson(req)) || {};
  if (grant === 'password') {
    const session = await asService(async (c) => {
      const email = typeof body.email === 'string' ? body.email.trim().toLowerCase() : '';
      const r = await c.query(
        `update auth.users set last_sign_in_at = now()
         where email = $1 and encrypted_password = crypt($2, encrypted_password) returning *`,
        [email, String(body.password ?? '')]);
      if (!r.rows.length) throw new AuthError(400, 'invalid_credentials', 'Invalid login credentials');
      return issueSession(c, r.rows[0]);
    });
    return send(res, 200, session);
  }
  if (grant === 'refresh_token') {
    const session = await asService(async (c) => {
      const r = await c.query(
        `select t.*, extract(epoch from now() - t.revoked_at) as revoked_ago
         from auth.refresh_tokens t where t.token = $1 for update`, [String(body.refresh_token ?? '')]);
      const row = r.rows[0];
      if (!row) throw new AuthError(400, 'refresh_token_not_found', 'Invalid Refresh Token: Refresh Token Not Found');
      if (row.revoked_at && Number(row.revoked_ago) > REFRESH_REUSE_SECONDS) {
        throw new AuthError(400, 'refresh_token_already_used', 'Invalid Refresh Token: Already Used');
      }
      await c.query('update auth.refresh_tokens set revoked_at = coalesce(revoked_at, now()) where token = $1', [row.token]);
      const u = await c.query('select * from auth.users where id = $1', [row.user_id]);
      return issueSession(c, u.rows[0], row.session_id);
    });
    return send(res, 200, session);
  }
  throw new AuthError(400, 'validation_failed', `unsupported_grant_type: ${grant}`);
}

async function getUser(req, res) {
  const { user } = await asService((c) => currentUser(c, req));
  send(res, 200, userJson(user));
}

async function updateUser(req, res) {
  const body = (await readJson(req)) || {};
  const user = await asService(async (c) => {
    const { user: u } = await currentUser(c, req);
    if (body.password !== undefined) {
      checkPassword(body.password);
      const same = await c.query('select encrypted_password = crypt($2, encrypted_password) as same from auth.users where id = $1',
        [u.id, body.password]);
      if (same.rows[0].same) {
        throw new AuthError(422, 'same_password', 'New password should be different from the old password.');
      }
      await c.query("update auth.users set encrypted_password = crypt($2, gen_salt('bf')), updated_at = now() where id = $1",
        [u.id, body.password]);
    }
    if (body.email !== undefined) {
      const email = normalizeEmail(body.email);
      const taken = await c.query('select 1 from auth.users where email = $1 and id <> $2', [email, u.id]);
      if (taken.rows.length) {
        throw new AuthError(422, 'email_exists', 'A user with this email address has already been registered');
      }
      await c.query('update auth.users set email = $2, updated_at = now() where id = $1', [u.id, email]);
    }
    if (body.data && typeof body.data === 'object' && !Array.isArray(body.data)) {
      const meta = { ...(u.raw_user_meta_data || {}), ...body.data };
      for (const k of Object.keys(meta)) if (meta[k] === null) delete meta[k];
      await c.query('update auth.users set raw_user_meta_data = $2::jsonb, updated_at = now() where id = $1',
        [u.id, JSON.stringify(meta)]);
    }
    return (await c.query('select * from auth.users where id = $1', [u.id])).rows[0];
  });
  send(res, 200, userJson(user));
}

async function logout(req, res, url) {
  const scope = url.searchParams.get('scope') || 'global';
  await asService(async (c) => {
    const { claims, user } = await currentUser(c, req);
    if (scope === 'local') {
      await c.query('update auth.refresh_tokens set revoked_at = now() where user_id = $1 and session_id = $2 and revoked_at is null',
        [user.id, claims.session_id || null]);
    } else if (scope === 'others') {
      await c.query('update auth.refresh_tokens set revoked_at = now() where user_id = $1 and session_id is distinct from $2 and revoked_at is null',
        [user.id, claims.session_id || null]);
    } else {
      await c.query('update auth.refresh_tokens set revoked_at = now() where user_id = $1 and revoked_at is null', [user.id]);
    }
  });
  send(res, 204, null);
}

// No mail is sent: the recovery link the app would get by mail is written to the server log.
async function recover(req, res, url) {
  const body = (await readJson(req)) || {};
  const email = normalizeEmail(body.email);
  await asService(async (c) => {
    const r = await c.query('select * from auth.users where email = $1', [email]);
    if (!r.rows.length) return;
    const s = await issueSession(c, r.rows[0]);
    const redirect = url.searchParams.get('redirect_to') || 'moneylog://login-callback';
    console.log(`[auth] recovery link for ${email}: ${redirect}#access_token=${s.access_token}`
      + `&refresh_token=${s.refresh_token}&expires_in=${s.expires_in}&token_type=bearer&type=recovery`);
  });
  send(res, 200, {});
}

async function handleAuth(req, res, url) {
  const path = url.pathname.replace(/^\/auth\/v1/, '') || '/';
  try {
    if (req.method === 'GET' && path === '/health') {
      return send(res, 200, { version: 'local-stub', name: 'GoTrue', description: 'MoneyLog local GoTrue stand-in' });
    }
    if (req.method === 'POST' && path === '/signup') return await signup(req, res);
    if (req.method === 'POST' && path === '/token') return await token(req, res, url);
    if (req.method === 'GET' && path === '/user') return await getUser(req, res);
    if (req.method === 'PUT' && path === '/user') return await updateUser(req, res);
    if (req.method === 'POST' && path === '/logout') return await logout(req, res, url);
    if (req.method === 'POST' && path === '/recover') return await recover(req, res, url);
    throw new AuthError(404, 'not_found', `${req.method} /auth/v1${path} is not provided by this stand-in`);
  } catch (e) {
    if (e instanceof AuthError) {
      return send(res, e.status, { code: e.status, error_code: e.errorCode, msg: e.message, ...e.extra });
    }
    if (e.badJson) return send(res, 400, { code: 400, error_code: 'bad_json', msg: 'Could not parse request body as JSON' });
    console.error('[auth] unexpected error:', e);
    return send(res, 500, { code: 500, error_code: 'unexpected_failure', msg: String(e.message || e) });
  }
}

module.exports = { handleAuth };
