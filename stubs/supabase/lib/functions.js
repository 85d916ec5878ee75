// Stand-in for the app's Supabase Edge Functions (/functions/v1), for local runs and tests:
//   delete-account  POST, user JWT: deletes the auth user; every row of theirs goes by cascade
//   join            GET ?token=: 302 to the app's deep link moneylog://join?token=...
//   parse-receipt   POST ParseReceiptRequest -> ParsedReceipt. The real one is an AI service; this
//                   one reads the text of a photo with Tesseract OCR (Debian's tesseract-ocr and
//                   tesseract-ocr-spa), or a plain-text receipt, as "name amount" lines. No PDF.
'use strict';
const { execFile } = require('child_process');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { asService } = require('./db');
const { readJson, send } = require('./http');
const jwt = require('./jwt');

async function deleteAccount(req, res) {
  const v = jwt.verify(jwt.bearer(req));
  if (!v.ok || v.claims.role !== 'authenticated' || !v.claims.sub) {
    return send(res, 401, { error: 'a signed-in user token is required' });
  }
  const deleted = await asService(async (c) =>
    (await c.query('delete from auth.users where id = $1', [v.claims.sub])).rowCount);
  if (!deleted) return send(res, 404, { error: 'user not found' });
  send(res, 200, { success: true });
}

function join(req, res, url) {
  const token = url.searchParams.get('token');
  if (!token) return send(res, 400, { error: 'token is required' });
  const target = `moneylog://join?token=${encodeURIComponent(token)}`;
  const html = `<!doctype html><meta charset="utf-8"><title>MoneyLog</title>`
    + `<p><a href="${target.replace(/&/g, '&amp;').replace(/"/g, '&quot;')}">Abrir la invitación en MoneyLog</a></p>`;
  res.writeHead(302, { Location: target, 'Content-Type': 'text/html; charset=utf-8' });
  res.end(req.method === 'HEAD' ? undefined : html);
}

// ---- receipt reading -----------------------------------------------------------------------

// "1.234,56" / "1,234.56" / "12,50" / "12.5" -> number
function toNumber(s) {
  let t = s.replace(/\s/g, '');
  const lastComma = t.lastIndexOf(',');
  const lastDot = t.lastIndexOf('.');
  if (lastComma > lastDot) t = t.replace(/\./g, '').replace(',', '.');
  else t = t.replace(/,/g, '');
  const n = Number(t);
  return Number.isFinite(n) ? n : null;
}

const AMOUNT_AT_END = /^(.*?)[\s:=]*(?:[$€£]|B\/\.|USD)?\s*(-?\d{1,3}(?:[.,]\d{3})*(?:[.,]\d{1,2})?|-?\d+(?:[.,]\d{1,2})?)\s*$/i;
const TOTAL_LINE = /^\s*(total|total a pagar|importe total|grand total)\b/i;
const SKIP_LINE = /^\s*(sub\s*-?\s*total|itbms|iva|tax|impuesto|cambio|change|vuelto|efectivo|cash|tarjeta|card|propina|tip)\b/i;

function findDate(text) {
  let m = /(\d{4})-(\d{1,2})-(\d{1,2})/.exec(text);
  if (m) return fmtDate(+m[1], +m[2], +m[3]);
  m = /\b(\d{1,2})[/.-](\d{1,2})[/.-](\d{4})\b/.exec(text); // day/month/year
  if (m) return fmtDate(+m[3], +m[2], +m[1]);
  return null;
}

function fmtDate(y, mo, d) {
  if (mo < 1 || mo > 12 || d < 1 || d > 31) return null;
  return `${y}-${String(mo).padStart(2, '0')}-${String(d).padStart(2, '0')}`;
}

function parseReceiptText(text, categories) {
  const items = [];
  const lines = text.split(/\r?\n/).map((l) => l.trim()).filter(Boolean);
  // A receipt opens with the shop's name ("Super 99"), even when it ends in a number.
  let merchant = lines.length > 1 && /[A-Za-zÀ-ÿ]/.test(lines[0]) && !findDate(lines[0])
    && !/\d[.,]\d{2}\s*$/.test(lines[0]) ? lines.shift() : null;
  let total = null;
  for (const line of lines) {
    const m = AMOUNT_AT_END.exec(line);
    const desc = m ? m[1].trim() : '';
    const amount = m ? toNumber(m[2]) : null;
    if (m && amount !== null && desc && /[A-Za-zÀ-ÿ]/.test(desc) && !findDate(line)) {
      if (TOTAL_LINE.test(desc)) total = amount;
      else if (!SKIP_LINE.test(desc)) {
        const lower = desc.toLowerCase();
        const cat = categories.find((c) => c && c.name && lower.includes(String(c.name).toLowerCase()));
        items.push({ description: desc, amount, category_id: cat ? cat.id : null });
      }
    } else if (merchant === null && /[A-Za-zÀ-ÿ]/.test(line) && !findDate(line)) {
      merchant = line;
    }
  }
  const sum = Math.round(items.reduce((a, i) => a + i.amount, 0) * 100) / 100;
  return {
    merchant,
    date: findDate(text),
    total: total !== null ? total : sum,
    type: /\b(ingreso|income|dep[oó]sito|deposit)\b/i.test(text) ? 'income' : 'expense',
    items,
    error: items.length ? null : 'no line with a description and an amount was found',
  };
}

// JPEG, PNG or WebP: what Tesseract reads.
function looksLikePicture(buf) {
  const sig = (bytes) => bytes.every((b, i) => buf[i] === b);
  return sig([0xff, 0xd8, 0xff]) || sig([0x89, 0x50, 0x4e, 0x47])
    || (sig([0x52, 0x49, 0x46, 0x46]) && buf.slice(8, 12).toString('latin1') === 'WEBP');
}

function looksLikeImage(buf) {
  return looksLikePicture(buf) || buf.slice(0, 4).toString('latin1') === '%PDF';
}

// The picture's text, line by line, as Tesseract reads it (Spanish, then English).
async function ocr(buf) {
  const dir = await fs.promises.mkdtemp(path.join(os.tmpdir(), 'receipt-'));
  const file = path.join(dir, 'receipt');
  try {
    await fs.promises.writeFile(file, buf);
    return await new Promise((resolve, reject) => {
      execFile('tesseract', [file, 'stdout', '-l', 'spa+eng', '--psm', '6'], { maxBuffer: 4 << 20 },
        (err, stdout) => (err ? reject(err) : resolve(stdout)));
    });
  } finally {
    await fs.promises.rm(dir, { recursive: true, force: true });
  }
}

async function parseReceipt(req, res) {
  const body = await readJson(req);
  if (!body || typeof body !== 'object' || Array.isArray(body)) {
    return send(res, 400, { error: 'a JSON object body is required' });
  }
  const categories = Array.isArray(body.categories) ? body.categories : [];
  let text = typeof body.text === 'string' ? body.text : null;
  if (text === null) {
    if (typeof body.image_base64 !== 'string' || !body.image_base64) {
      return send(res, 400, { error: 'image_base64 is required' });
    }
    const buf = Buffer.from(body.image_base64, 'base64');
    const asText = buf.toString('utf8');
    if (!looksLikeImage(buf) && !asText.includes('\uFFFD') && !/[\x00-\x08\x0e-\x1f]/.test(asText)) text = asText;
    else if (looksLikePicture(buf)) text = await ocr(buf);
  }
  if (text === null) {
    return send(res, 200, {
      merchant: null, date: null, total: 0, type: 'expense', items: [],
      error: 'the local stand-in cannot read this file',
    });
  }
  send(res, 200, parseReceiptText(text, categories));
}

async function handleFunctions(req, res, url) {
  const name = url.pathname.replace(/^\/functions\/v1\/?/, '').split('/')[0];
  try {
    if (name === 'join' && (req.method === 'GET' || req.method === 'HEAD')) return join(req, res, url);
    if (req.method !== 'POST') return send(res, 405, { error: `${req.method} is not supported for ${name}` });
    if (name === 'delete-account') return await deleteAccount(req, res);
    if (name === 'parse-receipt') return await parseReceipt(req, res);
    return send(res, 404, { error: `function ${name} not found` });
  } catch (e) {
    if (e.badJson) return send(res, 400, { error: 'invalid JSON body' });
    console.error('[functions] unexpected error:', e);
    return send(res, 500, { error: String(e.message || e) });
  }
}

module.exports = { handleFunctions, parseReceiptText };
