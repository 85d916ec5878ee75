// Stand-in for Supabase Storage's object upload, the one storage call the app makes
// (ReceiptRepository.uploadPhoto):
//   POST|PUT /storage/v1/object/<bucket>/<path>   body = the file's bytes -> { Key: "<bucket>/<path>" }
// Files are written under $SUPABASE_STUB_DIR/storage (default /tmp/moneylog-supabase/storage). A
// signed-in user may write only under a first folder named after their own id, as the app's
// receipts bucket policy expects; an existing object is refused unless x-upsert: true.
'use strict';
const fs = require('node:fs');
const path = require('node:path');
const { readBody, send } = require('./http');
const jwt = require('./jwt');

const ROOT = path.join(process.env.SUPABASE_STUB_DIR || '/tmp/moneylog-supabase', 'storage');

async function handleStorage(req, res, url) {
  const m = /^\/storage\/v1\/object\/([^/]+)\/(.+)$/.exec(url.pathname);
  if (!m) return send(res, 404, { statusCode: '404', error: 'not_found', message: `no route for ${url.pathname}` });
  if (req.method !== 'POST' && req.method !== 'PUT') {
    return send(res, 405, { statusCode: '405', error: 'method_not_allowed', message: `${req.method} is not supported` });
  }
  const v = jwt.verify(jwt.bearer(req));
  const bucket = m[1];
  const key = decodeURIComponent(m[2]);
  if (!v.ok || v.claims.role !== 'authenticated' || key.split('/')[0] !== v.claims.sub) {
    return send(res, 403, { statusCode: '403', error: 'Unauthorized', message: 'new row violates row-level security policy' });
  }
  const file = path.join(ROOT, bucket, key);
  if (!file.startsWith(path.join(ROOT, bucket) + path.sep) || key.split('/').includes('..')) {
    return send(res, 400, { statusCode: '400', error: 'invalid_key', message: 'Invalid key' });
  }
  const body = await readBody(req);
  if (fs.existsSync(file) && req.headers['x-upsert'] !== 'true') {
    return send(res, 409, { statusCode: '409', error: 'Duplicate', message: 'The resource already exists' });
  }
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, body);
  send(res, 200, { Key: `${bucket}/${key}` });
}

module.exports = { handleStorage, ROOT };
