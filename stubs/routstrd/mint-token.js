#!/usr/bin/env node
/*
 * STAND-IN MINT TOOL for the routstrd stand-in, written for this project's tests; not a real mint.
 * Usage: node mint-token.js <amount> [mint-url]   -> prints one cashuA token
 * Proofs are signed with HMAC-SHA256 under a per-mint key derived from the secret file
 * <state>/mint/secret shared with the daemon; <state> is $ROUTSTRD_HOME or $HOME/.routstrd (for the
 * app: ROUTSTRD_HOME=<filesDir>/routstr-home). The file is created if absent. The daemon checks the
 * signatures and redeems each proof secret once.
 */
'use strict';
const fs = require('node:fs'), path = require('node:path'), crypto = require('node:crypto'), os = require('node:os');
const amount = Number(process.argv[2]), mint = String(process.argv[3] || 'https://mint.standin.invalid').trim().replace(/\/+$/, '');
if (!Number.isInteger(amount) || amount <= 0 || !/^https?:\/\/[^\s/]+/.test(mint)) { console.error('usage: mint-token.js <sats> [http(s) mint-url]'); process.exit(64); }
const f = path.join(process.env.ROUTSTRD_HOME || path.join(process.env.HOME || os.homedir(), '.routstrd'), 'mint', 'secret');
fs.mkdirSync(path.dirname(f), { recursive: true });
try { fs.writeFileSync(f, crypto.randomBytes(32).toString('hex') + '\n', { flag: 'wx', mode: 0o600 }); } catch (e) { /* exists */ }
const hmac = (k, s) => crypto.createHmac('sha256', k).update(s).digest('hex'), key = hmac(fs.readFileSync(f, 'utf8').trim(), 'keyset:' + mint);
const id = '00' + crypto.createHash('sha256').update(key).digest('hex').slice(0, 14), proofs = [];
for (let v = 1, a = amount; a > 0; v *= 2, a = Math.floor(a / 2)) {
  if (a % 2) { const secret = crypto.randomBytes(32).toString('hex'); proofs.push({ id, amount: v, secret, C: hmac(key, secret + ':' + v) }); }
}
console.log('cashuA' + Buffer.from(JSON.stringify({ token: [{ mint, proofs }], unit: 'sat' })).toString('base64url'));
